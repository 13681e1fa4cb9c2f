// A small in-memory stand-in for the Firebase Realtime Database client, written for this app
// (the real client isn't served for the support-library era). This is the "server": one tree
// per process, shared by every reference, and the listeners registered on it.
//
// Threading, as with the real client: a write changes the tree at once, but every listener
// callback and every task completion is posted to the main looper, so it runs after the call
// that caused it returns (under Robolectric: when the test idles the main looper).
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

final class Repo {

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    /** One listener on one query. */
    private static final class Registration {
        final Query query;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        volatile boolean active = true;

        Registration(Query query, ValueEventListener valueListener, ChildEventListener childListener) {
            this.query = query;
            this.valueListener = valueListener;
            this.childListener = childListener;
        }
    }

    private Object root; // see Values for what a node is
    private final List<Registration> registrations = new ArrayList<>();
    private final Random random = new Random();
    private final int[] lastRandom = new int[12];
    private long lastPushTime;

    // ---- writes

    /** Applies every (path -> value) write, then tells each listener whose view changed, once. */
    synchronized Task<Void> write(Map<List<String>, Object> writes) {
        Map<List<String>, Object> nodes = new HashMap<>();
        for (Map.Entry<List<String>, Object> entry : writes.entrySet()) {
            nodes.put(entry.getKey(), Values.toNode(entry.getValue())); // converts all before changing anything
        }
        Object before = root;
        for (Map.Entry<List<String>, Object> entry : writes.entrySet()) {
            root = setAt(root, entry.getKey(), 0, nodes.get(entry.getKey()));
        }
        for (Registration registration : new ArrayList<>(registrations)) {
            Query query = registration.query;
            Object oldView = query.view(Values.nodeAt(before, query.path));
            Object newView = query.view(Values.nodeAt(root, query.path));
            if (oldView == null ? newView == null : oldView.equals(newView)) {
                continue;
            }
            if (registration.valueListener != null) {
                postValue(registration, newView);
            } else {
                postChildChanges(registration, oldView, newView);
            }
        }
        final TaskCompletionSource<Void> completion = new TaskCompletionSource<>();
        post(new Runnable() {
            @Override
            public void run() {
                completion.setResult(null);
            }
        });
        return completion.getTask();
    }

    /** A copy of node with value at path; maps left empty disappear. */
    private static Object setAt(Object node, List<String> path, int depth, Object value) {
        if (depth == path.size()) {
            return value;
        }
        TreeMap<String, Object> copy = new TreeMap<>(Values.KEY_ORDER);
        copy.putAll(Values.children(node));
        String key = path.get(depth);
        Object child = setAt(copy.get(key), path, depth + 1, value);
        if (child == null) {
            copy.remove(key);
        } else {
            copy.put(key, child);
        }
        return copy.isEmpty() ? null : copy;
    }

    /** 8 characters of time, then 12 random ones (counted up within the same millisecond). */
    synchronized String newPushKey() {
        long now = Math.max(System.currentTimeMillis(), lastPushTime);
        boolean sameTime = now == lastPushTime;
        lastPushTime = now;
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--) {
            key[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        if (!sameTime) {
            for (int i = 0; i < 12; i++) {
                lastRandom[i] = random.nextInt(64);
            }
        } else {
            int i = 11;
            while (i >= 0 && lastRandom[i] == 63) {
                lastRandom[i] = 0;
                i--;
            }
            if (i < 0) {
                throw new IllegalStateException("Ran out of push keys for this millisecond");
            }
            lastRandom[i]++;
        }
        for (int i = 0; i < 12; i++) {
            key[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
        }
        return new String(key);
    }

    // ---- listeners

    synchronized void addValueListener(Query query, ValueEventListener listener) {
        Registration registration = new Registration(query, listener, null);
        registrations.add(registration);
        postValue(registration, query.view(Values.nodeAt(root, query.path)));
    }

    synchronized void addSingleValueListener(Query query, ValueEventListener listener) {
        postValue(new Registration(query, listener, null), query.view(Values.nodeAt(root, query.path)));
    }

    synchronized void addChildListener(Query query, ChildEventListener listener) {
        Registration registration = new Registration(query, null, listener);
        registrations.add(registration);
        postChildChanges(registration, null, query.view(Values.nodeAt(root, query.path)));
    }

    /** Stops the listener on this query's location; callbacks already posted are dropped. */
    synchronized void removeListener(Query query, Object listener) {
        for (Registration registration : new ArrayList<>(registrations)) {
            boolean same = registration.valueListener == listener || registration.childListener == listener;
            if (same && registration.query.path.equals(query.path)) {
                registration.active = false;
                registrations.remove(registration);
            }
        }
    }

    /** Empties the tree and silently drops every listener. */
    synchronized void clear() {
        root = null;
        for (Registration registration : registrations) {
            registration.active = false;
        }
        registrations.clear();
    }

    private void postValue(final Registration registration, Object view) {
        final DataSnapshot snapshot = new DataSnapshot(registration.query.ref(), view, registration.query);
        post(new Runnable() {
            @Override
            public void run() {
                if (registration.active) {
                    registration.valueListener.onDataChange(snapshot);
                }
            }
        });
    }

    /** Removed children first, then added, moved and changed ones in the query's order. */
    private void postChildChanges(final Registration registration, Object oldView, Object newView) {
        final ChildEventListener listener = registration.childListener;
        Query query = registration.query;
        DatabaseReference ref = query.ref();
        Map<String, Object> before = Values.children(oldView);
        Map<String, Object> after = Values.children(newView);

        Map<String, String> previousBefore = new HashMap<>();
        String previous = null;
        for (Map.Entry<String, Object> entry : query.sorted(oldView)) {
            previousBefore.put(entry.getKey(), previous);
            previous = entry.getKey();
            if (!after.containsKey(entry.getKey())) {
                final DataSnapshot snapshot = new DataSnapshot(ref.child(entry.getKey()), entry.getValue(), null);
                postChild(registration, new Runnable() {
                    @Override
                    public void run() {
                        listener.onChildRemoved(snapshot);
                    }
                });
            }
        }

        previous = null;
        for (Map.Entry<String, Object> entry : query.sorted(newView)) {
            String key = entry.getKey();
            final DataSnapshot snapshot = new DataSnapshot(ref.child(key), entry.getValue(), null);
            final String previousKey = previous;
            previous = key;
            if (!before.containsKey(key)) {
                postChild(registration, new Runnable() {
                    @Override
                    public void run() {
                        listener.onChildAdded(snapshot, previousKey);
                    }
                });
            } else if (!before.get(key).equals(entry.getValue())) {
                boolean moved = query.ordersByValue() && !equal(previousBefore.get(key), previousKey);
                if (moved) {
                    postChild(registration, new Runnable() {
                        @Override
                        public void run() {
                            listener.onChildMoved(snapshot, previousKey);
                        }
                    });
                }
                postChild(registration, new Runnable() {
                    @Override
                    public void run() {
                        listener.onChildChanged(snapshot, previousKey);
                    }
                });
            }
        }
    }

    private void postChild(final Registration registration, final Runnable callback) {
        post(new Runnable() {
            @Override
            public void run() {
                if (registration.active) {
                    callback.run();
                }
            }
        });
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Runs the callback on the main thread, after the current call has returned. */
    void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
