/*
 * Closes the given AlertDialog on click; showCallDialog uses it for its Cancel button.
 */
package meldarix.solutions.xobo.activities

import android.view.View
import androidx.appcompat.app.AlertDialog

internal class DismissClickListener(private val dialog: AlertDialog) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.dismiss()
    }
}
