// Stand-in for the Firebase Auth e-mail provider, written for this app: the real one isn't served
// for the support-library era. It only builds the credential; the check happens on use.
package com.google.firebase.auth;

public class EmailAuthProvider {

    private EmailAuthProvider() {
    }

    public static AuthCredential getCredential(String email, String password) {
        return new AuthCredential(email, password);
    }
}
