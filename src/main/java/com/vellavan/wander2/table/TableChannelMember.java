/*
 * Stores channel members in a local SQLite database, one row per member for each channel,
 * subchannel and city. The searchable columns sit beside a data column that holds the member's
 * toString text, which Convert parses back with LoganSquare. Each writer first looks the row up
 * with the four-part getID and then chooses insert or update, so writing the same member again
 * refreshes its display fields instead of adding a row. Readers return raw cursors, which the
 * caller must close. The username queries return an _id column and an '@'-prefixed name.
 */
package com.vellavan.wander2.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bluelinelabs.logansquare.LoganSquare;
import com.vellavan.wander2.model.ChannelMember;
import com.vellavan.wander2.model.FirebaseMemberMessage;

import java.io.IOException;
import java.util.ArrayList;

public class TableChannelMember extends SQLiteOpenHelper {
	
	Context context;
	
	public static final String TABLE = "channelmember";
	
	public static final String ID = "id";
	public static final String FULLNAME = "fullname";
	public static final String PHOTO_URL = "photo_url";
	public static final String USERNAME = "username";
	public static final String CURRENT_BASE = "current_base";
	public static final String OWNER = "owner";
	public static final String CHANNEL_ID = "channel_id";
	public static final String SUBCHANNEL_ID = "subchannel_id";
	public static final String CITY = "city";
	


	public static final String DATA = "data";
	
	public static final int DATABASE_VERSION = 1;
	public static final String DATABASE_NAME = "channelmember.db";

    /**
     * The key leaves out city, so at most one row can exist per id, channel and subchannel even
     * when the city differs.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE `" + TABLE + "` ("
            		+ "`" + ID + "` INTEGER,"
            		+ "`" + FULLNAME + "` TEXT,"
            		+ "`" + PHOTO_URL + "` TEXT,"
            		+ "`" + USERNAME + "` TEXT,"
            		+ "`" + CURRENT_BASE + "` TEXT,"
            		+ "`" + OWNER + "` INTEGER,"
            		+ "`" + CHANNEL_ID + "` INTEGER," + " " + "`" + SUBCHANNEL_ID + "` INTEGER," + " " + "`" + CITY + "` TEXT," + "`" +  DATA + "` TEXT," 
            		+ "PRIMARY KEY (`"+ ID + "`,`" + CHANNEL_ID + "`,`" + SUBCHANNEL_ID + "`)"
            		+ ");";

    
    public static final int STATUS_NONE = 0;
    public static final int STATUS_JOIN = 1;
    
    public static final int TYPE_INVITE = 0;
    public static final int TYPE_EVENT = 1;
    public static final int TYPE_CITY = 2;
    public static final int TYPE_INTEREST= 3;
    public static final int TYPE_SUBCHANNEL= 4;
    
    public TableChannelMember(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SQL_CREATE_ENTRIES);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	

	/**
	 * With conflict-ignore, a row whose primary key already exists is left unchanged and the new
	 * values are dropped without an error; a null db opens the writable database.
	 */
	public void insert(SQLiteDatabase db, ContentValues values) {
		if (db == null) db = getWritableDatabase();
    	
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}
	
	/**
	 * Matches on all four parts, so city must equal the stored value exactly for any row to
	 * change.
	 */
	private void update(SQLiteDatabase db, int id, int channel_id, int subchannel_id, String city, ContentValues values) {
		if (db == null) db = getWritableDatabase();
		
		db.update(TABLE, values, ID + "= ? and " + CHANNEL_ID + "= ? and " + SUBCHANNEL_ID + " = ?  and "  + CITY + " = ? ", new String[]{String.valueOf(id), String.valueOf(channel_id), String.valueOf(subchannel_id), city});
	}
	
	/**
	 * The caller owns the returned cursor and must close it; the insert paths use only its row
	 * count to choose between insert and update.
	 */
	public Cursor getID(int id, int channel_id, int subchannel_id, String city) {
		SQLiteDatabase db = getReadableDatabase();
    	
    	Cursor c = db.rawQuery("select * from " + TABLE + " where " + ID + " = ? and " + CHANNEL_ID + " = ? and " + SUBCHANNEL_ID + " = ?  and "  + CITY + " = ?", new String[]{String.valueOf(id), String.valueOf(channel_id), String.valueOf(subchannel_id), city});
    	
    	return c;
		
	}
	
	/**
	 * Matches the member id across every channel, subchannel and city.
	 */
	public Cursor getID(int id) {
		SQLiteDatabase db = getReadableDatabase();
    	
    	Cursor c = db.rawQuery("select * from " + TABLE + " where " + ID + " = ? ", new String[]{String.valueOf(id)});
    	
    	return c;
		
	}
	
