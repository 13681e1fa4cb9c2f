// Stand-in for the Firebase Storage client, written for this app: the real one isn't served for
// the support-library era. Objects are files in one folder of this machine, made once per process
// under java.io.tmpdir (firebase-storage-stand-in/<random>/) and removed when the JVM exits.
package com.google.firebase.storage;

import java.io.File;
import java.util.UUID;

public class FirebaseStorage {

    private static FirebaseStorage instance;

    private final File root;

    private FirebaseStorage(File root) {
        this.root = root;
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            final File root = new File(new File(System.getProperty("java.io.tmpdir"), "firebase-storage-stand-in"),
                    UUID.randomUUID().toString());
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    deleteTree(root);
                }
            });
            instance = new FirebaseStorage(root);
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    /** The file that holds the object at this path (it may not exist). */
    File fileFor(String path) {
        return new File(root, path);
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
