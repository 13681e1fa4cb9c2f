// A small in-memory stand-in for the Firebase Realtime Database client, written for this app
// (the real client isn't served for the support-library era): thrown for a bad path or a value
// that cannot be stored or read as the asked type.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    DatabaseException(String message) {
        super(message);
    }

    DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
