/*
 * Represents one chat message stored under short keys: ms for the text, sid for the sender, ts for
 * the timestamp and tp for the type. Jackson reads it with unknown keys ignored, and getJSONString
 * writes it out with Gson. getType maps the tp string onto the TYPE_ integer constants. room is
 * set through setRoom and read by getRoom and tostring.
 */
package com.vellavan.wander2.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.gson.Gson;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FirebaseMessage
{
	private String ms;		// string : Message Content
	private int sid;			// number : Sender ID
	private long ts;			// Timestamp
	private String tp;		// string: Message Type : possible values text, tapchat, att (attachment) 
	private String mime;    // mime type

	private String preview;			// preview image if attachment;
	private String url;				// url of the data if available
	
	

	/**
	 * Gson in getJSONString also writes room and tp_int, because both are non-transient fields.
	 */
	@JsonIgnoreProperties
	private String room;
	@JsonIgnoreProperties
	private int tp_int;
	
	
	public final static String TYPE_TEXT_STRING = "text";
	public final static String TYPE_TOPIC_STRING = "tapchat";
	public final static String TYPE_ATTACHMENT = "att";

	public final static int TYPE_TEXT = 1;
	public final static int TYPE_TOPIC = 2;
	public final static int TYPE_IMAGE = 3;
	
	public FirebaseMessage()
	{
	}
	
	public String getMs()
	{
		return ms;
	}
	public void setMs(String ms)
	{
		this.ms = ms;
	}
	public int getSid()
	{
		return sid;
	}
	public void setSid(int sid)
	{
		this.sid = sid;
	}
	public long getTs()
	{
		return ts;
	}
	public void setTs(long ts)
	{
		this.ts = ts;
	}
	public String getTp()
	{
		return tp;
	}
	public void setTp(String tp)
	{
		this.tp = tp;
	}

	public void setRoom(String room)
	{
		this.room = room;
	}
	
	
	/**
	 * Never returns null: a missing message body becomes an empty string.
	 */
	public String getMessage() { return (ms != null) ? ms : ""; }
	public int getUserId()	{ return sid; }
	/**
	 * Returns TYPE_TEXT (1) for a null or unrecognized tp, TYPE_TOPIC (2) for tapchat, and
	 * TYPE_IMAGE (3) for att whatever mime holds. Each call also stores the result in tp_int.
	 */
	public int getType()
	{
		tp_int = TYPE_TEXT;
		if (tp != null)
		{
			if (tp.equals(FirebaseMessage.TYPE_TEXT_STRING))		tp_int = TYPE_TEXT;
			else if (tp.equals(FirebaseMessage.TYPE_TOPIC_STRING))	tp_int = TYPE_TOPIC;
			else if (tp.equals(FirebaseMessage.TYPE_ATTACHMENT))	
			{
				tp_int = TYPE_IMAGE;
				if (mime != null && mime.contains("image/"))
					tp_int = TYPE_IMAGE;
			}
		}
		
		return tp_int;
	}
	
	public String getTypeString()
	{
		return tp;
	}
	
	public String getRoom() { return room; }

	/**
	 * The name is lowercase, so this does not override Object.toString. For example, room r,
	 * sender 42, type text, timestamp 1500 and text hi give r:42:text:(1500)hi.
	 */
	public String tostring()
	{
		return room + ":" + String.valueOf(sid) + ":" + tp + ":(" + String.valueOf(ts) + ")" + ms;
	}

	public String getMime()
	{
		return mime;
	}

	public void setMime(String mime)
	{
		this.mime = mime;
	}

	public String getPreview()
	{
		return preview;
	}

	public void setPreview(String preview)
	{
		this.preview = preview;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}
	
	/**
	 * Creates a new Gson on every call and serializes each non-transient field under its Java
	 * name.
	 */
	public String getJSONString()
	{
		Gson gson = new Gson();
		String reply;
		reply = gson.toJson(this);
		return reply;
	}

}
