// A small in-memory stand-in for the Firebase Realtime Database client, written for this app
// (the real client isn't served for the support-library era). A query is a location plus an
// order (by key, or by value) and an optional window of the last n children in that order.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Query {

    final Repo repo;
    final List<String> path;
    private final boolean byValue;
    private final int limitToLast; // 0: no limit

    Query(Repo repo, List<String> path, boolean byValue, int limitToLast) {
        this.repo = repo;
        this.path = Collections.unmodifiableList(path);
        this.byValue = byValue;
        this.limitToLast = limitToLast;
    }

    public Query orderByValue() {
        return new Query(repo, path, true, limitToLast);
    }

    public Query limitToLast(int limit) {
        return new Query(repo, path, byValue, limit);
    }

    /** Fires now (posted) with the current value and again after every write that changes it. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        repo.addValueListener(this, listener);
        return listener;
    }

    /** Fires once (posted) with the current value. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        repo.addSingleValueListener(this, listener);
    }

    /** onChildAdded for each current child in order (posted), then added/changed/moved/removed as writes happen. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        repo.addChildListener(this, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        repo.removeListener(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        repo.removeListener(this, listener);
    }

    DatabaseReference ref() {
        return new DatabaseReference(repo, path);
    }

    boolean ordersByValue() {
        return byValue;
    }

    /** The children of a node in this query's order. */
    List<Map.Entry<String, Object>> sorted(Object node) {
        List<Map.Entry<String, Object>> entries = new ArrayList<>(Values.children(node).entrySet());
        if (byValue) {
            Collections.sort(entries, new Comparator<Map.Entry<String, Object>>() {
                @Override
                public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                    int byValue = Values.compareValues(a.getValue(), b.getValue());
                    return byValue != 0 ? byValue : Values.KEY_ORDER.compare(a.getKey(), b.getKey());
                }
            });
        }
        return entries;
    }

    /** What this query sees of a node: the node itself, or only the children inside the window. */
    Object view(Object node) {
        if (limitToLast == 0 || !(node instanceof Map)) {
            return node;
        }
        List<Map.Entry<String, Object>> entries = sorted(node);
        TreeMap<String, Object> window = new TreeMap<>(Values.KEY_ORDER);
        for (Map.Entry<String, Object> entry : entries.subList(Math.max(0, entries.size() - limitToLast), entries.size())) {
            window.put(entry.getKey(), entry.getValue());
        }
        return window;
    }
}
