// Stand-in for Firebase's FirebaseInstanceId: one push token per install, made at random and kept
// for the process; getInstanceId() completes on the main looper, as on a phone.
package com.google.firebase.iid;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private final String token = newToken();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return token;
    }

    public Task<InstanceIdResult> getInstanceId() {
        final TaskCompletionSource<InstanceIdResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> source.setResult(new InstanceIdResult(token)));
        return source.getTask();
    }

    /** A token shaped like FCM's: an 11-character install id, ":APA91b", then 134 characters. */
    private static String newToken() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
        SecureRandom random = new SecureRandom();
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < 145; i++) {
            token.append(i == 11 ? ":APA91b" : "").append(chars.charAt(random.nextInt(chars.length())));
        }
        return token.toString();
    }
}