	/**
	 * Builds the member from the first row found for this id in any channel, filling only name,
	 * photo, username and current base; returns null when no row exists.
	 */
	public ChannelMember getUser(int id) {
		ChannelMember user = null;
		SQLiteDatabase db = getReadableDatabase();
    	
		Cursor c = db.rawQuery("select * from " + TABLE + " where " + ID + " = ? ", new String[]{String.valueOf(id)});
    	if (c != null) {
    		if (c.getCount() > 0) {
    			c.moveToFirst();
    			
    			user = new ChannelMember();
    			user.setId(id);
    			user.setFullname(c.getString(c.getColumnIndex(FULLNAME)));
    			user.setPhoto_url(c.getString(c.getColumnIndex(PHOTO_URL)));
    			user.setUsername(c.getString(c.getColumnIndex(USERNAME)));
    			user.setCurrent_base(c.getString(c.getColumnIndex(CURRENT_BASE)));
    		}
    		c.close();
    	}

    	return user;
		
	}
	
	/**
	 * Upsert for one member: zero rows for the four-part match means insert, otherwise the display
	 * columns are updated.
	 */
	public void insert(ChannelMember member, int channel_id, int subchannel, String city) {
		SQLiteDatabase db = getWritableDatabase();
		Cursor c = getID(member.getId(), channel_id, subchannel, city);
		if (c.getCount() == 0) {
			insert(db, member, channel_id, subchannel, city);
		} else {
			update(db, member, channel_id, subchannel, city);
		}
		c.close();
	}
	
	/**
	 * Same upsert, keyed by the message's user id; the message is copied into a ChannelMember
	 * before it is written.
	 */
	public void insert(FirebaseMemberMessage member, int channel_id, int subchannel_id,  String city) {
		SQLiteDatabase db = getWritableDatabase();
		Cursor c = getID(member.getUser_id(), channel_id, subchannel_id, city);
		if (c.getCount() == 0) {
			insert(db, member, channel_id, subchannel_id, city);
		} else {
			update(db, member, channel_id, subchannel_id, city);
		}
		c.close();
	}
	
	public void update(ChannelMember member, int channel_id, int subchannel, String city) {
		SQLiteDatabase db = getWritableDatabase();
		update(db, member, channel_id, subchannel, city);
	}

	/**
	 * Writes every searchable column, plus the member's toString text into data, which Convert
	 * later parses with LoganSquare.
	 */
	public void insert(SQLiteDatabase db, ChannelMember m, int channel_id, int subchannel_id, String city) {
		ContentValues v = new ContentValues();
		
		v.put(ID, m.getId());
		v.put(FULLNAME, m.getFullname());
		v.put(PHOTO_URL, m.getPhoto_url());
		v.put(USERNAME, m.getUsername());
		v.put(CURRENT_BASE, m.getCurrent_base());
		v.put(CHANNEL_ID, channel_id);
		v.put(SUBCHANNEL_ID, subchannel_id);
		v.put(CITY, city);
		v.put(DATA, m.toString());
		
		insert(db, v);
		
	}
	
	public void insert(SQLiteDatabase db, FirebaseMemberMessage m, int channel_id, int subchannel_id, String city) {
		ChannelMember member = new ChannelMember();
		member.copy(m);
		insert(db, member, channel_id, subchannel_id, city);
	}
	
	public void update(SQLiteDatabase db, FirebaseMemberMessage m, int channel_id, int subchannel_id, String city) {
		ChannelMember member = new ChannelMember();
		member.copy(m);
		update(db, member, channel_id, subchannel_id, city);
	}
	
	/**
	 * The key columns are not in the values, so only name, photo, username, base and data change
	 * on the matched row.
	 */
	public void update(SQLiteDatabase db, ChannelMember m, int channel_id, int subchannel_id, String city) {
		ContentValues v = new ContentValues();
		
		v.put(FULLNAME, m.getFullname());
		v.put(PHOTO_URL, m.getPhoto_url());
		v.put(USERNAME, m.getUsername());
		v.put(CURRENT_BASE, m.getCurrent_base());
		v.put(DATA, m.toString());
		
		update(db, m.getId(), channel_id, subchannel_id, city, v);
		
	}
	
	
	/**
	 * Runs the whole list in one transaction. getID opens the database through
	 * getReadableDatabase, which returns the same open writable object, so its lookups see rows
	 * written earlier in the loop. A member listed twice is therefore inserted once and then
	 * updated. A null or empty list does nothing.
	 */
	public void insert(ArrayList<ChannelMember> members, int channel_id, int subchannel_id, String city) {
		if (members != null && members.size() > 0) {
			SQLiteDatabase db = getWritableDatabase();
	    	
			db.beginTransaction();
			
			for (ChannelMember member : members) {
				Cursor c = getID(member.getId(), channel_id, subchannel_id, city);
				
				if (c.getCount() == 0) {
					insert(db, member, channel_id, subchannel_id, city);
				} else {		
					update(db, member, channel_id, subchannel_id, city);
				}
				c.close();
			}
	
			db.setTransactionSuccessful();
			db.endTransaction();
		}
    }
	
