// Stand-in for Firebase Realtime Database: one in-memory JSON tree per process (nested maps of
// String/Boolean/Long/Double), its writes, listeners and push keys. Callbacks are posted to the
// main looper. If the system property ness.db.seed names a JSON file, the tree starts from it.
// reset() (for tests and runs) puts the tree back to that start and drops every listener.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {

    /** Firebase's key order: 32-bit integer keys first (numerically), then the rest as strings. */
    static final Comparator<String> KEYS = (a, b) -> {
        Integer x = intKey(a), y = intKey(b);
        if (x != null && y != null) return x.compareTo(y);
        return x != null ? -1 : y != null ? 1 : a.compareTo(b);
    };

    private static final FirebaseDatabase instance = new FirebaseDatabase();
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    /**
     * The .info/connected flag is fixed at true in this stub, while Firebase reports the live
     * connection state, which can be false.
     */
    static final Map<String, Object> INFO = Collections.singletonMap("connected", (Object) Boolean.TRUE);
    private static Object root = seed();
    private static final List<Listening> listenings = new ArrayList<>();
    private static long lastPushTime, pushCount;

    /** A listener and the query it watches; last is the result it was last told about. */
    static class Listening {
        final Query query; final ValueEventListener value; final ChildEventListener child; final boolean once;
        Object last; boolean active = true;
        Listening(Query query, ValueEventListener value, ChildEventListener child, boolean once) {
            this.query = query; this.value = value; this.child = child; this.once = once;
        }
    }

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(new String[0]);
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(split(path));
    }

    public static synchronized void reset() {
        for (Listening l : listenings) l.active = false;
        listenings.clear();
        root = seed();
    }

    // ---- writes ----

    /** Writes each value at ref's path + its relative key ("" = the ref itself), then tells listeners. */
    static void write(DatabaseReference ref, Map<String, Object> updates, DatabaseReference.CompletionListener done) {
        synchronized (FirebaseDatabase.class) {
            long now = System.currentTimeMillis();
            Object r = root;
            for (Map.Entry<String, Object> e : updates.entrySet()) {
                String[] rel = split(e.getKey());
                String[] path = Arrays.copyOf(ref.path, ref.path.length + rel.length);
                System.arraycopy(rel, 0, path, ref.path.length, rel.length);
                r = setIn(r, path, 0, store(e.getValue(), now));
            }
            root = r;
            for (Listening l : listenings) {
                if (l.once) continue;
                Object result = l.query.result(root);
                if (!java.util.Objects.equals(result, l.last)) tell(l, l.last, result);
                l.last = result;
            }
        }
        if (done != null) post(() -> done.onComplete(null, ref));
    }

    /** Copies the maps along the path (snapshots keep the old ones); empty maps vanish. */
    private static Object setIn(Object node, String[] path, int i, Object value) {
        if (i == path.length) return value;
        Map<String, Object> map = new TreeMap<>(KEYS);
        if (node instanceof Map) map.putAll((Map<String, Object>) node);
        Object child = setIn(map.get(path[i]), path, i + 1, value);
        if (child == null) map.remove(path[i]); else map.put(path[i], child);
        return map.isEmpty() ? null : map;
    }

    /** A caller's value as stored: numbers as Long (whole) or Double, lists as "0","1".. maps, TIMESTAMP filled in. */
    private static Object store(Object v, long now) {
        if (v == null || v instanceof String || v instanceof Boolean) return v;
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) return ((Number) v).longValue();
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9e15 ? (Object) (long) d : (Object) d;
        }
        // Java arrays are stored as lists here, whereas Firebase refuses to serialize arrays and
        // throws a DatabaseException asking for a List.
        if (v instanceof Object[]) v = Arrays.asList((Object[]) v);
        if (v instanceof Collection) {
            Map<String, Object> m = new LinkedHashMap<>();
            int i = 0;
            for (Object o : (Collection<?>) v) m.put(String.valueOf(i++), o);
            v = m;
        }
        if (v instanceof Map) {
            // The placeholder becomes this process's clock at write time, while Firebase settles
            // it to the server's time.
            if (ServerValue.TIMESTAMP.equals(v)) return now;
            Map<String, Object> m = new TreeMap<>(KEYS);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                Object c = store(e.getValue(), now);
                if (c != null) m.put(String.valueOf(e.getKey()), c);
            }
            return m.isEmpty() ? null : m;
        }
        throw new DatabaseException("Can't store a value of type " + v.getClass().getName());
    }

    // ---- listeners ----

    static void listen(Query query, ValueEventListener value, ChildEventListener child, boolean once) {
        synchronized (FirebaseDatabase.class) {
            Listening l = new Listening(query, value, child, once);
            l.last = query.result(root);
            tell(l, null, l.last);
            if (!once) listenings.add(l);
        }
    }

    static synchronized void unlisten(Object listener) {
        for (Iterator<Listening> it = listenings.iterator(); it.hasNext(); ) {
            Listening l = it.next();
            if (l.value == listener || l.child == listener) { l.active = false; it.remove(); }
        }
    }

    /** Posts the events that take a listener from result old to result now. */
    private static void tell(Listening l, Object old, Object now) {
        if (l.value != null) {
            DataSnapshot s = new DataSnapshot(l.query.key(), now);
            post(l, () -> l.value.onDataChange(s));
            return;
        }
        Map<String, Object> before = children(old), after = children(now);
        for (Map.Entry<String, Object> e : before.entrySet()) {
            DataSnapshot s = new DataSnapshot(e.getKey(), e.getValue());
            if (!after.containsKey(e.getKey())) post(l, () -> l.child.onChildRemoved(s));
        }
        String prev = null;
        for (Map.Entry<String, Object> e : after.entrySet()) {
            DataSnapshot s = new DataSnapshot(e.getKey(), e.getValue());
            String p = prev;
            if (!before.containsKey(e.getKey())) post(l, () -> l.child.onChildAdded(s, p));
            else if (!before.get(e.getKey()).equals(e.getValue())) post(l, () -> l.child.onChildChanged(s, p));
            prev = e.getKey();
        }
    }

    private static void post(Listening l, Runnable r) {
        post(() -> { if (l.active) r.run(); });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    // ---- helpers ----

    static Map<String, Object> children(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : Collections.<String, Object>emptyMap();
    }

    static Object get(Object node, String[] path, int from) {
        for (int i = from; i < path.length && node != null; i++) node = children(node).get(path[i]);
        return node;
    }

    static Object root() {
        return root;
    }

    static String[] split(String path) {
        List<String> parts = new ArrayList<>();
        for (String p : path.split("/")) if (!p.isEmpty()) parts.add(p);
        return parts.toArray(new String[0]);
    }

    static Integer intKey(String k) {
        if (!k.matches("-?(0|[1-9][0-9]{0,9})")) return null;
        try { return Integer.valueOf(k); } catch (NumberFormatException e) { return null; }
    }

    /** Push ids: 8 chars of time, then 12 of a counter, so they sort in creation order. */
    static synchronized String pushKey() {
        lastPushTime = Math.max(lastPushTime, System.currentTimeMillis());
        return encode(lastPushTime, 8) + encode(pushCount++, 12);
    }

    private static String encode(long v, int n) {
        char[] c = new char[n];
        for (int i = n - 1; i >= 0; i--, v /= 64) c[i] = PUSH_CHARS.charAt((int) (v % 64));
        return new String(c);
    }

    private static Object seed() {
        String file = System.getProperty("ness.db.seed");
        if (file == null || file.isEmpty()) return null;
        try {
            String json = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
            return store(fromJson(new JSONObject(json)), System.currentTimeMillis());
        } catch (Exception e) {
            throw new DatabaseException("Can't load " + file + ": " + e);
        }
    }

    private static Object fromJson(Object j) {
        if (j instanceof JSONObject) {
            Map<String, Object> m = new TreeMap<>(KEYS);
            for (Iterator<String> it = ((JSONObject) j).keys(); it.hasNext(); ) {
                String k = it.next();
                m.put(k, fromJson(((JSONObject) j).opt(k)));
            }
            return m;
        }
        if (j instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) j).length(); i++) list.add(fromJson(((JSONArray) j).opt(i)));
            return list;
        }
        return j == JSONObject.NULL ? null : j;
    }
}
