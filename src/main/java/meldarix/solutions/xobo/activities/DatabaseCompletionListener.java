/*
 * Handles the result of the last database write when an offer is saved, the one that links the
 * offer to its user. It reaches the activity through the listener fields saveListener,
 * successListener, urlCallback and uploadCallback. On error it dismisses the progress dialog,
 * shows a failure toast with the database message and logs the details. On success it dismisses
 * the dialog, shows a success toast and closes the screen.
 */
package meldarix.solutions.xobo.activities;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

import java.util.Arrays;

import meldarix.solutions.xobo.R;
import meldarix.solutions.xobo.utils.HelperTools;
import meldarix.solutions.xobo.utils.ToastType;
import timber.log.Timber;

final class DatabaseCompletionListener implements DatabaseReference.CompletionListener {

   /**
    * The previous listener in the chain, kept only as the path to the activity.
    */
   final DatabaseSaveListener saveListener;

   @Override
   public final void onComplete(DatabaseError err, DatabaseReference ref) {
      if (err != null) {
         // runOnUiThread runs the dismissal at once when called on the main thread, and posts it
         // otherwise.
         this.saveListener.successListener.urlCallback.uploadCallback.activity.runOnUiThread(new DismissDialogOnErrorRunnable(this));
         HelperTools tools = new HelperTools(this.saveListener.successListener.urlCallback.uploadCallback.activity);
         String failure = this.saveListener.successListener.urlCallback.uploadCallback.activity.getResources()
               .getString(R.string.new_offer_failure_msg, err.getMessage());
         String message = String.format(failure, Arrays.copyOf(new Object[0], 0));
         tools.toastStatus(message, 0, ToastType.FAILURE);
         Timber.e("Failed to save offer to Firebase Database: " + err.getDetails());
      } else {
         this.saveListener.successListener.urlCallback.uploadCallback.activity.runOnUiThread(new DismissDialogOnSuccessRunnable(this));
         HelperTools tools = new HelperTools(this.saveListener.successListener.urlCallback.uploadCallback.activity);
         String success = this.saveListener.successListener.urlCallback.uploadCallback.activity.getResources()
               .getString(R.string.new_offer_success_msg);
         tools.toastStatus(success, 0, ToastType.SUCCESS);
         Timber.i("Successfully saved offer to Firebase Database");
         // The activity's onBackPressed finishes it with the slide-down exit animation, so the
         // form closes only after every write has succeeded.
         this.saveListener.successListener.urlCallback.uploadCallback.activity.onBackPressed();
      }

   }

   DatabaseCompletionListener(DatabaseSaveListener saveListener) {
      this.saveListener = saveListener;
   }

}
