/*
 * Stores a user's mute choice for one channel, keyed by channel_id, subchannel_id and cityCode,
 * and serializes to JSON through LoganSquare. Each of the three copy overloads fills the key from
 * a Channel, SubChannel or MyChannel and leaves isMute unchanged.
 */
package com.vellavan.wander2.model;

import com.bluelinelabs.logansquare.LoganSquare;
import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.io.IOException;

@JsonObject
public class ChannelOption
{
	@JsonField
	int channel_id;

	@JsonField
	int subchannel_id;
	
	@JsonField
	String cityCode;

	
	@JsonField
	boolean isMute = false;

	
	
	/**
	 * A plain Channel has no subchannel, so subchannel_id is reset to 0. Otherwise a stale id from
	 * an earlier copy would remain.
	 */
	public void copy(Channel ch)
	{
		this.channel_id	= ch.getChannel_id();
		this.subchannel_id = 0;
		this.cityCode = ch.getCode();
	}
	
	public void copy(SubChannel ch)
	{
		this.channel_id	= ch.getChannel_id();
		this.subchannel_id = ch.getId();
		this.cityCode = ch.getCityCode();
	}
	
	public void copy(MyChannel ch)
	{
		this.channel_id	= ch.getChannel_id();
		this.subchannel_id = ch.getSubchannel_id();
		this.cityCode = ch.getCity_code();
	}
	
	
	public int getChannel_id()
	{
		return channel_id;
	}
	public void setChannel_id(int channel_id)
	{
		this.channel_id = channel_id;
	}
	public int getSubchannel_id()
	{
		return subchannel_id;
	}
	public void setSubchannel_id(int subchannel_id)
	{
		this.subchannel_id = subchannel_id;
	}
	
	
	public boolean isMute()
	{
		return isMute;
	}
	public void setMute(boolean isMute)
	{
		this.isMute = isMute;
	}

	
	/**
	 * Returns the LoganSquare JSON form, or an empty string if serialization throws an
	 * IOException.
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
	public String getCityCode()
	{
		return cityCode;
	}
	public void setCityCode(String cityCode)
	{
		this.cityCode = cityCode;
	}
	
}
