// Stand-in for the legacy Firebase client (com.firebase.client): no Firebase server can be had here.
package com.firebase.client;

/** What a custom-token sign-in gives back: the token and the uid read from it. */
public class AuthData {
    private final String token;
    private final String uid;

    AuthData(String token, String uid) {
        this.token = token;
        this.uid = uid;
    }

    public String getToken() {
        return token;
    }

    public String getUid() {
        return uid;
    }

    @Override
    public String toString() {
        return "AuthData{uid=" + uid + ", provider=custom}";
    }
}
