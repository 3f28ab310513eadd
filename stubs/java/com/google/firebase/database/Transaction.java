// Stand-in for the realtime database client: a read-modify-write of one value.
package com.google.firebase.database;

public class Transaction {

    public interface Handler {
        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot currentData);
    }

    public static class Result {
        private final MutableData data;

        private Result(MutableData data) {
            this.data = data;
        }

        MutableData getData() {
            return data;
        }
    }

    /**
     * Only success exists here; the real class also offers abort().
     */
    public static Result success(MutableData resultData) {
        return new Result(resultData);
    }
}
