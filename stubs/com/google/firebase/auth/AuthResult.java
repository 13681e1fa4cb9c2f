// Stand-in for the Firebase Auth sign-in result, written for this app: the real one isn't served
// for the support-library era. The app only waits for it; the signed-in user is getCurrentUser().
package com.google.firebase.auth;

public class AuthResult {

    AuthResult() {
    }
}
