/*
 * Stateless Cancel handler for the commune dialog, shared through INSTANCE; only the OK button
 * adds names to selectedCommunes.
 */
package meldarix.solutions.xobo.fragments;

import android.content.DialogInterface;

final class CityCancelListener implements DialogInterface.OnClickListener {
   public static final CityCancelListener INSTANCE = new CityCancelListener();

   // Only closes the dialog
   @Override
   public final void onClick(DialogInterface dialog, int which) {
   }
}
