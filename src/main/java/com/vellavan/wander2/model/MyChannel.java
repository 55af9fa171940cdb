/*
 * Holds one flattened channel entry that can be filled from either a Channel or a SubChannel
 * through the two copy overloads. Both overloads keep the source's type as text, and getTypeInt
 * later turns that text back into one of the TYPE_ constants by a case-insensitive match. toString
 * renders the whole object, including the nested Photo, as JSON through Gson.
 */
package com.vellavan.wander2.model;

import com.google.gson.Gson;

public class MyChannel {
    int channel_id, subchannel_id, count, owner_id;
    String channel_name, name, type, city_code;
    boolean activity;
    Photo photo;

    public static final int TYPE_INVITE = 0;
    public static final int TYPE_EVENT = 1;
    public static final int TYPE_CITY = 2;
    public static final int TYPE_INTEREST = 3;
    public static final int TYPE_SUBCHANNEL = 4;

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

    public boolean isActivity() {
        return activity;
    }

    public void setActivity(boolean activity) {
        this.activity = activity;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public int getOwner_id() {
        return owner_id;
    }

    public void setOwner_id(int owner_id) {
        this.owner_id = owner_id;
    }

    public int getSubchannel_id() {
        return subchannel_id;
    }

    public void setSubchannel_id(int subchannel_id) {
        this.subchannel_id = subchannel_id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Null and "interest" give TYPE_INTEREST, and "place" gives TYPE_CITY. Any other text, such as
     * SubChannel's "Sub", "Invite" or an empty string, falls through to TYPE_SUBCHANNEL, so
     * TYPE_INVITE is never returned here.
     */
    public int getTypeInt() {
        if(type == null || type.equalsIgnoreCase("interest"))
            return TYPE_INTEREST;
        else if(type.equalsIgnoreCase("place"))
            return TYPE_CITY;
        else if(type.equalsIgnoreCase("event"))
            return TYPE_EVENT;
        else
            return TYPE_SUBCHANNEL;
    }

    /**
     * Null is turned into "", so callers can compare or concatenate the code without a null check.
     */
    public String getCity_code() {
        if(city_code != null)
            return city_code;
        else
            return "";
    }

    public void setCity_code(String city_code) {
        this.city_code = city_code;
    }

    public void copy(Channel channel) {
        // This is cleared to 0 because a Channel carries no subchannel id, and otherwise an id
        // from an earlier copy would stay behind.
        subchannel_id = 0;
        channel_id = channel.getChannel_id();
        // Both channel_name and name take the channel's own name.
        channel_name = channel.getName();
        // Each copy overload resets activity to false, whatever the source holds.
        activity = false;
        name = channel.getName();
        photo = channel.getPhoto();
        count = channel.getCount();
        city_code = channel.getCode();
        type = channel.getChannelTypeString();
    }

    /**
     * Unlike the Channel overload, this one never assigns photo, so any photo already on this
     * object is kept.
     */
    public void copy(SubChannel subchannel) {
        subchannel_id = subchannel.getId();
        channel_id = subchannel.getChannel_id();
        channel_name = subchannel.getChannel_name();
        activity = false;
        name = subchannel.getName();
        count = subchannel.getCount();
        city_code = subchannel.getCityCode();
        type = subchannel.getChannelTypeString();
    }

    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
