// Stand-in for Firebase Auth's AuthCredential: names the account it signs in to.
package com.google.firebase.auth;

public class AuthCredential {
    final String facebookToken;

    AuthCredential(String facebookToken) {
        this.facebookToken = facebookToken;
    }
}
