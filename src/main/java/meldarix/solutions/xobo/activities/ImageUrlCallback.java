package meldarix.solutions.xobo.activities;

import android.net.Uri;

import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import timber.log.Timber;

/**
 * Records one image's download URL under its index. Once every image in selectedImages has one,
 * it sets the collected URLs on the offer and writes the offer to its pushed key.
 */
final class ImageUrlCallback<TResult> implements OnSuccessListener<Uri> {

   final ImageUploadCallback uploadCallback;

   @Override
   public final void onSuccess(Uri uri) {
      Timber.d("File Location: " + uri);
      Map urls = uploadCallback.uploadedUrls;
      // The key is the image index as a string, for example "0".
      urls.put(String.valueOf(uploadCallback.index), uri.toString());
      List images = NewRealEstateOfferActivity.getSelectedImages(uploadCallback.activity);
      Integer imageCount;
      if (images != null) {
         imageCount = images.size();
      } else {
         imageCount = null;
      }
      Objects.requireNonNull(imageCount);
      // the offer is saved once the URL of every image is known, in whatever order they arrive
      if (urls.size() == imageCount.intValue()) {
         uploadCallback.activity.getOffer().setImageUrls(new ArrayList<>(uploadCallback.uploadedUrls.values()));
         uploadCallback.databaseRef.setValue(uploadCallback.activity.getOffer())
               .addOnSuccessListener(new UploadOfferSuccessListener<>(this))
               .addOnFailureListener(new UploadFailureListener(this));
      }

   }

   ImageUrlCallback(ImageUploadCallback uploadCallback) {
      this.uploadCallback = uploadCallback;
   }

}
