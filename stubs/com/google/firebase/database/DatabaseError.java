// A small in-memory stand-in for the Firebase Realtime Database client, written for this app
// (the real client isn't served for the support-library era). The listeners' onCancelled takes
// this type; the in-memory database never cancels a listener, so none is ever made.
package com.google.firebase.database;

public final class DatabaseError {

    private DatabaseError() {
    }
}
