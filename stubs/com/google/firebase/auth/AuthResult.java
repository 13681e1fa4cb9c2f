// Stand-in for the Firebase Auth sign-in result, written for this app: the real one isn't served
// for the support-library era. It holds the user that was signed in.
package com.google.firebase.auth;

public class AuthResult {

    private final FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }

    public FirebaseUser getUser() {
        return user;
    }
}
