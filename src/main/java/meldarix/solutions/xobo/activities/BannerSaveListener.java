/*
 * Handles the result of writing the banner to the push location that submitBanner reserved. On
 * failure it dismisses the progress dialog on the UI thread, shows a failure toast and logs the
 * error details, and nothing more happens. On success it writes the same Banner object a second
 * time, under the signed-in user's uid and the banner id, and passes a BannerUserSaveListener to
 * continue the chain.
 */
package meldarix.solutions.xobo.activities;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import meldarix.solutions.xobo.R;
import meldarix.solutions.xobo.utils.HelperTools;
import meldarix.solutions.xobo.utils.ToastType;
import timber.log.Timber;

/**
 * A Banner saving completion listener, called when the banner was saved or not to the database server.
 */
final class BannerSaveListener
    implements DatabaseReference.CompletionListener {
    /**
     * This is the link back up the chain. Both the activity and the banner are reached through
     * downloadListener.uploadListener, which is the ImageUploadListener of the last image.
     */
    final DownloadUrlListener downloadListener;
    BannerSaveListener(DownloadUrlListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    @Override
    public final void onComplete(DatabaseError error, DatabaseReference reference) {
        if (error != null) {
            this.downloadListener.uploadListener.activity.runOnUiThread(new DismissDialogRunnable(this));
            HelperTools tools = new HelperTools(this.downloadListener.uploadListener.activity);
            String message = this.downloadListener.uploadListener.activity.getResources().getString(R.string.new_banner_failure_msg, error.getMessage());
            String formatted = String.format(message);
            tools.toastStatus(formatted, 0, ToastType.FAILURE);
            Timber.e("Failed to save banner to Firebase Database: " + error.getDetails());
        } else {
            DatabaseReference usersBanners = FirebaseDatabase.getInstance().getReference("/v1/data/banners/users-banners/");
            FirebaseAuth auth = FirebaseAuth.getInstance();
            FirebaseUser currentUser = auth.getCurrentUser();
            String uid = currentUser != null ? currentUser.getUid() : null;
            // The users-banners path is keyed by uid and then by bannerId. A user can hold many
            // banners here, and setValue replaces any value already stored under that pair.
            DatabaseReference ref = usersBanners.child(uid);
            ref.child(this.downloadListener.uploadListener.banner.getBannerId()).setValue(this.downloadListener.uploadListener.banner, new BannerUserSaveListener(this));
        }
    }
}
