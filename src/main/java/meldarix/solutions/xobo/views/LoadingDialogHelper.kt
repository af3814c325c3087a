package meldarix.solutions.xobo.views

import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import meldarix.solutions.xobo.R

/**
 * Shows a loading dialog with a message; the caller dismisses it through [dialog].
 */
class LoadingDialogHelper {
    var dialog: AlertDialog? = null

    fun show(context: Context, message: String): AlertDialog {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null)
        view.findViewById<TextView>(R.id.dialog_progress_message).text = message
        return AlertDialog.Builder(context).setView(view).setCancelable(false).show().also { dialog = it }
    }
}
