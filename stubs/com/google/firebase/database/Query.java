// Part of the Firebase Realtime Database stand-in: a location with the ordering and limit the app asks for,
// read once or listened to.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseDatabase database;
    final String path;
    private final String orderByChild;
    private final int limitToLast;

    Query(FirebaseDatabase database, String path, String orderByChild, int limitToLast) {
        this.database = database;
        this.path = path;
        this.orderByChild = orderByChild;
        this.limitToLast = limitToLast;
    }

    static final class Registration {
        final Query query;
        final ValueEventListener listener;
        volatile boolean active = true;

        Registration(Query query, ValueEventListener listener) {
            this.query = query;
            this.listener = listener;
        }
    }

    public Query orderByChild(String child) {
        return new Query(database, path, child, limitToLast);
    }

    public Query limitToLast(int limit) {
        return new Query(database, path, orderByChild, limit);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(database, path);
    }

    public void keepSynced(boolean keepSynced) {
        // Everything is kept in memory: nothing to do.
    }

    /**
     * onCancelled is never called here; Firebase calls it when the server refuses the read, for
     * example because of security rules.
     */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Registration registration = new Registration(this, listener);
        database.register(registration);
        database.deliver(registration);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.deliver(new Registration(this, listener));
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unregister(listener);
    }

    DataSnapshot snapshot() {
        Object value = database.read(path);
        if (!(value instanceof Map) || (orderByChild == null && limitToLast == 0)) {
            return new DataSnapshot(getRef(), value);
        }
        List<Map.Entry<String, Object>> entries = new ArrayList<>(((Map<String, Object>) value).entrySet());
        if (orderByChild != null) {
            entries.sort((a, b) -> {
                int byChild = Values.compare(childOf(a.getValue()), childOf(b.getValue()));
                // Ties fall back to plain string order of keys, so "10" sorts before "2"; Firebase
                // puts keys that parse as 32-bit integers first, in numeric order.
                return byChild != 0 ? byChild : a.getKey().compareTo(b.getKey());
            });
        }
        if (limitToLast > 0 && entries.size() > limitToLast) {
            entries = new ArrayList<>(entries.subList(entries.size() - limitToLast, entries.size()));
        }
        Map<String, Object> ordered = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : entries) {
            ordered.put(entry.getKey(), entry.getValue());
        }
        return new DataSnapshot(getRef(), ordered.isEmpty() ? null : ordered);
    }

    private Object childOf(Object node) {
        for (String part : orderByChild.split("/")) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(part);
        }
        return node;
    }
}
