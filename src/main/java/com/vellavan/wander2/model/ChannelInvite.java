/*
 * Holds one channel invitation read from JSON through LoganSquare: channel and subchannel ids,
 * names, type text, count, place, photos, inviter details and city code. getChannelTypeInt
 * converts the channel_type text into one of the TYPE_ constants. isSubChannel tests whether
 * subchannel_id is nonzero, and toString renders the object back to JSON.
 */
package com.vellavan.wander2.model;

import com.bluelinelabs.logansquare.LoganSquare;
import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.io.IOException;

@JsonObject
public class ChannelInvite
{
	@JsonField
	int channel_id;

	@JsonField
	String channel_name;
	
	@JsonField
	String name;

	@JsonField
	String channel_type;

	@JsonField
	int count;

	@JsonField
	String place;

	@JsonField
	Photo photo;

	@JsonField
	Photo inviter_photo;
	
	@JsonField
	String inviter_name;
	
	@JsonField
	int inviter_id;
	
	@JsonField
	String id;
	
	@JsonField
	int subchannel_id;

	@JsonField
	String city_code;

	
	/**
	 * These are the numeric channel kinds returned by getChannelTypeInt. TYPE_CITY corresponds to
	 * the text Place, and TYPE_SUBCHANNEL to Sub.
	 */
	public final static int TYPE_INVITE = 0;
	public final static int TYPE_EVENT = 1;
	public final static int TYPE_CITY = 2;
	public final static int TYPE_INTEREST = 3;
	public final static int TYPE_SUBCHANNEL = 4;
	
	
	public String getInviter_name()
	{
		return inviter_name;
	}
	public void setInviter_name(String inviter_name)
	{
		this.inviter_name = inviter_name;
	}
	public Photo getInviter_photo()
	{
		return inviter_photo;
	}
	public void setInviter_photo(Photo inviter_photo)
	{
		this.inviter_photo = inviter_photo;
	}
	public int getChannel_id()
	{
		return channel_id;
	}
	public void setChannel_id(int channel_id)
	{
		this.channel_id = channel_id;
	}
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public String getChannel_type()
	{
		return channel_type;
	}

	/**
	 * Compares channel_type without regard to case, so EVENT and event both give TYPE_EVENT (1).
	 * Unmatched text falls through to 0, which equals TYPE_INVITE. channel_type must be non-null
	 * when this is called.
	 */
	public int getChannelTypeInt()
	{
		int ch_type = 0;
		if (channel_type.equalsIgnoreCase("Invite"))	ch_type = TYPE_INVITE;
		if (channel_type.equalsIgnoreCase("Event"))		ch_type = TYPE_EVENT;
		if (channel_type.equalsIgnoreCase("Place"))		ch_type = TYPE_CITY;
		if (channel_type.equalsIgnoreCase("Interest"))	ch_type = TYPE_INTEREST;
		if (channel_type.equalsIgnoreCase("Sub"))		ch_type = TYPE_SUBCHANNEL;
	
		return ch_type;
	}
	
	/**
	 * A subchannel_id of 0 marks a top-level channel. It is also the value left when the JSON had
	 * no subchannel_id key.
	 */
	public boolean isSubChannel()
	{
		return (subchannel_id != 0);
	}	

	
	public void setChannel_type(String channel_type)
	{
		this.channel_type = channel_type;
	}
	public int getCount()
	{
		return count;
	}
	public void setCount(int count)
	{
		this.count = count;
	}
	public String getPlace()
	{
		return place;
	}
	public void setPlace(String place)
	{
		this.place = place;
	}
	public Photo getPhoto()
	{
		return photo;
	}
	public void setPhoto(Photo photo)
	{
		this.photo = photo;
	}
	public int getInviter_id()
	{
		return inviter_id;
	}
	public void setInviter_id(int inviter_id)
	{
		this.inviter_id = inviter_id;
	}
	public String getId()
	{
		return id;
	}
	public void setId(String id)
	{
		this.id = id;
	}
	public int getSubchannel_id()
	{
		return subchannel_id;
	}
	public void setSubchannel_id(int subchannel_id)
	{
		this.subchannel_id = subchannel_id;
	}
	
	
	public String getChannel_name()
	{
		return channel_name;
	}
	public void setChannel_name(String channel_name)
	{
		this.channel_name = channel_name;
	}
	

	public String getCity_code()
	{
		return city_code;
	}
	public void setCity_code(String city_code)
	{
		this.city_code = city_code;
	}
	
	
	
	/**
	 * Serializes this object with LoganSquare. On an IOException the stack trace is printed and an
	 * empty string is returned.
	 */
	public String toString()
	{
		String result = "";
		try {
			result = LoganSquare.serialize(this);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
}
