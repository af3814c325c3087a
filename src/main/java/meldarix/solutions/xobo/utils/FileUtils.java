/*
 * Resolves a picked Uri to a File that can be read by path. A Uri with the file scheme, or with no
 * scheme, maps straight to its path. Any other Uri gets its display name from the content
 * resolver, and its bytes are copied into a file of that name in the cache directory. A null Uri,
 * a null stream or an I/O error gives null instead of a file.
 */
package meldarix.solutions.xobo.utils;

import android.content.Context;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.database.Cursor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a picked Uri into a File: a file Uri is the file itself, any other is copied into the cache.
 */
public final class FileUtils {
    private FileUtils() {
    }

    public static File getFile(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme()) || uri.getScheme() == null) {
            return new File(uri.getPath());
        }
        String name = "picked_" + System.currentTimeMillis();
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            // getColumnIndex gives -1 for a missing column, and this check keeps that -1 from
            // reaching getString, so the timestamped fallback name stays.
            if (cursor != null && cursor.moveToFirst() && cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME) >= 0) {
                name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            }
        }
        File file = new File(context.getCacheDir(), name);
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream, and writing only the bytes just read keeps a short
            // last chunk free of stale buffer data.
            for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                out.write(buffer, 0, read);
            }
            return file;
        } catch (IOException e) {
            return null;
        }
    }
}
