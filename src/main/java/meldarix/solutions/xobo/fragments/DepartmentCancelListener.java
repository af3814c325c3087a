/*
 * Stateless Cancel handler for the department dialog, shared through INSTANCE; departmentIndex and
 * departmentName keep their previous values.
 */
package meldarix.solutions.xobo.fragments;

import android.content.DialogInterface;

final class DepartmentCancelListener implements DialogInterface.OnClickListener {
   public static final DepartmentCancelListener INSTANCE = new DepartmentCancelListener();

   // Only closes the dialog
   @Override
   public final void onClick(DialogInterface dialog, int which) {
   }
}
