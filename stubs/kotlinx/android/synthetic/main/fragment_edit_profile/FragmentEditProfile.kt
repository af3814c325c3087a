// Stand-in for the views that Kotlin Android Extensions generated for fragment_edit_profile (the compiler plugin
// cannot run in this Maven build): each property finds its view by id in the fragment's view.
package kotlinx.android.synthetic.main.fragment_edit_profile

import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.vanniktech.emoji.EmojiEditText
import de.hdodenhof.circleimageview.CircleImageView
import meldarix.solutions.xobo.R

val Fragment.profile_username: TextView get() = requireView().findViewById(R.id.profile_username)
val Fragment.profile_user_bio: EmojiEditText get() = requireView().findViewById(R.id.profile_user_bio)
val Fragment.profile_edit_user_imageview: CircleImageView get() = requireView().findViewById(R.id.profile_edit_user_imageview)
val Fragment.saveButton: Button get() = requireView().findViewById(R.id.saveButton)
val Fragment.cancelButton: Button get() = requireView().findViewById(R.id.cancelButton)
