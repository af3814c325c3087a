/*
 * No-op handler for the department dialog's Cancel button; pressing it only closes the dialog with
 * no change.
 */
package meldarix.solutions.xobo.fragments;

import android.content.DialogInterface;

final class DepartmentDialogCancelListener implements DialogInterface.OnClickListener {
   public static final DepartmentDialogCancelListener INSTANCE = new DepartmentDialogCancelListener();

   public final void onClick(DialogInterface dialog, int which) {
   }
}
