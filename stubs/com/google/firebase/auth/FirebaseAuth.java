// Stand-in for the Firebase Auth client, written for this app: the real one isn't served for the
// support-library era. Accounts live in memory for the life of the process; every result reaches
// the caller on the main thread after the call returns, as with the real SDK.
package com.google.firebase.auth;

import android.util.Log;
import android.util.Patterns;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

public class FirebaseAuth {

    private static final String TAG = "FirebaseAuthStandIn";
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    /** One registered account: the key of the map is the lower-cased address. */
    static final class Account {
        final String uid;
        final String password;

        Account(String uid, String password) {
            this.uid = uid;
            this.password = password;
        }
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    public Task<AuthResult> createUserWithEmailAndPassword(final String email, final String password) {
        return onMainThread(new Callable<AuthResult>() {
            @Override
            public AuthResult call() throws Exception {
                synchronized (FirebaseAuth.this) {
                    checkAddress(email);
                    if (password == null || password.length() < 6) {
                        throw new AuthException("The password must be at least 6 characters long");
                    }
                    String key = key(email);
                    if (accounts.containsKey(key)) {
                        throw new AuthException("The email address is already in use by another account: " + email);
                    }
                    Account account = new Account(UUID.randomUUID().toString().replace("-", ""), password);
                    accounts.put(key, account);
                    currentUser = new FirebaseUser(account.uid);
                    return new AuthResult();
                }
            }
        });
    }

    public Task<AuthResult> signInWithEmailAndPassword(final String email, final String password) {
        return onMainThread(new Callable<AuthResult>() {
            @Override
            public AuthResult call() throws Exception {
                synchronized (FirebaseAuth.this) {
                    checkAddress(email);
                    Account account = accounts.get(key(email));
                    if (account == null) {
                        throw new AuthException("There is no user record corresponding to " + email);
                    }
                    if (!account.password.equals(password)) {
                        throw new AuthException("The password is invalid");
                    }
                    currentUser = new FirebaseUser(account.uid);
                    return new AuthResult();
                }
            }
        });
    }

    public Task<Void> sendPasswordResetEmail(final String email) {
        return onMainThread(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                synchronized (FirebaseAuth.this) {
                    checkAddress(email);
                    if (!accounts.containsKey(key(email))) {
                        throw new AuthException("There is no user record corresponding to " + email);
                    }
                }
                Log.i(TAG, "Password reset requested for " + email + " (stand-in: no mail is sent)");
                return null;
            }
        });
    }

    /** True when the address and password are those of the account with this uid. */
    synchronized boolean matches(String uid, String email, String password) {
        if (email == null) {
            return false;
        }
        Account account = accounts.get(key(email));
        return account != null && account.uid.equals(uid) && account.password.equals(password);
    }

    private static void checkAddress(String email) throws AuthException {
        if (email == null || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            throw new AuthException("The email address is badly formatted: " + email);
        }
    }

    private static String key(String email) {
        return email.toLowerCase(Locale.ROOT);
    }

    /** Runs the work on the main looper after the caller returns and completes the task with it. */
    static <T> Task<T> onMainThread(final Callable<T> work) {
        return Tasks.call(TaskExecutors.MAIN_THREAD, work);
    }

    /** Why a sign-in call failed; the message says what was wrong. */
    static final class AuthException extends Exception {
        AuthException(String message) {
            super(message);
        }
    }
}
