/*
 * Handles the result of writing the offer under the current user's id. On error it dismisses the
 * progress dialog and shows the failure toast. On success it builds a RealEstateOfferUser record
 * that copies the offer, the current user, the offer's dates and its id. It writes that record
 * under the same offer id in a second path and leaves the result to DatabaseCompletionListener.
 */
package meldarix.solutions.xobo.activities;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Arrays;
import java.util.Objects;

import meldarix.solutions.xobo.R;
import meldarix.solutions.xobo.models.RealEstateOfferUser;
import meldarix.solutions.xobo.models.User;
import meldarix.solutions.xobo.utils.HelperTools;
import meldarix.solutions.xobo.utils.Repository;
import meldarix.solutions.xobo.utils.ToastType;
import timber.log.Timber;

final class DatabaseSaveListener implements DatabaseReference.CompletionListener {

   /**
    * The previous listener in the chain, which gives access to the activity and its offer.
    */
   final UploadOfferSuccessListener successListener;

   @Override
   public final void onComplete(DatabaseError err, DatabaseReference ref) {
      if (err != null) {
         this.successListener.urlCallback.uploadCallback.activity.runOnUiThread(new DismissDialogOnFailureRunnable(this));
         HelperTools tools = new HelperTools(this.successListener.urlCallback.uploadCallback.activity);
         String failure = this.successListener.urlCallback.uploadCallback.activity.getResources()
               .getString(R.string.new_offer_failure_msg, err.getMessage());
         String message = String.format(failure, Arrays.copyOf(new Object[0], 0));
         tools.toastStatus(message, 0, ToastType.FAILURE);
         Timber.e("Failed to save offer to Firebase Database: " + err.getDetails());
      } else {
         RealEstateOfferUser contributor = new RealEstateOfferUser();
         contributor.setOffer(this.successListener.urlCallback.uploadCallback.activity.getOffer());
         Repository.Companion repository = Repository.Companion;
         // The user comes from the Repository singleton, while the other writes in this chain take
         // the uid from FirebaseAuth.
         contributor.setUser(repository.getInstance().getCurrentUser());
         contributor.setDateCreated(this.successListener.urlCallback.uploadCallback.activity.getOffer().getDateCreated());
         contributor.setDateUpdated(this.successListener.urlCallback.uploadCallback.activity.getOffer().getDateUpdated());
         contributor.setDateExpired(this.successListener.urlCallback.uploadCallback.activity.getOffer().getDateExpired());
         contributor.setOfferId(this.successListener.urlCallback.uploadCallback.activity.getOffer().getOfferId());
         User currentUser = repository.getInstance().getCurrentUser();
         String userId;
         if (currentUser != null) {
            userId = currentUser.getUserId();
         } else {
            userId = null;
         }
         // requireNonNull throws NullPointerException inside this callback when Repository has no
         // current user, and the link record is then not written.
         Objects.requireNonNull(userId);
         contributor.setUserId(userId);
         // The child key is the offer id made by push() in submitOffer, so the offer record and
         // its link record share one key.
         FirebaseDatabase.getInstance().getReference("/v1/data/real-estate/offers-real-estate-users/")
               .child(this.successListener.urlCallback.uploadCallback.activity.getOffer().getOfferId())
               .setValue(contributor, new DatabaseCompletionListener(this));
      }
   }

   DatabaseSaveListener(UploadOfferSuccessListener successListener) {
      this.successListener = successListener;
   }
}
