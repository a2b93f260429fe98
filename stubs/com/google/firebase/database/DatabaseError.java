// Stand-in for Firebase Realtime Database: an operation's error (the in-memory tree never fails,
// so listeners always get null / are never cancelled).
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
