// Stand-in for the Firebase Realtime Database client (not served): a working in-memory tree database on this
// device. Paths are slash-separated; values are maps, strings, longs, doubles and booleans, as the real database
// keeps them. Listeners are called back on the main looper, as the real client does.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    private final Map<String, Object> root = new TreeMap<>();
    private final List<Query.Registration> registrations = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    /**
     * Accepts any characters in a path, where Firebase throws a DatabaseException for '.', '#',
     * '$', '[' or ']'.
     */
    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, normalize(path));
    }

    static String normalize(String path) {
        StringBuilder out = new StringBuilder();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) {
                out.append(out.length() > 0 ? "/" : "").append(part);
            }
        }
        return out.toString();
    }

    synchronized Object read(String path) {
        Object node = root;
        for (String part : path.isEmpty() ? new String[0] : path.split("/")) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(part);
        }
        return Values.copy(node);
    }

    /** Writes a plain value (null removes it), drops emptied parents and tells the listeners. */
    @SuppressWarnings("unchecked")
    void write(String path, Object plain) {
        synchronized (this) {
            String[] parts = path.isEmpty() ? new String[0] : path.split("/");
            if (parts.length == 0) {
                root.clear();
                // A non-map value written at the root is dropped, leaving the root empty, whereas
                // Firebase stores a primitive value at the root.
                if (plain instanceof Map) {
                    root.putAll((Map<String, Object>) plain);
                }
            } else {
                List<Map<String, Object>> chain = new ArrayList<>();
                Map<String, Object> node = root;
                for (int i = 0; i < parts.length - 1; i++) {
                    chain.add(node);
                    Object next = node.get(parts[i]);
                    if (!(next instanceof Map)) {
                        if (plain == null) {
                            node = null;
                            break;
                        }
                        next = new TreeMap<String, Object>();
                        node.put(parts[i], next);
                    }
                    node = (Map<String, Object>) next;
                }
                if (node != null) {
                    if (plain == null) {
                        node.remove(parts[parts.length - 1]);
                        for (int i = chain.size() - 1; i >= 0 && node.isEmpty(); i--) {
                            chain.get(i).remove(parts[i]);
                            node = chain.get(i);
                        }
                    } else {
                        node.put(parts[parts.length - 1], plain);
                    }
                }
            }
        }
        notifyChanged(path);
    }

    private void notifyChanged(String path) {
        List<Query.Registration> touched = new ArrayList<>();
        synchronized (this) {
            for (Query.Registration registration : registrations) {
                String at = registration.query.path;
                // Every listener at, above or below the written path is called again even when its
                // value did not change; Firebase raises onDataChange only when the data at that
                // location changed.
                if (at.isEmpty() || path.isEmpty() || at.equals(path) || path.startsWith(at + "/") || at.startsWith(path + "/")) {
                    touched.add(registration);
                }
            }
        }
        for (Query.Registration registration : touched) {
            deliver(registration);
        }
    }

    synchronized void register(Query.Registration registration) {
        registrations.add(registration);
    }

    synchronized void unregister(ValueEventListener listener) {
        for (Query.Registration registration : new ArrayList<>(registrations)) {
            if (registration.listener == listener) {
                registration.active = false;
                registrations.remove(registration);
            }
        }
    }

    void deliver(Query.Registration registration) {
        mainHandler.post(() -> {
            if (registration.active) {
                registration.listener.onDataChange(registration.query.snapshot());
            }
        });
    }

    void post(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
