// Stand-in for the realtime database client: a path into the in-memory FirebaseDatabase.
package com.google.firebase.database;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    public interface CompletionListener {
        void onComplete(DatabaseError databaseError, DatabaseReference databaseReference);
    }

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    String getPath() {
        return path;
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, path + "/" + pathString);
    }

    public DatabaseReference push() {
        return child(database.nextPushKey());
    }

    public void setValue(Object value) {
        database.set(path, value);
    }

    public void setValue(Object value, final CompletionListener listener) {
        database.set(path, value);
        database.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(null, DatabaseReference.this);
            }
        });
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.watch(this, listener);
        return listener;
    }

    /**
     * Runs the handler once on the main looper and always commits, whereas the real client runs it
     * on a background thread and may retry it.
     */
    public void runTransaction(final Transaction.Handler handler) {
        database.post(new Runnable() {
            @Override
            public void run() {
                Transaction.Result result = handler.doTransaction(new MutableData(database.get(path)));
                database.set(path, result.getData().getValue());
                handler.onComplete(null, true, new DataSnapshot(database.get(path)));
            }
        });
    }
}
