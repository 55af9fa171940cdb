// Stand-in for the legacy Firebase client (com.firebase.client): no Firebase server can be had here.
package com.firebase.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A location plus an optional ordering (orderByChild), bounds (startAt/endAt) and limitToLast.
 * Immutable: every builder returns a new Query. Children are ordered as Firebase orders them:
 * by the indexed value (null, false, true, numbers, strings, objects), then by key (integer-like
 * keys first, numerically, then the rest as strings).
 */
public class Query {
    final Repo repo;
    final List<String> path;
    final String orderBy;          // child path to order by; null = key order
    final boolean hasStart;
    final Object startValue;
    final String startKey;         // null = before every key
    final boolean hasEnd;
    final Object endValue;
    final String endKey;           // null = after every key
    final int limitLast;           // 0 = no limit

    Query(Repo repo, List<String> path) {
        this(repo, path, null, false, null, null, false, null, null, 0);
    }

    private Query(Repo repo, List<String> path, String orderBy, boolean hasStart, Object startValue, String startKey,
                  boolean hasEnd, Object endValue, String endKey, int limitLast) {
        this.repo = repo;
        this.path = path;
        this.orderBy = orderBy;
        this.hasStart = hasStart;
        this.startValue = startValue;
        this.startKey = startKey;
        this.hasEnd = hasEnd;
        this.endValue = endValue;
        this.endKey = endKey;
        this.limitLast = limitLast;
    }

    // ---- building ----

    public Query orderByChild(String childKey) {
        // A second orderByChild call silently replaces the first ordering here, whereas the real
        // client throws an IllegalArgumentException when an orderBy method is called twice on one
        // query.
        return new Query(repo, path, childKey, hasStart, startValue, startKey, hasEnd, endValue, endKey, limitLast);
    }

    public Query startAt(double value) {
        return startAt(value, null);
    }

    public Query startAt(double value, String key) {
        return new Query(repo, path, orderBy, true, Repo.toNode(value, null), key, hasEnd, endValue, endKey, limitLast);
    }

    public Query endAt(double value) {
        return new Query(repo, path, orderBy, hasStart, startValue, startKey, true, Repo.toNode(value, null), null, limitLast);
    }

    public Query limitToLast(int limit) {
        if (limit <= 0) throw new IllegalArgumentException("Limit must be a positive integer!");
        return new Query(repo, path, orderBy, hasStart, startValue, startKey, hasEnd, endValue, endKey, limit);
    }

    public Firebase getRef() {
        return new Firebase(repo, path);
    }

    // ---- listening ----

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        repo.addValueListener(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        repo.addValueListener(this, listener, true);
    }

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

    // ---- views over the tree (used by Repo and DataSnapshot) ----

    boolean isDefault() {
        return orderBy == null && !hasStart && !hasEnd && limitLast == 0;
    }

    boolean sameSpec(Query o) {
        return path.equals(o.path) && Objects.equals(orderBy, o.orderBy) && hasStart == o.hasStart
                && Objects.equals(startValue, o.startValue) && Objects.equals(startKey, o.startKey)
                && hasEnd == o.hasEnd && Objects.equals(endValue, o.endValue) && Objects.equals(endKey, o.endKey)
                && limitLast == o.limitLast;
    }

    /** The node's children this query shows, in order. */
    List<Map.Entry<String, Object>> children(Object node) {
        List<Map.Entry<String, Object>> out = new ArrayList<>();
        if (!(node instanceof Map)) return out;
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
            String key = (String) e.getKey();
            Object index = indexValue(e.getValue());
            if (hasStart && compare(index, key, startValue, startKey, -1) < 0) continue;
            if (hasEnd && compare(index, key, endValue, endKey, 1) > 0) continue;
            out.add(new java.util.AbstractMap.SimpleImmutableEntry<String, Object>(key, e.getValue()));
        }
        Collections.sort(out, entryOrder());
        if (limitLast > 0 && out.size() > limitLast) out = new ArrayList<>(out.subList(out.size() - limitLast, out.size()));
        return out;
    }

    /** The value a value listener on this query sees. */
    Object view(Object node) {
        if (isDefault()) return node;
        LinkedHashMap<String, Object> m = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : children(node)) m.put(e.getKey(), e.getValue());
        return m.isEmpty() ? null : m;
    }

    Object indexValue(Object child) {
        if (orderBy == null) return null;
        Object n = child;
        for (String seg : Repo.parsePath(orderBy, false)) {
            n = n instanceof Map ? ((Map<?, ?>) n).get(seg) : null;
        }
        return n;
    }

    Comparator<Map.Entry<String, Object>> entryOrder() {
        return new Comparator<Map.Entry<String, Object>>() {
            @Override
            public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                return Query.compare(indexValue(a.getValue()), a.getKey(), indexValue(b.getValue()), b.getKey(), 0);
            }
        };
    }

    /** nullKeySide: -1 if a null bKey means "before every key", 1 if "after every key". */
    static int compare(Object aValue, String aKey, Object bValue, String bKey, int nullKeySide) {
        int c = compareValues(aValue, bValue);
        if (c != 0) return c;
        if (bKey == null) return -nullKeySide;
        return compareKeys(aKey, bKey);
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof String) return 3;
        return 4;
    }

    static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return ra < rb ? -1 : 1;
        switch (ra) {
            case 1:
                return ((Boolean) a).compareTo((Boolean) b);
            case 2:
                if (a instanceof Long && b instanceof Long) return ((Long) a).compareTo((Long) b);
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            case 3:
                return ((String) a).compareTo((String) b);
            default:
                return 0;
        }
    }

    static int compareKeys(String a, String b) {
        Integer ia = intKey(a), ib = intKey(b);
        if (ia != null && ib != null) return ia.compareTo(ib);
        if (ia != null) return -1;
        if (ib != null) return 1;
        return a.compareTo(b);
    }

    private static Integer intKey(String k) {
        if (!k.matches("-?(0|[1-9][0-9]{0,9})") || k.equals("-0")) return null;
        long v = Long.parseLong(k);
        return v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? (int) v : null;
    }
}
