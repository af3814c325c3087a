/*
 * Runs after one picked image has finished uploading to storage. It logs the stored path and then
 * asks the same storage reference for that file's download URL, handing itself to a
 * DownloadUrlListener. submitBanner creates one instance per image, and all instances of one
 * submission share the same urls map, banner and database reference.
 */
package meldarix.solutions.xobo.activities;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.util.HashMap;

import meldarix.solutions.xobo.models.Banner;
import timber.log.Timber;

/**
 * An [OnSuccessListener] for image uploads to [FirebaseStorage] server; it then requests the download URL.
 */
final class ImageUploadListener<TResult>
    implements OnSuccessListener<UploadTask.TaskSnapshot> {
    final NewBannerActivity activity;
    final StorageReference storageRef;
    final HashMap urls;
    final Banner banner;
    final DatabaseReference databaseRef;
    /**
     * This is the image's position in activity.images. DownloadUrlListener uses it as the map key
     * and compares it with the last index to decide when to save the banner.
     */
    final int index;
    ImageUploadListener(NewBannerActivity activity, StorageReference storageRef, HashMap urls, int index, Banner banner,
            DatabaseReference databaseRef) {
        this.activity = activity;
        this.storageRef = storageRef;
        this.urls = urls;
        this.index = index;
        this.banner = banner;
        this.databaseRef = databaseRef;
    }

    @Override
    public final void onSuccess(UploadTask.TaskSnapshot it) {
        StorageMetadata metadata = it.getMetadata();
        Timber.i("Successfully uploaded image: " + (metadata != null ? metadata.getPath() : null));
        this.storageRef.getDownloadUrl().addOnSuccessListener(new DownloadUrlListener<>(this));
    }
}
