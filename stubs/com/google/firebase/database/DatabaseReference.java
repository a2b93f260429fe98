// Stand-in for Firebase Realtime Database: a location in the in-memory tree, and its writes.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(String[] path) {
        super(path);
    }

    public DatabaseReference child(String pathString) {
        if (pathString.matches(".*[.#$\\[\\]].*")) throw new DatabaseException("Invalid Firebase Database path: " + pathString);
        String[] rel = FirebaseDatabase.split(pathString);
        String[] p = java.util.Arrays.copyOf(path, path.length + rel.length);
        System.arraycopy(rel, 0, p, path.length, rel.length);
        return new DatabaseReference(p);
    }

    public DatabaseReference push() {
        return child(FirebaseDatabase.pushKey());
    }

    public String getKey() {
        return key();
    }

    public void setValue(Object value) {
        setValue(value, null);
    }

    /**
     * Plain Java objects make the store step throw here, unlike Firebase, which writes them
     * through their getters and public fields.
     */
    public void setValue(Object value, CompletionListener listener) {
        FirebaseDatabase.write(this, Collections.singletonMap("", value), listener);
    }

    public void updateChildren(Map<String, Object> update) {
        updateChildren(update, null);
    }

    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        FirebaseDatabase.write(this, update, listener);
    }

    public void removeValue() {
        removeValue(null);
    }

    public void removeValue(CompletionListener listener) {
        setValue(null, listener);
    }
}
