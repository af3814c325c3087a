/*
 * Runs after the offer is written under its pushed key. It writes the same offer again under the
 * current FirebaseAuth user's uid and the offer id, and leaves the result of that write to
 * DatabaseSaveListener, the next link of the save chain.
 */
package meldarix.solutions.xobo.activities;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Objects;

final class UploadOfferSuccessListener<TResult> implements OnSuccessListener<Void> {

   final ImageUrlCallback urlCallback;

   @Override
   public final void onSuccess(Void aVoid) {
      DatabaseReference usersRef = FirebaseDatabase.getInstance().getReference("/v1/data/real-estate/users-offers-real-estate/");
      FirebaseAuth auth = FirebaseAuth.getInstance();
      FirebaseUser firebaseUser = auth.getCurrentUser();
      String uid;
      if (firebaseUser != null) {
         uid = firebaseUser.getUid();
      } else {
         uid = null;
      }
      // requireNonNull throws NullPointerException inside this callback when no user is signed in,
      // and the user-keyed copy is then not written.
      Objects.requireNonNull(uid);
      DatabaseReference userRef = usersRef.child(uid);
      userRef.child(urlCallback.uploadCallback.activity.getOffer().getOfferId())
            .setValue(urlCallback.uploadCallback.activity.getOffer(), new DatabaseSaveListener(this));
   }

   UploadOfferSuccessListener(ImageUrlCallback urlCallback) {
      this.urlCallback = urlCallback;
   }

}
