// Stand-in for Firebase Auth's FirebaseUser: one account of the in-memory FirebaseAuth.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;

public class FirebaseUser {
    private final String uid = FirebaseAuth.newUid();
    String email;
    final String password;
    String phone;

    FirebaseUser(String email, String password) {
        this.email = email;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    /** Removes the account; deleting the signed-in account signs it out. */
    public Task<Void> delete() {
        return FirebaseAuth.later(() -> {
            FirebaseAuth.byEmail.values().remove(this);
            FirebaseAuth.byPhone.values().remove(this);
            FirebaseAuth.byFacebook.values().remove(this);
            if (FirebaseAuth.currentUser == this) {
                FirebaseAuth.currentUser = null;
            }
            return null;
        });
    }

    public Task<Void> updateEmail(final String newEmail) {
        return FirebaseAuth.later(() -> {
            FirebaseAuth.checkEmail(newEmail);
            FirebaseUser other = FirebaseAuth.byEmail.get(newEmail);
            if (other != null && other != this) {
                // Firebase throws FirebaseAuthUserCollisionException here, not a plain
                // FirebaseException, and it can also demand a recent sign-in, which this stub
                // never does.
                throw new FirebaseException("The email address is already in use by another account.");
            }
            if (email != null) {
                FirebaseAuth.byEmail.remove(email);
            }
            email = newEmail;
            FirebaseAuth.byEmail.put(email, this);
            return null;
        });
    }
}
