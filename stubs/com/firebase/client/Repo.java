// Stand-in for the legacy Firebase client (com.firebase.client): no Firebase server can be had here.
package com.firebase.client;

import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;

/**
 * One database root kept in the process: a Map-based tree, its listeners, its queued onDisconnect
 * writes, its sign-in and its ".info/connected" flag. Nodes are never changed in place (a write
 * copies the maps along its path), so a snapshot stays as it was when it was taken. Events are
 * worked out under the lock by comparing each listener's view before and after a write, and
 * posted to the main looper in that order.
 */
final class Repo {
    static final ObjectMapper MAPPER = new ObjectMapper();

    private static final Map<String, Repo> REPOS = new HashMap<>();

    final String base;
    private Object data;                 // null, a leaf, or Map<String,Object>; never empty maps
    /**
     * Starts true, so .info/connected reads true as soon as anyone listens. With the real client
     * it reads false until the connection to the server has been made.
     */
    private boolean connected = true;
    private AuthData auth;
    private final List<Registration> registrations = new ArrayList<>();
    private final List<Object[]> onDisconnect = new ArrayList<>();   // {List<String> path, Object node}

    private Repo(String base) {
        this.base = base;
    }

    // ---- roots ----

    static synchronized Repo forUrl(String url) {
        String base = baseOfUrl(url);
        String key = base.substring(base.indexOf("://") + 3).toLowerCase(Locale.US);
        Repo r = REPOS.get(key);
        if (r == null) {
            r = new Repo(base);
            REPOS.put(key, r);
        }
        return r;
    }

    static synchronized List<Repo> all() {
        return new ArrayList<>(REPOS.values());
    }

    /** Empties every root in place, so locations made before keep working on the fresh tree. */
    static void resetAll() {
        for (Repo r : all()) {
            synchronized (r) {
                for (Registration reg : r.registrations) reg.active = false;
                r.registrations.clear();
                r.onDisconnect.clear();
                r.data = null;
                r.auth = null;
                r.connected = true;
            }
        }
    }

    private static String baseOfUrl(String url) {
        if (url == null || url.trim().isEmpty()) throw new IllegalArgumentException("Invalid Firebase url: " + url);
        url = url.trim();
        int hostStart = url.indexOf("://");
        hostStart = hostStart < 0 ? 0 : hostStart + 3;
        int end = url.length();
        for (char c : new char[]{'/', '?', '#'}) {
            int i = url.indexOf(c, hostStart);
            if (i >= 0 && i < end) end = i;
        }
        String base = url.substring(0, end);
        return hostStart == 0 ? "https://" + base : base;
    }

    static List<String> pathOfUrl(String url) {
        url = url.trim();
        int hostStart = url.indexOf("://");
        hostStart = hostStart < 0 ? 0 : hostStart + 3;
        int slash = url.indexOf('/', hostStart);
        if (slash < 0) return new ArrayList<>();
        String rest = url.substring(slash);
        int cut = rest.length();
        for (char c : new char[]{'?', '#'}) {
            int i = rest.indexOf(c);
            if (i >= 0 && i < cut) cut = i;
        }
        return parsePath(rest.substring(0, cut), true);
    }

    /** "a//b/" -> [a, b]; empty segments are dropped. */
    static List<String> parsePath(String path, boolean urlDecode) {
        List<String> out = new ArrayList<>();
        if (path == null) return out;
        for (String seg : path.split("/")) {
            if (seg.isEmpty()) continue;
            if (urlDecode) {
                try {
                    seg = URLDecoder.decode(seg, "UTF-8");
                } catch (UnsupportedEncodingException | IllegalArgumentException ignored) {
                    // keep the raw segment
                }
            }
            out.add(seg);
        }
        return out;
    }

