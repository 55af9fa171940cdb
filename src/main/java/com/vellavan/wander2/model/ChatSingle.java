package com.vellavan.wander2.model;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * A one-to-one chat as seen by the signed-in user; id is the other user's id.
 */
@JsonObject
public class ChatSingle {
    @JsonField int id;
    @JsonField String username;
    @JsonField String name;
    @JsonField Photo photo_url;
    @JsonField int block_status;
    @JsonField boolean removed;
    @JsonField long delete_ts;

    /**
     * Room key of two users, the smaller id first, so both users get the same key: "12-34".
     */
    public static String getRoom(int user1, int user2) {
        return Math.min(user1, user2) + "-" + Math.max(user1, user2);
    }

    /**
     * Room key between this chat's user and myId.
     */
    public String getRoom(int myId) {
        return getRoom(id, myId);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public String getName() {
        return name;
    }

    public Photo getPhoto_url() {
        return photo_url;
    }

    public int getBlock_status() {
        return block_status;
    }

    public boolean isRemoved() {
        return removed;
    }

    public long getDelete_ts() {
        return delete_ts;
    }
}
