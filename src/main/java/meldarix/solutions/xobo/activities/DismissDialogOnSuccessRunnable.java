/*
 * Dismisses the progress dialog after the offer-user link is written. This is the last write of a
 * successful save. A null dialog is skipped.
 */
package meldarix.solutions.xobo.activities;

import androidx.appcompat.app.AppCompatDialog;

final class DismissDialogOnSuccessRunnable implements Runnable {

   final DatabaseCompletionListener completionListener;

   @Override
   public final void run() {
      AppCompatDialog dialog = NewRealEstateOfferActivity.getProgressDialog(completionListener.saveListener.successListener.urlCallback.uploadCallback.activity);
      if (dialog != null) {
         dialog.dismiss();
      }

   }

   DismissDialogOnSuccessRunnable(DatabaseCompletionListener completionListener) {
      this.completionListener = completionListener;
   }

}
