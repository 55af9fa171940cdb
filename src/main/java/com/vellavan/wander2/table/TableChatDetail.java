/*
 * Keeps chat messages per room in a local SQLite table, where each row gets its own generated id.
 * Every insert path first calls check and writes the message only when no near-identical copy is
 * stored, so the same message arriving twice close together is kept once. Type 3 messages are
 * stored through getJSONString and all other types as plain message text, and check compares that
 * same text. Rooms are read back in ascending timestamp order.
 */
package com.vellavan.wander2.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.vellavan.wander2.data.StoreData;
import com.vellavan.wander2.model.FirebaseMessage;
import com.vellavan.wander2.model.fbUser;

import java.util.List;

public class TableChatDetail extends SQLiteOpenHelper {
	
	Context context;
	
	public static final String TABLE = "chat";
	
	public static final String ID = "_id";
	public static final String ROOM = "room";
	public static final String USER_ID = "user_id";
	public static final String TS = "ts";	
	public static final String TYPE = "type1";
	public static final String MSG = "msg";
	
	
	public static final int DATABASE_VERSION = 1;
	public static final String DATABASE_NAME = "chat.db";

    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE `" + TABLE + "` ("
            		+ "`" + ID + "` INTEGER PRIMARY KEY,"
            		+ "`" + ROOM + "` TEXT,"
            		+ "`" + USER_ID + "` INTEGER,"
            		+ "`" + TS + "` INTEGER, "
            		+ "`" + TYPE + "` INTEGER,"
            		+ "`" +  MSG + "` TEXT"
            		+ ");";
	
	int user_id;

    /**
     * user_id keeps its default of 0 when StoreData has no current user.
     */
    public TableChatDetail(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        
        fbUser me = StoreData.getMe(context);
        if (me != null) {
        	user_id = me.getId();
        }
    }

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SQL_CREATE_ENTRIES);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	
	
	/**
	 * No _id is supplied, so SQLite assigns the next rowid to the integer primary key.
	 */
	public void insert(ContentValues values) {
    	SQLiteDatabase db = getWritableDatabase();
    	
    	db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    	
	}
	
    public void insert(FirebaseMessage msg) {
    	SQLiteDatabase db = getWritableDatabase();
    	
    	// The duplicate check gets the same text that will be stored, so a type 3 message is
    	// compared by its JSON string.
    	if (check(db, msg.getRoom(), msg.getUserId(), msg.getTs(), msg.getType(), msg.getType() == 3 ? msg.getJSONString() : msg.getMessage())) {
    		ContentValues v = new ContentValues();
    		
    		v.put(ROOM, msg.getRoom());
    		
    		if (msg.getType() == 3) {
    			v.put(MSG, msg.getJSONString());
    		} else {
    			v.put(MSG, msg.getMessage());
    		}
    		v.put(TS, msg.getTs());
    		v.put(USER_ID, msg.getUserId());
    		v.put(TYPE, msg.getType());
    		
    		insert(v);
    	}
    	
	}
    
    /**
     * All writes run in one transaction. insert(ContentValues) opens the database again but gets
     * the same object, so its writes join the transaction. Because of that, check sees messages
     * added earlier in the list and drops repeats within the batch too.
     */
    public void insert(List<FirebaseMessage> msgs) {
    	SQLiteDatabase db = getWritableDatabase();
    	
		if (msgs != null && msgs.size() > 0) {
	    	db.beginTransaction();
			for (FirebaseMessage msg : msgs) {			
				String m;
	    		if (msg.getType() == 3) {
	    			m = msg.getJSONString();
	    		} else {
	    			m = msg.getMessage();
	    		}
				if (check(db, msg.getRoom(), msg.getUserId(), msg.getTs(), msg.getType(), m)) {
					ContentValues v = new ContentValues();
					
					v.put(ROOM, msg.getRoom());
					v.put(MSG, m);
					v.put(TS, msg.getTs());
					v.put(USER_ID, msg.getUserId());
					v.put(TYPE, msg.getType());
					
					insert(v);
				}
			}
			
			
			db.setTransactionSuccessful();
			db.endTransaction();

		}

	}
    
    public void delete(String room) {
		SQLiteDatabase db = getReadableDatabase();
		
		db.execSQL("delete from " + TABLE + " where " + ROOM + " = ? ", new String[]{room});
		
	}
    
	public void deleteAll() {
		SQLiteDatabase db = getReadableDatabase();

		db.execSQL("delete from " + TABLE + " ");
		
	}
	
    /**
     * Returns the room's rows with ts ascending; the caller must close the cursor.
     */
    public Cursor getAll(String room) {
    	SQLiteDatabase db = getReadableDatabase();
    	
    	Cursor c = db.rawQuery("select * from " + TABLE + " where " + ROOM + " = ? order by `" + TS + "` ", new String[]{room});
    	
    	return c;
    }

    // true when no matching message from the same user exists within 500 ms
	private boolean check(SQLiteDatabase db, String room, int user_id, long timestamp, int type, String msg) {
		boolean ret;
		if (db == null) db = getReadableDatabase();
		
    	// Example: a stored ts of 1000 blocks an incoming 1400 (difference 400) but not 1600
    	// (difference 600); room, user, type and text must all match as well.
    	Cursor c = db.rawQuery("select * from " + TABLE + " where " + ROOM + " = ? and " + USER_ID + "= ? and abs(" + TS + "-?)<=500 and " + TYPE + "=? and " + MSG + "=?", 
    			new String[]{room, String.valueOf(user_id), String.valueOf(timestamp), String.valueOf(type), msg});
    	ret = c.getCount() == 0;
    	c.close();
    	
		
		return ret;
	}
	
}
