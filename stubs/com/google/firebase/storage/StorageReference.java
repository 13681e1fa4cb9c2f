// Stand-in for the Firebase Storage reference, written for this app: the real one isn't served for
// the support-library era. A reference is a '/'-separated path; its object is the file at that
// path under the FirebaseStorage stand-in's folder. Results reach the caller on the main thread
// after the call returns, as with the real SDK.
package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

public class StorageReference {

    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder joined = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) {
                if (joined.length() > 0) {
                    joined.append('/');
                }
                joined.append(segment);
            }
        }
        return new StorageReference(storage, joined.toString());
    }

    /** Copies the bytes of a file: or content: Uri to this reference's object, replacing any. */
    public UploadTask putFile(final Uri uri) {
        final UploadTask upload = new UploadTask();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    copy(uri, objectFile());
                    upload.source.setResult(upload.new TaskSnapshot());
                } catch (Exception e) {
                    upload.source.setException(e);
                }
            }
        });
        return upload;
    }

    /** The stored object's file: Uri; fails when there is no object here. */
    public Task<Uri> getDownloadUrl() {
        return onMainThread(new Callable<Uri>() {
            @Override
            public Uri call() throws Exception {
                return Uri.fromFile(existingObjectFile());
            }
        });
    }

    /** Removes the stored object; fails when there is no object here. */
    public Task<Void> delete() {
        return onMainThread(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                File file = existingObjectFile();
                if (!file.delete()) {
                    throw new IOException("Could not delete " + file);
                }
                return null;
            }
        });
    }

    private File objectFile() throws IOException {
        if (path.isEmpty()) {
            throw new IOException("The root reference holds no object");
        }
        return storage.fileFor(path);
    }

    private File existingObjectFile() throws IOException {
        File file = objectFile();
        if (!file.isFile()) {
            throw new FileNotFoundException("Object does not exist at location: " + path);
        }
        return file;
    }

    private static long copy(Uri uri, File target) throws IOException {
        File parent = target.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Could not create " + parent);
        }
        InputStream in = open(uri);
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                long total = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    total += n;
                }
                return total;
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    private static InputStream open(Uri uri) throws IOException {
        if (uri == null) {
            throw new FileNotFoundException("No file to upload");
        }
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            return new FileInputStream(uri.getPath());
        }
        Context context = applicationContext();
        if (context == null) {
            throw new IOException("No application to read " + uri);
        }
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new FileNotFoundException("Cannot read " + uri);
        }
        return in;
    }

    /** The running application (the real SDK gets it from FirebaseApp), or null. */
    private static Context applicationContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private static <T> Task<T> onMainThread(final Callable<T> work) {
        return Tasks.call(TaskExecutors.MAIN_THREAD, work);
    }
}
