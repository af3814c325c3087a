/*
 * Dismisses the progress dialog when writing the offer under the user's id fails. It reads the
 * dialog through the static accessor and skips a null dialog.
 */
package meldarix.solutions.xobo.activities;

import androidx.appcompat.app.AppCompatDialog;

final class DismissDialogOnFailureRunnable implements Runnable {

   final DatabaseSaveListener saveListener;

   @Override
   public final void run() {
      AppCompatDialog dialog = NewRealEstateOfferActivity.getProgressDialog(saveListener.successListener.urlCallback.uploadCallback.activity);
      if (dialog != null) {
         dialog.dismiss();
      }

   }

   DismissDialogOnFailureRunnable(DatabaseSaveListener saveListener) {
      this.saveListener = saveListener;
   }

}
