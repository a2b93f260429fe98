// Stand-in for Firebase Auth's FirebaseAuth: accounts kept in memory (by email and password, by
// phone, by Facebook account); every result is a Task completed on the main looper, as on a phone.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private static final SecureRandom random = new SecureRandom();

    static final Map<String, FirebaseUser> byEmail = new HashMap<>();
    static final Map<String, FirebaseUser> byPhone = new HashMap<>();
    static final Map<String, FirebaseUser> byFacebook = new HashMap<>();
    static FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    /** For tests: signs out and forgets every account and every phone code sent. */
    public static void reset() {
        currentUser = null;
        byEmail.clear();
        byPhone.clear();
        byFacebook.clear();
        PhoneAuthProvider.sent.clear();
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    public Task<AuthResult> createUserWithEmailAndPassword(final String email, final String password) {
        return later(() -> {
            checkEmail(email);
            if (byEmail.containsKey(email)) {
                // An address already in use gives a plain FirebaseException in this stub, where
                // Firebase throws FirebaseAuthUserCollisionException.
                throw new FirebaseException("The email address is already in use by another account.");
            }
            // Any password is accepted here, even a short one, while Firebase rejects passwords
            // under six characters with FirebaseAuthWeakPasswordException.
            FirebaseUser user = new FirebaseUser(email, password);
            byEmail.put(email, user);
            return signIn(user);
        });
    }

    public Task<AuthResult> signInWithEmailAndPassword(final String email, final String password) {
        return later(() -> {
            checkEmail(email);
            FirebaseUser user = byEmail.get(email);
            if (user == null) {
                throw new FirebaseAuthInvalidUserException("There is no user record corresponding to this identifier.");
            }
            if (user.password == null || !user.password.equals(password)) {
                throw new FirebaseAuthInvalidCredentialsException("The password is invalid or the user does not have a password.");
            }
            return signIn(user);
        });
    }

    public Task<AuthResult> signInWithCredential(final AuthCredential credential) {
        return later(() -> {
            FirebaseUser user;
            if (credential instanceof PhoneAuthCredential) {
                PhoneAuthCredential phone = (PhoneAuthCredential) credential;
                String[] sent = PhoneAuthProvider.sent.get(phone.verificationId);
                if (sent == null || !sent[1].equals(phone.code)) {
                    throw new FirebaseAuthInvalidCredentialsException("The sms verification code used to create the phone auth credential is invalid.");
                }
                user = byPhone.get(sent[0]);
                if (user == null) {
                    user = new FirebaseUser(null, null);
                    user.phone = sent[0];
                    byPhone.put(user.phone, user);
                }
            } else {
                // a token names its account after its last '_' (the Facebook login stand-in's tokens)
                String account = credential.facebookToken.substring(credential.facebookToken.lastIndexOf('_') + 1);
                // Any token is accepted without asking Facebook, unlike Firebase, which verifies
                // the token and fails for an invalid or expired one.
                user = byFacebook.get(account);
                if (user == null) {
                    user = new FirebaseUser(null, null);
                    byFacebook.put(account, user);
                }
            }
            return signIn(user);
        });
    }

    private static AuthResult signIn(FirebaseUser user) {
        currentUser = user;
        return new AuthResult();
    }

    static void checkEmail(String email) throws FirebaseAuthInvalidCredentialsException {
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new FirebaseAuthInvalidCredentialsException("The email address is badly formatted.");
        }
    }

    /** A random id of Firebase's kind: 28 letters and digits. */
    static String newUid() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder uid = new StringBuilder();
        for (int i = 0; i < 28; i++) {
            uid.append(chars.charAt(random.nextInt(chars.length())));
        }
        return uid.toString();
    }

    /** Runs the work on the main looper and completes the task with its result or exception. */
    static <T> Task<T> later(final Callable<T> work) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                source.setResult(work.call());
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }
}
