// Stand-in for the legacy Firebase client (com.firebase.client): no Firebase server can be had here.
package com.firebase.client;

/** Accepted and ignored: the stand-in keeps its tree in memory only, with no disk persistence. */
public class Config {
    public void setPersistenceEnabled(boolean enabled) {
    }
}
