/*
 * Final step of the save chain, run once the banners-users record has been written or has failed.
 * Both outcomes post a dialog dismissal to the UI thread and show a toast. Failure also logs the
 * error details and leaves the form open. Success logs and then leaves the screen through the
 * activity's onBackPressed.
 */
package meldarix.solutions.xobo.activities;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

import meldarix.solutions.xobo.R;
import meldarix.solutions.xobo.utils.HelperTools;
import meldarix.solutions.xobo.utils.ToastType;
import timber.log.Timber;

/**
 * A BannerUser saving completion listener, called when the BannerUser was saved or not to the database server.
 */
final class BannerUserCompletionListener
    implements DatabaseReference.CompletionListener {
    /**
     * The chain is walked back through three listeners to reach the activity that owns the dialog
     * and the form.
     */
    final BannerUserSaveListener userSaveListener;
    BannerUserCompletionListener(BannerUserSaveListener userSaveListener) {
        this.userSaveListener = userSaveListener;
    }

    @Override
    public final void onComplete(DatabaseError error, DatabaseReference reference) {
        if (error != null) {
            this.userSaveListener.saveListener.downloadListener.uploadListener.activity.runOnUiThread(new DismissDialogOnFailure(this));
            HelperTools tools = new HelperTools(this.userSaveListener.saveListener.downloadListener.uploadListener.activity);
            String message = this.userSaveListener.saveListener.downloadListener.uploadListener.activity.getResources().getString(R.string.new_banner_failure_msg, error.getMessage());
            String formatted = String.format(message);
            tools.toastStatus(formatted, 0, ToastType.FAILURE);
            Timber.e("Failed to save offer to Firebase Database: " + error.getDetails());
        } else {
            // The dismissal is posted before onBackPressed so the dialog is closed before the
            // activity finishes with its slide-down transition.
            this.userSaveListener.saveListener.downloadListener.uploadListener.activity.runOnUiThread(new DismissDialogOnSuccess(this));
            HelperTools tools = new HelperTools(this.userSaveListener.saveListener.downloadListener.uploadListener.activity);
            String message = this.userSaveListener.saveListener.downloadListener.uploadListener.activity.getResources().getString(R.string.new_banner_success_msg);
            tools.toastStatus(message, 0, ToastType.SUCCESS);
            Timber.i("Successfully saved offer to Firebase Database");
            // Only this success path closes the screen. Every failure step in the chain leaves the
            // filled-in form in place, so the user can post again.
            this.userSaveListener.saveListener.downloadListener.uploadListener.activity.onBackPressed();
        }
    }
}
