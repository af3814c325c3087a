// Part of the Firebase Storage stand-in: a file's place in the store.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Uploads finish inside putFile by reading the Uri's file path into memory, unlike Firebase, which
 * uploads asynchronously; download URLs are local.
 */
public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    static String normalize(String path) {
        return path.replaceAll("/+", "/").replaceAll("^/|/$", "");
    }

    public UploadTask putFile(Uri file) {
        try {
            storage.files.put(path, Files.readAllBytes(new File(file.getPath()).toPath()));
            return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot(new StorageMetadata(path))));
        } catch (IOException e) {
            return new UploadTask(Tasks.forException(e));
        }
    }

    public Task<Uri> getDownloadUrl() {
        if (!storage.files.containsKey(path)) {
            return Tasks.forException(new IOException("Object does not exist at location: " + path));
        }
        try {
            return Tasks.forResult(Uri.parse(storage.urlOf(path)));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }
}
