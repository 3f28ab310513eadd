// Stand-in for the realtime database client: a small working in-memory database, one tree of
// values per process, with listeners run on the main thread as the real client runs them.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    private final Map<String, Object> root = new LinkedHashMap<>();
    private final Map<ValueEventListener, DatabaseReference> listeners = new LinkedHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private long pushCount;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    String nextPushKey() {
        return String.format("-%013d%06d", System.currentTimeMillis(), ++pushCount);
    }

    /** The value at a path: a Map for an inner node, a Long, Double, Boolean or String for a leaf, or null. */
    Object get(String path) {
        Object node = root;
        for (String key : keys(path)) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return normalize(node);
    }

    /** Writes a value (null removes it) and tells the listeners on that path, above and below it, of a change. */
    @SuppressWarnings("unchecked")
    void set(String path, Object value) {
        value = normalize(value);
        if (Objects.equals(get(path), value)) {
            return;
        }
        String[] keys = keys(path);
        Map<String, Object> node = root;
        for (int i = 0; i < keys.length - 1; i++) {
            Object next = node.get(keys[i]);
            if (!(next instanceof Map)) {
                next = new LinkedHashMap<String, Object>();
                node.put(keys[i], next);
            }
            node = (Map<String, Object>) next;
        }
        if (value == null) {
            node.remove(keys[keys.length - 1]);
        } else {
            node.put(keys[keys.length - 1], value);
        }
        for (Map.Entry<ValueEventListener, DatabaseReference> listener : listeners.entrySet()) {
            String watched = listener.getValue().getPath();
            if ((path + "/").startsWith(watched + "/") || (watched + "/").startsWith(path + "/")) {
                deliver(listener.getValue(), listener.getKey());
            }
        }
    }

    void watch(DatabaseReference reference, ValueEventListener listener) {
        listeners.put(listener, reference);
        deliver(reference, listener);
    }

    void post(Runnable runnable) {
        main.post(runnable);
    }

    private void deliver(final DatabaseReference reference, final ValueEventListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(new DataSnapshot(get(reference.getPath())));
            }
        });
    }

    private static String[] keys(String path) {
        return path.replaceAll("^/+|/+$", "").split("/+");
    }

    /** A copy in stored form: numbers as Longs or Doubles, and an empty map as no value, as in the real database. */
    private static Object normalize(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(entry.getValue());
                if (child != null) {
                    map.put(String.valueOf(entry.getKey()), child);
                }
            }
            return map.isEmpty() ? null : map;
        }
        return value;
    }

}
