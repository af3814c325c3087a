package meldarix.solutions.xobo.fragments

import android.content.SharedPreferences
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import meldarix.solutions.xobo.models.User

/**
 * What the profile pages share: the user shown, the app's preferences, the progress dialog, and the blurred
 * background image with its blur radius (pageSize) and sampling (maxRetries).
 */
abstract class ProfileBaseFragment : Fragment() {
    var user: User? = null
    var prefs: SharedPreferences? = null
    lateinit var alertDialog: AlertDialog
    lateinit var profileBackgroundImageView: ImageView
    var pageSize = 25
    var maxRetries = 3
    var pageCount = 0

    /** The host screen's extras, where a shared-element name for the avatar may come in. */
    val extras: Bundle?
        get() = activity?.intent?.extras
}
