// Stand-in for the Firebase Auth user, written for this app: the real one isn't served for the
// support-library era. It names an account of the in-memory FirebaseAuth stand-in.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

import java.util.concurrent.Callable;

public class FirebaseUser {

    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    /** Succeeds when the credential holds this account's e-mail and password. */
    public Task<Void> reauthenticate(final AuthCredential credential) {
        return FirebaseAuth.onMainThread(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                if (credential == null
                        || !FirebaseAuth.getInstance().matches(uid, credential.email, credential.password)) {
                    throw new FirebaseAuth.AuthException("The credential does not match user " + uid);
                }
                return null;
            }
        });
    }
}
