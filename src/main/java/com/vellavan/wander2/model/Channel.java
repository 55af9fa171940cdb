package com.vellavan.wander2.model;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * A top-level channel, read and written with Gson, so the JSON keys are the field names.
 * channel_type is 0 invite, 1 event, 2 place, 3 interest, 4 sub; code is the city code and place
 * the city name.
 */
public class Channel {
    int channel_id, channel_type, count;
    String name, place, code, desc, inviter_name, inviter_photo;
    Photo photo;
    fbUser owner;
    ArrayList<fbUser> users;

    public int getChannel_id() {
        return channel_id;
    }

    public void setChannel_id(int channel_id) {
        this.channel_id = channel_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getChannel_type() {
        return channel_type;
    }

    public void setChannel_type(int channel_type) {
        this.channel_type = channel_type;
    }

    /**
     * Same names as SubChannel.getChannelTypeString; anything else gives "".
     */
    public String getChannelTypeString() {
        String ch_type = "";
        if(channel_type == 0)
            ch_type = "Invite";
        else if(channel_type == 1)
            ch_type = "Event";
        else if(channel_type == 2)
            ch_type = "Place";
        else if(channel_type == 3)
            ch_type = "Interest";
        else if(channel_type == 4)
            ch_type = "Sub";
        return ch_type;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public Photo getPhoto() {
        return photo;
    }

    public void setPhoto(Photo photo) {
        this.photo = photo;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getInviter_name() {
        return inviter_name;
    }

    public String getInviter_photo() {
        return inviter_photo;
    }

    public fbUser getOwner() {
        return owner;
    }

    public void setOwner(fbUser owner) {
        this.owner = owner;
    }

    public ArrayList<fbUser> getUsers() {
        return users;
    }

    public void setUsers(ArrayList<fbUser> users) {
        this.users = users;
    }

    /**
     * Gson JSON of every field; TableChannel stores it and reads it back.
     */
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
