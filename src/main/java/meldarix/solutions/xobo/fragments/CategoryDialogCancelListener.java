/*
 * Does nothing when the category dialog's Cancel button is pressed, so the dialog simply closes
 * without changes.
 */
package meldarix.solutions.xobo.fragments;

import android.content.DialogInterface;

final class CategoryDialogCancelListener implements DialogInterface.OnClickListener {
   public static final CategoryDialogCancelListener INSTANCE = new CategoryDialogCancelListener();

   public final void onClick(DialogInterface dialog, int which) {
   }
}
