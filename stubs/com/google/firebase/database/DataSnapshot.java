// A small in-memory stand-in for the Firebase Realtime Database client, written for this app
// (the real client isn't served for the support-library era). A snapshot is the value of one
// location at one moment; it does not change when the tree changes later.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference ref;
    private final Object node;
    private final Query order; // the query whose order getChildren follows; null: key order

    DataSnapshot(DatabaseReference ref, Object node, Query order) {
        this.ref = ref;
        this.node = node;
        this.order = order;
    }

    public boolean exists() {
        return node != null;
    }

    public DataSnapshot child(String path) {
        DatabaseReference childRef = ref.child(path);
        return new DataSnapshot(childRef, Values.nodeAt(node, Values.segments(path)), null);
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    /** String, Long, a Map of these, or null when nothing is here. */
    public Object getValue() {
        return Values.toPlain(node);
    }

    /** The value as a String, or as a model class by property names. */
    public <T> T getValue(Class<T> valueType) {
        return Values.fromNode(node, valueType);
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    /** The children in key order, or in the order of the query this snapshot came from. */
    public Iterable<DataSnapshot> getChildren() {
        List<Map.Entry<String, Object>> entries = order != null
                ? order.sorted(node)
                : new ArrayList<>(Values.children(node).entrySet());
        List<DataSnapshot> children = new ArrayList<>();
        for (Map.Entry<String, Object> entry : entries) {
            children.add(new DataSnapshot(ref.child(entry.getKey()), entry.getValue(), null));
        }
        return children;
    }

    public long getChildrenCount() {
        return Values.children(node).size();
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + getValue() + " }";
    }
}
