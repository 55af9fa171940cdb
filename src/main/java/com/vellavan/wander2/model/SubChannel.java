/*
 * Models a subchannel with its parent channel's id, name, type and city code, plus inviter, owner,
 * photo and member list, all serialized through Gson. setChannel copies the parent fields from a
 * Channel. getChannelTypeString turns the numeric type into the text that MyChannel.copy stores
 * and MyChannel.getTypeInt reads back.
 */
package com.vellavan.wander2.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class SubChannel {
    String name, inviter_name, inviter_photo, channel_name, cityCode;
    Photo photo;
    fbUser owner;
    int id, channel_id, count;
    /**
     * Gson reads and writes this field under the JSON key "w" rather than under its field name.
     */
    @SerializedName("w")
    int channel_type;
    boolean joined;
    ArrayList<fbUser> users;

    public int getChannel_id() {
        return channel_id;
    }

    public void setChannel_id(int channel_id) {
        this.channel_id = channel_id;
    }

    public String getChannel_name() {
        return channel_name;
    }

    public void setChannel_name(String channel_name) {
        this.channel_name = channel_name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isJoined() {
        return joined;
    }

    public void setJoined(boolean joined) {
        this.joined = joined;
    }

    public ArrayList<fbUser> getUsers() {
        return users;
    }

    public void setUsers(ArrayList<fbUser> users) {
        this.users = users;
    }

    public int getChannel_type() {
        return channel_type;
    }

    /**
     * Values 0 to 4 map to "Invite", "Event", "Place", "Interest" and "Sub", in the same order as
     * MyChannel's TYPE_ constants, and any other value gives "". For example, 2 gives "Place",
     * which MyChannel.getTypeInt maps to TYPE_CITY, which is 2.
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

    public void setChannel_type(int channel_type) {
        this.channel_type = channel_type;
    }

    /**
     * Only the parent fields are overwritten; this subchannel's own id, name, photo and members
     * stay unchanged.
     */
    public void setChannel(Channel channel) {
        this.channel_type = channel.getChannel_type();
        this.channel_id = channel.getChannel_id();
        this.channel_name = channel.getName();
        // cityCode is cleared first, so a code left from an earlier parent does not remain when
        // the new channel's code is null or empty.
        this.cityCode = "";
        if(channel.getCode() != null && !channel.getCode().isEmpty())
            this.cityCode = channel.getCode();
    }

    public String getInviter_name() {
        return inviter_name;
    }

    public void setInviter_name(String inviter_name) {
        this.inviter_name = inviter_name;
    }

    public String getInviter_photo() {
        return inviter_photo;
    }

    public void setInviter_photo(String inviter_photo) {
        this.inviter_photo = inviter_photo;
    }

    public Photo getPhoto() {
        return photo;
    }

    public void setPhoto(Photo photo) {
        this.photo = photo;
    }

    public fbUser getOwner() {
        return owner;
    }

    public void setOwner(fbUser owner) {
        this.owner = owner;
    }

    /**
     * Null is returned as "", which MyChannel.copy then stores as its city code.
     */
    public String getCityCode() {
        if(cityCode != null)
            return cityCode;
        else
            return "";
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
