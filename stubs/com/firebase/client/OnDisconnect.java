// Stand-in for the legacy Firebase client (com.firebase.client): no Firebase server can be had here.
package com.firebase.client;

import java.util.List;

/**
 * Writes kept until the connection goes: Firebase.goOffline(), unauth() or the
 * Firebase.simulateDisconnect() test hook. Each runs once and is then gone.
 */
public class OnDisconnect {
    private final Repo repo;
    private final List<String> path;

    OnDisconnect(Repo repo, List<String> path) {
        this.repo = repo;
        this.path = path;
    }

    public void setValue(Object value) {
        // Server values (ServerValue.TIMESTAMP) stay placeholders until the write runs.
        repo.queueOnDisconnect(path, Repo.toNode(value, null));
    }

    public void removeValue() {
        repo.queueOnDisconnect(path, null);
    }
}