	/**
	 * Removes every member row for one channel, subchannel and city.
	 */
	public void deleteAll(int channel_id, int subchannel_id, String city) {
		SQLiteDatabase db = getReadableDatabase();

		db.execSQL("delete from " + TABLE + " where " + CHANNEL_ID + " = ? and " + SUBCHANNEL_ID + " = ?  and "  + CITY + " = ? ", new String[]{String.valueOf(channel_id), String.valueOf(subchannel_id), city});
		
	}
	
	/**
	 * Removes only this member's row for that channel, subchannel and city.
	 */
	public void deleteUser(int user_id, int channel_id, int subchannel_id, String city) {
		SQLiteDatabase db = getReadableDatabase();

		db.execSQL("delete from " + TABLE + " where " + ID + " = ? and " + CHANNEL_ID + " = ? and " + SUBCHANNEL_ID + " = ?  and "  + CITY + " = ?", new String[]{String.valueOf(user_id), String.valueOf(channel_id), String.valueOf(subchannel_id), city});
		
	}
	
	
    /**
     * Returns full rows for one channel, subchannel and city; pass each row to Convert to rebuild
     * the member.
     */
    public Cursor getAll(int channel_id, int subchannel_id, String city) {
    	SQLiteDatabase db = getReadableDatabase();
    	
    	Cursor c = db.rawQuery("select * from " + TABLE + " where " + CHANNEL_ID + " = ? and " + SUBCHANNEL_ID + " = ?  and "  + CITY + " = ?", new String[]{String.valueOf(channel_id), String.valueOf(subchannel_id), city});
    	
    	return c;
    }
    
    public Cursor getUsernameMansion(int channel_id, int subchannel_id, String city, String startwith) {
    	SQLiteDatabase db = getReadableDatabase();
    	
    	Cursor c = db.rawQuery("select " + ID + " as _id ,'@' || " + USERNAME +" as us from " + TABLE + " where " + CHANNEL_ID + " = ? and " + SUBCHANNEL_ID + " = ? and " + USERNAME + " like ?  and "  + CITY + " = ? order by " + USERNAME, new String[]{String.valueOf(channel_id), String.valueOf(subchannel_id), startwith + "%", city});
    	
    	return c;
    }
    
    /**
     * Exact, case-sensitive username match in the same _id/us shape, so a count above zero shows
     * the name exists in this channel.
     */
    public Cursor getUsernameOnChannel(int channel_id, int subchannel_id, String city, String username) {
    	SQLiteDatabase db = getReadableDatabase();
    	
    	Cursor c = db.rawQuery("select " + ID + " as _id ,'@' || " + USERNAME +" as us from " + TABLE + " where " + CHANNEL_ID + " = ? and " + SUBCHANNEL_ID + " = ? and " + USERNAME + " = ?  and "  + CITY + " = ? order by " + USERNAME, new String[]{String.valueOf(channel_id), String.valueOf(subchannel_id), username, city});
    	
    	return c;
    }

    /**
     * Same exact match, but returns full rows so that Convert can rebuild the member.
     */
    public Cursor getUsernameOnChannelComplete(int channel_id, int subchannel_id, String city, String username) {
    	SQLiteDatabase db = getReadableDatabase();
    	
    	Cursor c = db.rawQuery("select * from " + TABLE + " where " + CHANNEL_ID + " = ? and " + SUBCHANNEL_ID + " = ? and " + USERNAME + " = ?  and "  + CITY + " = ? order by " + USERNAME, new String[]{String.valueOf(channel_id), String.valueOf(subchannel_id), username, city});
    	
    	return c;
    }

    
    /**
     * Lists every member of the channel in the _id/us shape, with no prefix filter.
     */
    public Cursor getUsernameMansion(int channel_id, int subchannel_id, String city) {
    	SQLiteDatabase db = getReadableDatabase();
    	
    	Cursor c = db.rawQuery("select " + ID + " as _id ,'@' || " + USERNAME +" as us from " + TABLE + " where " + CHANNEL_ID + " = ? and " + SUBCHANNEL_ID + " = ? and "  + CITY + " = ? order by " + USERNAME, new String[]{String.valueOf(channel_id), String.valueOf(subchannel_id), city});
    	
    	return c;
    }

    
    /**
     * Matches the username exactly across all channels, so one person can appear once per channel,
     * subchannel and city they have a row for.
     */
    public Cursor getUsername(String username) {
    	SQLiteDatabase db = getReadableDatabase();
    	
    	Cursor c = db.rawQuery("select * from " + TABLE + " where " + USERNAME + " = ? ", new String[]{username});
    	
    	return c;
    }
    
    /**
     * Reads only the current row, so the caller must move the cursor onto a row first; returns
     * null past the end or when the data text fails to parse.
     */
    public static ChannelMember Convert(Cursor c) {
    	ChannelMember member = null;

		if (c != null && !c.isAfterLast()) {
			int columnIndex = c.getColumnIndex(DATA);

			String json = c.getString(columnIndex);
			
			try {
				member = LoganSquare.parse(json, ChannelMember.class);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
		return member;
    }
    
    
}
