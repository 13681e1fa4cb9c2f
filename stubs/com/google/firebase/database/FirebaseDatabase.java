// A small in-memory stand-in for the Firebase Realtime Database client, written for this app
// (the real client isn't served for the support-library era). One database per process: every
// reference from getInstance() reads and writes the same in-memory tree.
package com.google.firebase.database;

import java.util.Collections;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private final Repo repo = new Repo();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    /** Nothing to do: the data lives in memory for the life of the process either way. */
    public void setPersistenceEnabled(boolean enabled) {
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(repo, Collections.<String>emptyList());
    }

    /**
     * Test support, not in the real client: empties the tree and drops every listener without
     * calling it, so a test starts from a clean database that earlier tests' screens no longer hear.
     */
    public static void reset() {
        INSTANCE.repo.clear();
    }
}
