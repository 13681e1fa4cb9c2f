// Stand-in for the Firebase Auth credential, written for this app: the real one isn't served for
// the support-library era. It carries an e-mail and password for FirebaseUser.reauthenticate.
package com.google.firebase.auth;

public class AuthCredential {

    final String email;
    final String password;

    AuthCredential(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
