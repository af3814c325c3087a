/*
 * Handles failure of the first database write, which stores the offer with its image URLs under
 * the pushed key. It dismisses the progress dialog on the UI thread, shows a failure toast with
 * the exception's localized message and logs it. The activity stays open, so the user can submit
 * again.
 */
package meldarix.solutions.xobo.activities;

import com.google.android.gms.tasks.OnFailureListener;

import java.util.Arrays;

import meldarix.solutions.xobo.R;
import meldarix.solutions.xobo.utils.HelperTools;
import meldarix.solutions.xobo.utils.ToastType;
import timber.log.Timber;

final class UploadFailureListener implements OnFailureListener {

   final ImageUrlCallback urlCallback;

   @Override
   public final void onFailure(Exception it1) {
      // The dialog is reached through the chain urlCallback, uploadCallback and activity;
      // runOnUiThread runs the dismissal at once when already on the main thread.
      urlCallback.uploadCallback.activity.runOnUiThread(new DismissDialogOnUploadFailureRunnable(this));
      HelperTools tools = new HelperTools(urlCallback.uploadCallback.activity);
      String failure = urlCallback.uploadCallback.activity.getResources()
            .getString(R.string.new_offer_failure_msg, it1.getLocalizedMessage());
      // getString has already filled in the message, which may itself contain a percent sign.
      String message = failure;
      tools.toastStatus(message, 0, ToastType.FAILURE);
      Timber.e("Failed to save offer to Firebase Database: " + it1.getLocalizedMessage());
   }

   UploadFailureListener(ImageUrlCallback urlCallback) {
      this.urlCallback = urlCallback;
   }

}
