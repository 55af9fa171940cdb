package com.vellavan.wander2.model;

import com.bluelinelabs.logansquare.LoganSquare;
import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.io.IOException;

/**
 * A member of a channel or sub-channel. photo_url is a host/path without scheme and current_base
 * the place name.
 */
@JsonObject
public class ChannelMember {
    @JsonField int id;
    @JsonField String fullname;
    @JsonField String photo_url;
    @JsonField String username;
    @JsonField String current_base;

    /**
     * Takes id, photo and username from a member entry of the channel's live feed.
     */
    public void copy(FirebaseMemberMessage m) {
        id = m.getUser_id();
        photo_url = m.getPhoto_url();
        username = m.getUsername();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFullname() {
        return fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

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

    public String getCurrent_base() {
        return current_base;
    }

    public void setCurrent_base(String current_base) {
        this.current_base = current_base;
    }

    /**
     * JSON form; "" if serialization fails.
     */
    @Override
    public String toString() {
        String result = "";
        try {
            result = LoganSquare.serialize(this);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
}
