// Stand-in for the realtime database client: the in-memory database raises no errors.
package com.google.firebase.database;

public class DatabaseError {
}
