/*
 * Runs when one image has finished uploading to Firebase Storage. It logs the stored path and then
 * asks the same storage reference for a download URL. ImageUrlCallback handles that URL and keeps
 * this object for its fields.
 */
package meldarix.solutions.xobo.activities;

import java.util.HashMap;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import timber.log.Timber;

final class ImageUploadCallback<TResult> implements OnSuccessListener<UploadTask.TaskSnapshot> {

   /**
    * Fields copied by ImageUrlCallback: the activity whose offer is saved and the storage
    * reference the image went to.
    */
   final NewRealEstateOfferActivity activity;
   final StorageReference uploadTask;
   /**
    * One map per submission, shared by every image's callback; the key is the image index as a
    * string.
    */
   final HashMap uploadedUrls;
   final int index;
   /**
    * The key pushed under /offers-real-estate/; the offer is written here once every URL is known.
    */
   final DatabaseReference databaseRef;

   @Override
   public final void onSuccess(UploadTask.TaskSnapshot it) {
      StringBuilder builder = new StringBuilder().append("Successfully uploaded image: ");
      StorageMetadata metadata = it.getMetadata();
      // getMetadata can be null, in which case the log shows "null" in place of the path.
      Timber.i(builder.append(metadata != null ? metadata.getPath() : null).toString());
      this.uploadTask.getDownloadUrl().addOnSuccessListener(new ImageUrlCallback<>(this));
   }

   ImageUploadCallback(NewRealEstateOfferActivity activity, StorageReference uploadTask, HashMap uploadedUrls, int index,
         DatabaseReference databaseRef) {
      this.activity = activity;
      this.uploadTask = uploadTask;
      this.uploadedUrls = uploadedUrls;
      this.index = index;
      this.databaseRef = databaseRef;
   }

}
