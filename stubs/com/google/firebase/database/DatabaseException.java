// Stand-in for Firebase Realtime Database: thrown for values it can't store or convert, and for
// paths holding a character Firebase forbids ('.', '#', '$', '[', ']').
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    public DatabaseException(String message) {
        super(message);
    }
}
