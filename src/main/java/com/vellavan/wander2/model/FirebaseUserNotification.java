/*
 * Carries a user's notification switches and online flag as read by Jackson, with unknown keys
 * ignored. The -mutable values come from a nested FirebaseUserNotification2.
 */
package com.vellavan.wander2.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FirebaseUserNotification
{
	private boolean invites;
	private boolean overallChats;
	/**
	 * Mentions and channels default to on when the source omits them, while invites, chats and
	 * online default to false. Jackson leaves any field without a key at its initial value.
	 */
	private boolean overallMentions = true;
	private boolean overallChannels= true;
	
	
	private boolean online ;
	
	/**
	 * Stays null when the source has no notification2 key.
	 */
	private FirebaseUserNotification2 notification2;
	
	public boolean isInvites()
	{
		return invites;
	}
	public void setInvites(boolean invites)
	{
		this.invites = invites;
	}
	public boolean isOverallChannels()
	{
		return overallChannels;
	}
	public void setOverallChannels(boolean overallChannels)
	{
		this.overallChannels = overallChannels;
	}
	public boolean isOverallChats()
	{
		return overallChats;
	}
	public void setOverallChats(boolean overallChats)
	{
		this.overallChats = overallChats;
	}
	public boolean isOverallMentions()
	{
		return overallMentions;
	}
	public void setOverallMentions(boolean overallMentions)
	{
		this.overallMentions = overallMentions;
	}
	public boolean isOnline()
	{
		return online;
	}
	public void setOnline(boolean online)
	{
		this.online = online;
	}
	public FirebaseUserNotification2 getNotification2() { return notification2; }
	public void setNotification2(FirebaseUserNotification2 notification2) { this.notification2 = notification2; }
}
