package com.vellavan.wander2.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A member entry of a channel's live feed ("ud/<user id>"). user_id is not in the node; it is set
 * locally from the path.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FirebaseMemberMessage {
    private String photo_url;
    private String username;
    private long ts;
    private int user_id;

    public String getPhoto_url() {
        return photo_url;
    }

    public void setPhoto_url(String photo_url) {
        this.photo_url = photo_url;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public long getTs() {
        return ts;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }
}
