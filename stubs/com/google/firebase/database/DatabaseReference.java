// A small in-memory stand-in for the Firebase Realtime Database client, written for this app
// (the real client isn't served for the support-library era). A reference names one location
// of the shared in-memory tree; writes change the tree at once and report back (posted) on the
// main thread.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(Repo repo, List<String> path) {
        super(repo, path, false, 0);
    }

    /** A location below this one; the path may hold several segments ("a/b/c"). */
    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(Values.segments(pathString));
        return new DatabaseReference(repo, childPath);
    }

    /** A new child with a unique key; keys made later sort after keys made earlier. */
    public DatabaseReference push() {
        return child(repo.newPushKey());
    }

    /** The last segment of the path, or null at the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** Stores the value here (null removes it); the task completes on the main thread. */
    public Task<Void> setValue(Object value) {
        return repo.write(Collections.singletonMap(path, value));
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public void removeValue(final CompletionListener listener) {
        repo.write(Collections.singletonMap(path, (Object) null));
        repo.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(null, DatabaseReference.this);
            }
        });
    }

    /** Writes every (relative path -> value) pair as one change: listeners hear it once. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<List<String>, Object> writes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            writes.put(child(entry.getKey()).path, entry.getValue());
        }
        return repo.write(writes);
    }
}
