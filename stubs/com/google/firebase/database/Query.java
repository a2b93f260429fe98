// Stand-in for Firebase Realtime Database: a query on a location (order, range, limit, set in any
// call order) and the listeners added to it; the result is computed afresh from the tree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {

    final String[] path;
    private String orderBy;
    private Object start, end;
    private int first, last;

    Query(String[] path) {
        this.path = path;
    }

    private Query copy() {
        Query q = new Query(path);
        q.orderBy = orderBy; q.start = start; q.end = end; q.first = first; q.last = last;
        return q;
    }

    public Query orderByChild(String child) {
        Query q = copy(); q.orderBy = child; return q;
    }

    public Query startAt(String value) {
        Query q = copy(); q.start = value; return q;
    }

    public Query startAt(double value) {
        Query q = copy(); q.start = value; return q;
    }

    public Query endAt(String value) {
        Query q = copy(); q.end = value; return q;
    }

    public Query endAt(double value) {
        Query q = copy(); q.end = value; return q;
    }

    public Query equalTo(String value) {
        Query q = copy(); q.start = value; q.end = value; return q;
    }

    /**
     * A limit of zero or less means no limit in this stub, while Firebase throws
     * IllegalArgumentException for it.
     */
    public Query limitToFirst(int limit) {
        Query q = copy(); q.first = limit; return q;
    }

    public Query limitToLast(int limit) {
        Query q = copy(); q.last = limit; return q;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.listen(this, listener, null, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        FirebaseDatabase.listen(this, listener, null, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        FirebaseDatabase.listen(this, null, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        // The listener is dropped from every query it was added to, not only this one as in
        // Firebase, because unlisten matches on the listener alone.
        FirebaseDatabase.unlisten(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        FirebaseDatabase.unlisten(listener);
    }

    String key() {
        return path.length == 0 ? null : path[path.length - 1];
    }

    /** The data this query shows in the given tree: the node itself, or its matching children in order. */
    Object result(Object root) {
        boolean info = path.length > 0 && path[0].equals(".info");
        Object node = info ? FirebaseDatabase.get(FirebaseDatabase.INFO, path, 1) : FirebaseDatabase.get(root, path, 0);
        if (orderBy == null && start == null && end == null && first == 0 && last == 0) return node;
        List<Map.Entry<String, Object>> kids = new ArrayList<>(FirebaseDatabase.children(node).entrySet());
        // Without orderByChild, the range here compares child keys, whereas Firebase's default
        // order applies startAt and endAt to priorities.
        kids.removeIf(e -> (start != null && compare(sortValue(e), start) < 0) || (end != null && compare(sortValue(e), end) > 0));
        kids.sort((a, b) -> {
            int c = orderBy == null ? 0 : compare(sortValue(a), sortValue(b));
            return c != 0 ? c : FirebaseDatabase.KEYS.compare(a.getKey(), b.getKey());
        });
        if (first > 0 && kids.size() > first) kids = kids.subList(0, first);
        if (last > 0 && kids.size() > last) kids = kids.subList(kids.size() - last, kids.size());
        if (kids.isEmpty()) return null;
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : kids) result.put(e.getKey(), e.getValue());
        return result;
    }

    private Object sortValue(Map.Entry<String, Object> e) {
        return orderBy == null ? e.getKey() : FirebaseDatabase.get(e.getValue(), FirebaseDatabase.split(orderBy), 0);
    }

    /** Firebase's value order: null < false < true < numbers < strings < objects. */
    static int compare(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0) return c;
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        return v instanceof String ? 4 : 5;
    }
}
