// Stand-in for the com.esafirm image picker (not served): start() opens the system's image pick intent, and the
// picked images come back from the result intent as Image objects with their file paths. The look options are
// kept but nothing draws them.
package com.esafirm.imagepicker.features;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import com.esafirm.imagepicker.model.Image;

import java.util.ArrayList;
import java.util.List;

public class ImagePicker {
    static final int RC_IMAGE_PICKER = 553;

    private final Activity activity;
    private ReturnMode returnMode = ReturnMode.NONE;
    private boolean folderMode;
    private String folderTitle;
    private String imageTitle;
    private int arrowColor;
    private boolean multiple;
    private boolean includeVideo;
    private int limit = 1;
    private boolean showCamera;
    private String imageDirectory;
    private boolean log;

    private ImagePicker(Activity activity) {
        this.activity = activity;
    }

    public static ImagePicker create(Activity activity) {
        return new ImagePicker(activity);
    }

    public ImagePicker returnMode(ReturnMode returnMode) {
        this.returnMode = returnMode;
        return this;
    }

    public ImagePicker folderMode(boolean folderMode) {
        this.folderMode = folderMode;
        return this;
    }

    public ImagePicker toolbarFolderTitle(String title) {
        this.folderTitle = title;
        return this;
    }

    public ImagePicker toolbarImageTitle(String title) {
        this.imageTitle = title;
        return this;
    }

    public ImagePicker toolbarArrowColor(int color) {
        this.arrowColor = color;
        return this;
    }

    public ImagePicker multi() {
        this.multiple = true;
        return this;
    }

    public ImagePicker includeVideo(boolean includeVideo) {
        this.includeVideo = includeVideo;
        return this;
    }

    public ImagePicker limit(int limit) {
        this.limit = limit;
        return this;
    }

    public ImagePicker showCamera(boolean showCamera) {
        this.showCamera = showCamera;
        return this;
    }

    public ImagePicker imageDirectory(String directory) {
        this.imageDirectory = directory;
        return this;
    }

    public ImagePicker enableLog(boolean log) {
        this.log = log;
        return this;
    }

    /**
     * Opens the system's content chooser instead of the library's own picker screen, so the folder
     * mode, toolbar titles, arrow colour, camera, directory, return mode and log settings are
     * stored but never read here; limit only decides whether several images may be picked and is
     * not enforced as a cap, as the library does.
     */
    public void start() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType(includeVideo ? "*/*" : "image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple && limit > 1);
        activity.startActivityForResult(intent, RC_IMAGE_PICKER);
    }

    public static boolean shouldHandle(int requestCode, int resultCode, Intent data) {
        return requestCode == RC_IMAGE_PICKER && resultCode == Activity.RESULT_OK && data != null;
    }

    public static List<Image> getImages(Intent data) {
        List<Image> images = new ArrayList<>();
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                images.add(new Image(clipData.getItemAt(i).getUri().getPath()));
            }
        } else if (data.getData() != null) {
            images.add(new Image(data.getData().getPath()));
        }
        return images;
    }
}
