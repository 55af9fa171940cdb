// Stand-in for the legacy Firebase client (com.firebase.client): no Firebase server can be had here, so
// this keeps one realtime tree per database root in the process (see Repo). Only what the app calls.
package com.firebase.client;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A location in the tree. Every Firebase whose URL has the same root (scheme and host) shares one
 * tree; the URL's path is the location. Writes apply to the tree at once; listener callbacks are
 * posted to the main looper, as the real client does.
 */
public class Firebase extends Query {

    public interface AuthResultHandler {
        void onAuthenticated(AuthData authData);

        void onAuthenticationError(FirebaseError firebaseError);
    }

    private static final Config DEFAULT_CONFIG = new Config();
    private static Context androidContext;

    public Firebase(String url) {
        super(Repo.forUrl(url), Repo.pathOfUrl(url));
    }

    Firebase(Repo repo, List<String> path) {
        super(repo, path);
    }

    public static synchronized void setAndroidContext(Context context) {
        androidContext = context == null ? null : context.getApplicationContext();
    }

    public static Config getDefaultConfig() {
        return DEFAULT_CONFIG;
    }

    /** Runs every root's onDisconnect writes, then .info/connected turns false. */
    public static void goOffline() {
        for (Repo r : Repo.all()) r.goOffline();
    }

    /** .info/connected turns true again. */
    public static void goOnline() {
        for (Repo r : Repo.all()) r.setConnected(true);
    }

    /** Stand-in test hook: the connection drops (onDisconnect writes run) and comes back. */
    public static void simulateDisconnect() {
        goOffline();
        goOnline();
    }

    /** Stand-in test hook: forget every tree, listener, queued onDisconnect write and sign-in. */
    public static void resetStandIn() {
        Repo.resetAll();
    }

    // ---- locations ----

    public Firebase child(String pathString) {
        List<String> p = new ArrayList<>(path);
        p.addAll(Repo.parsePath(pathString, false));
        return new Firebase(repo, p);
    }

    public Firebase push() {
        return child(Repo.nextPushId());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    @Override
    public Firebase getRef() {
        return this;
    }

    /** The full URL: root + "/" + each key URL-encoded; the root alone has no trailing slash. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(repo.base);
        for (String seg : path) sb.append('/').append(Repo.encode(seg));
        return sb.toString();
    }

    // ---- writes ----

    public void setValue(Object value) {
        repo.set(path, Repo.toNode(value, System.currentTimeMillis()));
    }

    /** Each key may be a path below this location; all the values are written in one step. */
    public void updateChildren(Map<String, Object> children) {
        long now = System.currentTimeMillis();
        Map<List<String>, Object> writes = new HashMap<>();
        for (Map.Entry<String, Object> e : children.entrySet()) {
            List<String> p = new ArrayList<>(path);
            p.addAll(Repo.parsePath(e.getKey(), false));
            writes.put(p, Repo.toNode(e.getValue(), now));
        }
        repo.update(path, writes);
    }

    public void removeValue() {
        repo.set(path, null);
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect(repo, path);
    }

    // ---- auth ----

    /** A null or empty token is refused; any other is accepted, the uid read from it. */
    public void authWithCustomToken(String token, final AuthResultHandler handler) {
        if (token == null || token.trim().isEmpty()) {
            final FirebaseError error = new FirebaseError(FirebaseError.INVALID_TOKEN, "Invalid token in path");
            if (handler != null) Repo.post(new Runnable() {
                @Override
                public void run() {
                    handler.onAuthenticationError(error);
                }
            });
            return;
        }
        final AuthData auth = new AuthData(token, Repo.uidFromToken(token));
        repo.setAuth(auth);
        if (handler != null) Repo.post(new Runnable() {
            @Override
            public void run() {
                handler.onAuthenticated(auth);
            }
        });
    }

    /** Signs out; the queued onDisconnect writes of this root run, as when the connection goes. */
    public void unauth() {
        repo.setAuth(null);
        repo.runOnDisconnect();
    }
}
