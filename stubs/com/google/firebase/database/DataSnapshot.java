// Stand-in for Firebase Realtime Database: an immutable copy of the data at a location (or a
// query's result, children in query order), read back as Firebase gives it.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + value + " }";
    }

    public boolean exists() {
        return value != null;
    }

    public String getKey() {
        return key;
    }

    public DataSnapshot child(String path) {
        String[] p = FirebaseDatabase.split(path);
        return new DataSnapshot(p.length == 0 ? key : p[p.length - 1], FirebaseDatabase.get(value, p, 0));
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> list = new ArrayList<>();
        for (Map.Entry<String, Object> e : FirebaseDatabase.children(value).entrySet()) list.add(new DataSnapshot(e.getKey(), e.getValue()));
        return list;
    }

    public long getChildrenCount() {
        return FirebaseDatabase.children(value).size();
    }

    /** String, Boolean, Long (whole numbers), Double, HashMap, or ArrayList for mostly-dense integer keys; a fresh copy. */
    public Object getValue() {
        return read(value);
    }

    /**
     * This stub only casts, widens numbers to Double and narrows Longs that fit to Integer; any
     * other class throws, whereas Firebase also maps the data onto plain Java classes through
     * their fields and getters.
     */
    public <T> T getValue(Class<T> type) {
        Object v = getValue();
        if (v == null || type.isInstance(v)) return type.cast(v);
        if (v instanceof Number && type == Double.class) return type.cast(((Number) v).doubleValue());
        if (v instanceof Long && type == Integer.class && (Long) v == ((Long) v).intValue()) return type.cast(((Long) v).intValue());
        throw new DatabaseException("Failed to convert value of type " + v.getClass().getName() + " to " + type.getSimpleName());
    }

    private static Object read(Object v) {
        if (!(v instanceof Map)) return v;
        Map<String, Object> m = (Map<String, Object>) v;
        int max = -1;
        for (String k : m.keySet()) {
            Integer i = FirebaseDatabase.intKey(k);
            if (i == null || i < 0) { max = Integer.MAX_VALUE; break; }
            max = Math.max(max, i);
        }
        if (max < 2 * m.size()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i <= max; i++) list.add(read(m.get(String.valueOf(i))));
            return list;
        }
        HashMap<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : m.entrySet()) out.put(e.getKey(), read(e.getValue()));
        return out;
    }
}