    static String encode(String key) {
        try {
            return URLEncoder.encode(key, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return key;
        }
    }

    // ---- values ----

    /**
     * Turns what the app writes into a tree node: maps copied (empty ones vanish), lists and arrays
     * become maps keyed "0", "1", ..., whole numbers become Long, other numbers Double, beans go
     * through Jackson. ServerValue.TIMESTAMP becomes {@code now}, or stays a placeholder if now is null.
     */
    static Object toNode(Object v, Long now) {
        if (v == null || v instanceof Boolean || v instanceof String) return v;
        if (v instanceof Character) return v.toString();
        if (v instanceof Number) {
            Number n = (Number) v;
            if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) return n.longValue();
            double d = n.doubleValue();
            if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 9.007199254740992E15) return (long) d;
            return d;
        }
        if (v instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) v;
            if (m.size() == 1 && "timestamp".equals(m.get(".sv"))) {
                return now != null ? (Object) now : Collections.singletonMap(".sv", "timestamp");
            }
            Map<String, Object> out = new HashMap<>();
            for (Map.Entry<?, ?> e : m.entrySet()) {
                Object child = toNode(e.getValue(), now);
                if (child != null) out.put(String.valueOf(e.getKey()), child);
            }
            return out.isEmpty() ? null : out;
        }
        if (v instanceof Collection || v.getClass().isArray()) {
            List<Object> items = new ArrayList<>();
            if (v instanceof Collection) items.addAll((Collection<?>) v);
            else for (int i = 0; i < Array.getLength(v); i++) items.add(Array.get(v, i));
            Map<String, Object> out = new HashMap<>();
            for (int i = 0; i < items.size(); i++) {
                Object child = toNode(items.get(i), now);
                if (child != null) out.put(String.valueOf(i), child);
            }
            return out.isEmpty() ? null : out;
        }
        if (v instanceof Enum) return ((Enum<?>) v).name();
        return toNode(MAPPER.convertValue(v, Map.class), now);
    }

    /** A mutable deep copy for the app (HashMaps). */
    static Object copyOut(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) out.put((String) e.getKey(), copyOut(e.getValue()));
        return out;
    }

    private static Object setAt(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        Map<String, Object> m = new HashMap<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) m.put((String) e.getKey(), e.getValue());
        }
        Object child = setAt(m.get(path.get(i)), path, i + 1, value);
        if (child == null) m.remove(path.get(i));
        else m.put(path.get(i), child);
        return m.isEmpty() ? null : m;
    }

    private static Object nodeAt(Object data, boolean connected, List<String> path) {
        Object n = data;
        int i = 0;
        if (!path.isEmpty() && path.get(0).equals(".info")) {
            // Only "connected" is served under .info here. The real client also offers other
            // values there, such as serverTimeOffset.
            n = Collections.singletonMap("connected", (Object) connected);
            i = 1;
        }
        for (; i < path.size() && n != null; i++) n = n instanceof Map ? ((Map<?, ?>) n).get(path.get(i)) : null;
        return n;
    }

    // ---- writes ----

    synchronized void set(List<String> path, Object node) {
        // A write under .info is silently dropped in this stub, while the real client refuses such
        // a write location with an exception.
        if (!path.isEmpty() && path.get(0).equals(".info")) return;   // read-only
        Object old = data;
        data = setAt(data, path, 0, node);
        fire(old, connected, path);
    }

    synchronized void update(List<String> at, Map<List<String>, Object> writes) {
        Object old = data;
        for (Map.Entry<List<String>, Object> w : writes.entrySet()) {
            if (!w.getKey().isEmpty() && w.getKey().get(0).equals(".info")) continue;
            data = setAt(data, w.getKey(), 0, w.getValue());
        }
        fire(old, connected, at);
    }

    synchronized void setConnected(boolean now) {
        if (connected == now) return;
        boolean old = connected;
        connected = now;
        fire(data, old, Collections.singletonList(".info"));
    }

    synchronized void queueOnDisconnect(List<String> path, Object node) {
        onDisconnect.add(new Object[]{path, node});
    }

    synchronized void runOnDisconnect() {
        List<Object[]> ops = new ArrayList<>(onDisconnect);
        onDisconnect.clear();
        long now = System.currentTimeMillis();
        for (Object[] op : ops) {
            @SuppressWarnings("unchecked")
            List<String> path = (List<String>) op[0];
            set(path, toNode(op[1], now));
        }
    }

    synchronized void goOffline() {
        runOnDisconnect();
        setConnected(false);
    }

    synchronized void setAuth(AuthData a) {
        // The sign-in is only stored. No read or write in this stub checks it, unlike the real
        // service, whose security rules may refuse or hide data depending on who is signed in.
        auth = a;
    }

    // ---- listeners ----

    private static final class Registration {
        final Query query;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        volatile boolean active = true;

        Registration(Query query, ValueEventListener v, ChildEventListener c) {
            this.query = query;
            this.valueListener = v;
            this.childListener = c;
        }

        Object listener() {
            return valueListener != null ? valueListener : childListener;
        }
    }

    synchronized void addValueListener(Query q, ValueEventListener l, boolean once) {
        Registration reg = new Registration(q, l, null);
        if (!once) registrations.add(reg);
        postValue(reg, q.view(nodeAt(data, connected, q.path)));
    }

    synchronized void addChildListener(Query q, ChildEventListener l) {
        Registration reg = new Registration(q, null, l);
        registrations.add(reg);
        String prev = null;
        for (Map.Entry<String, Object> e : q.children(nodeAt(data, connected, q.path))) {
            postChild(reg, 'a', e.getKey(), e.getValue(), prev);
            prev = e.getKey();
        }
    }

    /** From a plain location: that listener at every query there; from a query: at that query only. */
    synchronized void removeListener(Query q, Object listener) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Registration reg = registrations.get(i);
            if (!reg.listener().equals(listener) || !reg.query.path.equals(q.path)) continue;
            if (q.isDefault() || reg.query.sameSpec(q)) {
                reg.active = false;
                registrations.remove(i);
            }
        }
    }

    private static boolean related(List<String> a, List<String> b) {
        int n = Math.min(a.size(), b.size());
        return a.subList(0, n).equals(b.subList(0, n));
    }

    /** Events for every listener whose view may have changed by a change at changedPath. */
    private void fire(Object oldData, boolean oldConnected, List<String> changedPath) {
        for (Registration reg : new ArrayList<>(registrations)) {
            Query q = reg.query;
            if (!related(q.path, changedPath)) continue;
            Object oldNode = nodeAt(oldData, oldConnected, q.path);
            Object newNode = nodeAt(data, connected, q.path);
            if (reg.valueListener != null) {
                Object newView = q.view(newNode);
                if (!Objects.equals(q.view(oldNode), newView)) postValue(reg, newView);
                continue;
            }
            List<Map.Entry<String, Object>> before = q.children(oldNode);
            List<Map.Entry<String, Object>> after = q.children(newNode);
            Map<String, Object> oldByKey = new HashMap<>();
            for (Map.Entry<String, Object> e : before) oldByKey.put(e.getKey(), e.getValue());
            Set<String> newKeys = new HashSet<>();
            for (Map.Entry<String, Object> e : after) newKeys.add(e.getKey());

            for (Map.Entry<String, Object> e : before) {
                if (!newKeys.contains(e.getKey())) postChild(reg, 'r', e.getKey(), e.getValue(), null);
            }
            String prev = null;
            for (Map.Entry<String, Object> e : after) {
                if (!oldByKey.containsKey(e.getKey())) postChild(reg, 'a', e.getKey(), e.getValue(), prev);
                prev = e.getKey();
            }
            prev = null;
            for (Map.Entry<String, Object> e : after) {
                Object was = oldByKey.get(e.getKey());
                if (was != null && q.orderBy != null && !Objects.equals(q.indexValue(was), q.indexValue(e.getValue()))) {
                    postChild(reg, 'm', e.getKey(), e.getValue(), prev);
                }
                prev = e.getKey();
            }
            prev = null;
            for (Map.Entry<String, Object> e : after) {
                Object was = oldByKey.get(e.getKey());
                if (was != null && !was.equals(e.getValue())) postChild(reg, 'c', e.getKey(), e.getValue(), prev);
                prev = e.getKey();
            }
        }
    }

    private void postValue(final Registration reg, Object view) {
        final DataSnapshot snap = new DataSnapshot(reg.query.getRef(), view, reg.query);
        post(new Runnable() {
            @Override
            public void run() {
                if (reg.active) reg.valueListener.onDataChange(snap);
            }
        });
    }

    private void postChild(final Registration reg, final char kind, String key, Object node, final String prevKey) {
        Firebase childRef = reg.query.getRef().child(key);
        final DataSnapshot snap = new DataSnapshot(childRef, node, childRef);
        post(new Runnable() {
            @Override
            public void run() {
                if (!reg.active) return;
                ChildEventListener l = reg.childListener;
                switch (kind) {
                    case 'a': l.onChildAdded(snap, prevKey); break;
                    case 'c': l.onChildChanged(snap, prevKey); break;
                    case 'm': l.onChildMoved(snap, prevKey); break;
                    default: l.onChildRemoved(snap); break;
                }
            }
        });
    }

    /** Callbacks run on the main looper, as with the real client (run at once if there is none). */
    static void post(Runnable r) {
        Looper main = Looper.getMainLooper();
        if (main == null) r.run();
        else new Handler(main).post(r);
    }

    // ---- push ids and tokens ----

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random RANDOM = new Random();
    private static long lastPushTime;
    private static final int[] lastRandChars = new int[12];

    /** 8 characters of time then 12 random ones; ids made later sort after earlier ones. */
    static synchronized String nextPushId() {
        long now = System.currentTimeMillis();
        boolean sameMs = now == lastPushTime;
        lastPushTime = now;
        char[] time = new char[8];
        for (int i = 7; i >= 0; i--) {
            time[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        if (!sameMs) {
            for (int i = 0; i < 12; i++) lastRandChars[i] = RANDOM.nextInt(64);
        } else {
            int i = 11;
            while (i >= 0 && lastRandChars[i] == 63) lastRandChars[i--] = 0;
            if (i >= 0) lastRandChars[i]++;
        }
        StringBuilder id = new StringBuilder(20).append(time);
        for (int c : lastRandChars) id.append(PUSH_CHARS.charAt(c));
        return id.toString();
    }

    /** A JWT's payload "uid" (or "d.uid", the legacy token form); any other token is its own uid. */
    static String uidFromToken(String token) {
        String[] parts = token.split("\\.");
        if (parts.length == 3) {
            try {
                byte[] json = android.util.Base64.decode(parts[1],
                        android.util.Base64.URL_SAFE | android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP);
                Map<?, ?> payload = MAPPER.readValue(json, Map.class);
                Object d = payload.get("d");
                if (d instanceof Map && ((Map<?, ?>) d).get("uid") != null) return String.valueOf(((Map<?, ?>) d).get("uid"));
                if (payload.get("uid") != null) return String.valueOf(payload.get("uid"));
            } catch (Throwable ignored) {
                // not a JWT after all
            }
        }
        return token;
    }
}
