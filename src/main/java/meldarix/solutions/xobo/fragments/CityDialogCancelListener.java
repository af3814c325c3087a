/*
 * Empty click handler for the city dialog's Cancel button, so pressing it only closes the dialog.
 */
package meldarix.solutions.xobo.fragments;

import android.content.DialogInterface;

final class CityDialogCancelListener implements DialogInterface.OnClickListener {
   public static final CityDialogCancelListener INSTANCE = new CityDialogCancelListener();

   public final void onClick(DialogInterface dialog, int which) {
   }
}
