/*
 * Dismisses the progress dialog when the first database write of the offer, to its pushed key,
 * fails. A null dialog is skipped.
 */
package meldarix.solutions.xobo.activities;

import androidx.appcompat.app.AppCompatDialog;

final class DismissDialogOnUploadFailureRunnable implements Runnable {

   final UploadFailureListener failureListener;

   @Override
   public final void run() {
      AppCompatDialog dialog = NewRealEstateOfferActivity.getProgressDialog(failureListener.urlCallback.uploadCallback.activity);
      if (dialog != null) {
         dialog.dismiss();
      }

   }

   DismissDialogOnUploadFailureRunnable(UploadFailureListener failureListener) {
      this.failureListener = failureListener;
   }

}
