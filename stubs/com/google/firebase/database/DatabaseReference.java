// Part of the Firebase Realtime Database stand-in: a path in the in-memory tree, written to as the app asks.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DatabaseReference extends Query {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static long lastPushTime;
    private static long pushCounter;

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path, null, 0);
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public DatabaseReference child(String childPath) {
        return new DatabaseReference(database, FirebaseDatabase.normalize(path + "/" + childPath));
    }

    /** A new child whose key sorts after every key pushed before it: 8 characters of time, 12 of a counter. */
    public DatabaseReference push() {
        StringBuilder key = new StringBuilder();
        synchronized (DatabaseReference.class) {
            long now = System.currentTimeMillis();
            pushCounter = now == lastPushTime ? pushCounter + 1 : 0;
            lastPushTime = now;
            for (int i = 7; i >= 0; i--) {
                key.append(PUSH_CHARS.charAt((int) ((now >> (6 * i)) & 63)));
            }
            // The last 12 characters count from zero; Firebase fills them randomly.
            for (int i = 11; i >= 0; i--) {
                key.append(PUSH_CHARS.charAt((int) ((pushCounter >> (6 * i)) & 63)));
            }
        }
        return child(key.toString());
    }

    public Task<Void> setValue(Object value) {
        database.write(path, Values.toPlain(value));
        return Tasks.forResult(null);
    }

    public void setValue(Object value, CompletionListener listener) {
        setValue(value);
        database.post(() -> listener.onComplete(null, this));
    }

    public Task<Void> updateChildren(Map<String, Object> children) {
        // Writes and notifies child by child, so listeners may get several callbacks and see a
        // partial update; Firebase applies updateChildren as one atomic write.
        for (Map.Entry<String, Object> entry : children.entrySet()) {
            child(entry.getKey()).setValue(entry.getValue());
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }
}
