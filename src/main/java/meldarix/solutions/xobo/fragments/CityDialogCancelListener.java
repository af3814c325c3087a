package meldarix.solutions.xobo.fragments;

import android.content.DialogInterface;

/**
 * Shared no-op listener for the city dialog's cancel button.
 */
final class CityDialogCancelListener implements DialogInterface.OnClickListener {
   public static final CityDialogCancelListener INSTANCE;

   public final void onClick(DialogInterface dialog, int which) {
   }

   static {
      CityDialogCancelListener listener = new CityDialogCancelListener();
      INSTANCE = listener;
   }
}
