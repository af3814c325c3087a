package meldarix.solutions.xobo.activities;

import android.net.Uri;

import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;

import meldarix.solutions.xobo.models.Banner;
import timber.log.Timber;

/**
 * An [OnSuccessListener] for image download URLs. It saves each download URL in a hashmap, then
 * saves the Banner object with its image urls to [FirebaseDatabase] server when the last url is
 * included.
 */
final class DownloadUrlListener<TResult>
    implements OnSuccessListener<Uri> {
    final ImageUploadListener uploadListener;
    DownloadUrlListener(ImageUploadListener uploadListener) {
        this.uploadListener = uploadListener;
    }

    /**
     * Stores the URL under this image's index. When that index is the last in the picked list, it
     * copies every stored URL to the banner in HashMap order, not index order, uses the "0" URL as
     * cover, and saves the banner.
     */
    @Override
    public final void onSuccess(Uri uri) {
        Timber.d("File Location: " + uri);
        this.uploadListener.urls.put(String.valueOf(this.uploadListener.index), uri.toString());
        if (this.uploadListener.index == this.uploadListener.activity.images.size() - 1) {
            this.uploadListener.banner.setImageUrls(new ArrayList<>(this.uploadListener.urls.values()));
            Banner banner = this.uploadListener.banner;
            Object coverUrl = this.uploadListener.urls.get("0");
            banner.setCoverImageUrl((String) coverUrl);
            this.uploadListener.databaseRef.setValue(this.uploadListener.banner, new BannerSaveListener(this));
        }

    }
}
