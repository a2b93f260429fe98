// Stand-in for Facebook's LoginButton: a click signs in the stand-in account (see setAccount).
package com.facebook.login.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;
import com.facebook.login.LoginResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlike the real button, a click opens no login screen: it builds a token such as
 * fbtoken_1_100000000000001, sets the current profile and posts onSuccess; onCancel and onError
 * are never called.
 */
public class LoginButton extends Button {
    private static String accountId = "100000000000001";
    private static String accountFirstName = "Sam";
    private static String accountLastName = "Rivera";
    private static String accountEmail = "sam.rivera@example.com";
    private static int tokenCount = 0;

    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getText().length() == 0) {
            setText("Continue with Facebook");
        }
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                logIn();
            }
        });
    }

    /**
     * Test hook: chooses the Facebook account the next click signs in. A null email is an account
     * without an email (the "me" request then has no "email" field).
     */
    public static void setAccount(String id, String firstName, String lastName, String email) {
        accountId = id;
        accountFirstName = firstName;
        accountLastName = lastName;
        accountEmail = email;
    }

    /**
     * The permissions are ignored.
     */
    public void setReadPermissions(String... permissions) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /** Token format: fbtoken_<n>_<account id>. */
    private void logIn() {
        JSONObject me = new JSONObject();
        try {
            me.put("id", accountId);
            me.put("first_name", accountFirstName);
            me.put("last_name", accountLastName);
            me.put("name", accountFirstName + " " + accountLastName);
            if (accountEmail != null) {
                me.put("email", accountEmail);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        tokenCount++;
        final AccessToken token = new AccessToken("fbtoken_" + tokenCount + "_" + accountId, accountId, me);
        Profile.setCurrentProfile(new Profile(accountId, accountFirstName, accountLastName));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(new LoginResult(token));
                }
            }
        });
    }
}
