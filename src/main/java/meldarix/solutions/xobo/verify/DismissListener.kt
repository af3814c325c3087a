/*
 * Closes the dialog whose button was clicked and does nothing else, used as a plain dismiss
 * handler.
 */
package meldarix.solutions.xobo.verify

import android.content.DialogInterface

internal object DismissListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
