/*
 * Groups a user's status record, read by Jackson with unknown keys ignored: notification switches,
 * a second notification block, settings and an online flag. Any nested object stays null when its
 * key is absent, so callers should check before reading into it.
 */
package com.vellavan.wander2.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FirebaseUserStatus
{
	/**
	 * These switches come from the notifications key.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	private FirebaseUserNotification notifications;
	
	private boolean online;
	private FirebaseSettings settings;
	private FirebaseUserNotification2 notifications2;
	



	public FirebaseUserNotification getNotifications()
	{
		return notifications;
	}

	public void setNotifications(FirebaseUserNotification notifications)
	{
		this.notifications = notifications;
	}

	public boolean isOnline()
	{
		return online;
	}

	public void setOnline(boolean online)
	{
		this.online = online;
	}

	public FirebaseSettings getSettings()
	{
		return settings;
	}

	public void setSettings(FirebaseSettings settings)
	{
		this.settings = settings;
	}

	public FirebaseUserNotification2 getNotifications2()
	{
		return notifications2;
	}

	/**
	 * Jackson binds this to the notifications2 key at this level, which is separate from the
	 * notification2 key inside FirebaseUserNotification.
	 */
	public void setNotifications2(FirebaseUserNotification2 notification2)
	{
		this.notifications2 = notification2;
	}
}
