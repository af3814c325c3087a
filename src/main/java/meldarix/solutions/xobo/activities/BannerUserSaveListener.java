/*
 * Handles the result of the users-banners write. On failure it dismisses the dialog, toasts and
 * logs in the same way as the other steps. On success it builds a BannerUser that joins the banner
 * to the repository's current user and copies the banner's id and dates. It then writes that
 * record under the banner id in the banners-users path, with BannerUserCompletionListener as the
 * final step.
 */
package meldarix.solutions.xobo.activities;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import meldarix.solutions.xobo.R;
import meldarix.solutions.xobo.models.BannerUser;
import meldarix.solutions.xobo.models.User;
import meldarix.solutions.xobo.utils.HelperTools;
import meldarix.solutions.xobo.utils.Repository;
import meldarix.solutions.xobo.utils.ToastType;
import timber.log.Timber;

/**
 * A completion listener for saving the banner under the current user; on success it saves the BannerUser.
 */
final class BannerUserSaveListener
    implements DatabaseReference.CompletionListener {
    final BannerSaveListener saveListener;
    BannerUserSaveListener(BannerSaveListener saveListener) {
        this.saveListener = saveListener;
    }

    @Override
    public final void onComplete(DatabaseError error, DatabaseReference reference) {
        if (error != null) {
            this.saveListener.downloadListener.uploadListener.activity.runOnUiThread(new DismissDialogOnUserError(this));
            HelperTools tools = new HelperTools(this.saveListener.downloadListener.uploadListener.activity);
            String message = this.saveListener.downloadListener.uploadListener.activity.getResources().getString(R.string.new_banner_failure_msg, error.getMessage());
            String formatted = String.format(message);
            tools.toastStatus(formatted, 0, ToastType.FAILURE);
            Timber.e("Failed to save offer to Firebase Database: " + error.getDetails());
        } else {
            // The dates are copied from the banner and not taken fresh, so the records share the
            // created and updated values stamped in submitBanner. submitBanner never sets
            // dateExpired, so that value is copied from the banner as it is.
            BannerUser bannerUser = new BannerUser();
            bannerUser.setBanner(this.saveListener.downloadListener.uploadListener.banner);
            bannerUser.setUser(Repository.Companion.getInstance().getCurrentUser());
            bannerUser.setDateCreated(this.saveListener.downloadListener.uploadListener.banner.getDateCreated());
            bannerUser.setDateUpdated(this.saveListener.downloadListener.uploadListener.banner.getDateUpdated());
            bannerUser.setDateExpired(this.saveListener.downloadListener.uploadListener.banner.getDateExpired());
            bannerUser.setBannerId(this.saveListener.downloadListener.uploadListener.banner.getBannerId());
            // The user id comes from the repository's User, not from the auth uid used in the
            // previous step. When the repository has no current user, userId is stored as null.
            User currentUser = Repository.Companion.getInstance().getCurrentUser();
            bannerUser.setUserId(currentUser != null ? currentUser.getUserId() : null);
            DatabaseReference ref = FirebaseDatabase.getInstance().getReference("/v1/data/banners/banners-users/");
            // This path is keyed by banner id only, so there is one BannerUser per banner, and a
            // repeated write replaces it.
            ref = ref.child(this.saveListener.downloadListener.uploadListener.banner.getBannerId());
            ref.setValue(bannerUser, new BannerUserCompletionListener(this));
        }
    }
}
