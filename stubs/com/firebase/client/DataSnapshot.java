// Stand-in for the legacy Firebase client (com.firebase.client): no Firebase server can be had here.
package com.firebase.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** An immutable copy of the data at a location (the tree never changes a node in place). */
public class DataSnapshot {
    private final Firebase ref;
    private final Object node;     // Map<String,Object> / Boolean / Long / Double / String / null
    private final Query order;     // how getChildren() orders; the ref itself for key order

    DataSnapshot(Firebase ref, Object node, Query order) {
        this.ref = ref;
        this.node = node;
        this.order = order;
    }

    public Firebase getRef() {
        return ref;
    }

    public String getKey() {
        return ref.getKey();
    }

    public boolean exists() {
        return node != null;
    }

    /** Boolean, Long, Double, String, a HashMap of these, or null. */
    public Object getValue() {
        return Repo.copyOut(node);
    }

    /** Maps the data onto the class with Jackson, as the real client does. */
    public <T> T getValue(Class<T> valueType) {
        if (node == null) return null;
        return Repo.MAPPER.convertValue(Repo.copyOut(node), valueType);
    }

    public DataSnapshot child(String path) {
        Object n = node;
        for (String seg : Repo.parsePath(path, false)) {
            n = n instanceof Map ? ((Map<?, ?>) n).get(seg) : null;
        }
        Firebase childRef = ref.child(path);
        return new DataSnapshot(childRef, n, childRef);
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public boolean hasChildren() {
        return node instanceof Map && !((Map<?, ?>) node).isEmpty();
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> out = new ArrayList<>();
        if (node instanceof Map) {
            @SuppressWarnings("unchecked")
            List<Map.Entry<String, Object>> entries = new ArrayList<>(((Map<String, Object>) node).entrySet());
            java.util.Collections.sort(entries, order.entryOrder());
            for (Map.Entry<String, Object> e : entries) {
                Firebase childRef = ref.child(e.getKey());
                out.add(new DataSnapshot(childRef, e.getValue(), childRef));
            }
        }
        return out;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + node + " }";
    }
}
