/*
 * Keeps one row per chat room in the local SQLite file message.db. Each row holds a few searchable
 * columns next to the whole ChatSingle serialized by LoganSquare into DATA. insert looks the room
 * up first and either adds a fresh row with STATUS_NONE and update time 0, or rewrites the profile
 * columns through update. setTime later moves the update time, the last text and the status
 * forward. Rooms are hidden by setting STATUS_DELETE, which the listing queries filter out while
 * getRoomInternal still sees them. Room keys come from each ChatSingle combined with the signed-in
 * user's id, which the constructor reads once.
 */
package com.vellavan.wander2.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bluelinelabs.logansquare.LoganSquare;
import com.vellavan.wander2.data.StoreData;
import com.vellavan.wander2.model.ChatSingle;
import com.vellavan.wander2.model.fbUser;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class TableMessage extends SQLiteOpenHelper {
    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "message.db";

    public static final String TABLE = "message";
    public static final String ID = "_id";
    public static final String ROOM = "room";
    public static final String USERNAME = "username";
    public static final String FIRSTNAME = "firstname";
    public static final String PHOTO = "photo";
    public static final String BLOCK_STATUS = "block_status";
    public static final String REMOVE_STATUS = "remove_status";
    public static final String DELETE_TS = "delete_ts";
    public static final String DATA = "data";
    public static final String STATUS = "status";
    public static final String UPDATE = "update_time";
    public static final String TEXT = "text";
    /**
     * The chat kind is stored in column type1; code that writes or filters by kind must use this
     * constant and not the separate `type` column created in the schema.
     */
    public static final String TYPE = "type1"; //type of message, user or group

    /**
     * STATUS drives visibility: STATUS_DELETE rows are excluded by getAll, getAllNoBlock, getRoom
     * and getUsername, but getRoomInternal and setTime still match them.
     */
    public static final int STATUS_NONE = 0;
    // 1 new message or update
    public static final int STATUS_NEW = 1;
    // 2 flag to delete room
    public static final int STATUS_DELETE = 2;

    //chat type
    public static final int TYPE_SINGLE = 1;
    public static final int TYPE_GROUP = 2;

    Context context;
    /**
     * The signed-in user is read only here, so build this helper after that user is stored; with
     * no user, user_id stays 0 and every room key is computed with 0.
     */
    public TableMessage(Context contextParam){
        super(contextParam,DATABASE_NAME,null,DATABASE_VERSION);
        context = contextParam;
        fbUser me = StoreData.getMe(context);
        if (me != null){
            user_id_s = String.valueOf(me.getId());
            user_id = me.getId();
        }
    }

    /**
     * _id is an INTEGER PRIMARY KEY that SQLite assigns itself because no insert sets it; room
     * carries no unique constraint, so one row per room holds only because every insert path
     * checks getRoomInternal first.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE `" + TABLE + "` (" +
                    "`" + ID + "` INTEGER PRIMARY KEY," +
                    "`" + ROOM + "` TEXT," +
                    "`" + USERNAME + "` TEXT," +
                    "`" + FIRSTNAME + "` TEXT, " +
                    "`" + PHOTO + "` TEXT, " +
                    "`" + BLOCK_STATUS + "` INTEGER," +
                    "`" + REMOVE_STATUS + "` INTEGER," +
                    "`" + DELETE_TS + "` INTEGER, " +
                    "`type` INTEGER," +
                    "`" + DATA + "` TEXT, " +
                    "`" + STATUS + "` INTEGER, " +
                    "`" + UPDATE + "` INTEGER," +
                    "`" + TEXT + "` TEXT," +
                    "`" + TYPE + "` INTEGER" +
                    ");";

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    /**
     * Raising DATABASE_VERSION runs this empty method, so existing installs keep their old table
     * layout unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * CONFLICT_IGNORE makes a constraint violation drop the row silently instead of throwing, and
     * the caller is not told either way.
     */
    public void insert(ContentValues v){
        SQLiteDatabase db = getWritableDatabase();
        db.insertWithOnConflict(TABLE, null, v, SQLiteDatabase.CONFLICT_IGNORE);
    }

    int user_id;
    String user_id_s;
    /**
     * Upserts by room key. A new row gets update time 0 and empty text, so it sorts last until
     * setTime stamps it. An existing row goes to update, which leaves the time, text and status as
     * they are.
     */
    public void insert(ChatSingle chatSingle){
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = getRoomInternal(db,chatSingle.getRoom(user_id));
        if (c.getCount() == 0){
            try {
                ContentValues v = new ContentValues();
                v.put(ROOM,chatSingle.getRoom(user_id));
                v.put(USERNAME,chatSingle.getUsername());
                v.put(FIRSTNAME,chatSingle.getName());
                // getPhoto_url() is dereferenced directly, so the ChatSingle must carry a photo
                // object.
                v.put(PHOTO,chatSingle.getPhoto_url().getURL());
                v.put(BLOCK_STATUS,chatSingle.getBlock_status());
                v.put(REMOVE_STATUS,chatSingle.isRemoved()?1:0);
                v.put(DELETE_TS,chatSingle.getDelete_ts());
                v.put(TYPE,TYPE_SINGLE);
                v.put(UPDATE,0);
                v.put(TEXT,"");
                v.put(DATA, LoganSquare.serialize(chatSingle));
                v.put(STATUS,STATUS_NONE);
                insert(v);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else {
            update(chatSingle);
        }
        c.close();
    }

    /**
     * Same per-room upsert as the single-item insert, but run in one transaction. A null or empty
     * list does nothing. insert(ContentValues) and update fetch the same cached connection, so
     * their writes join this transaction.
     */
    public void insert(List<ChatSingle> chatSingle){
        SQLiteDatabase db = getWritableDatabase();
        if (chatSingle != null && chatSingle.size()>0){
            db.beginTransaction();
            Iterator<ChatSingle> i = chatSingle.iterator();
            String room;
            while (i.hasNext()){
                ChatSingle c_s = i.next();
                room = c_s.getRoom(user_id);
                Cursor c = getRoomInternal(db,room);
                if (c.getCount() == 0) {
                    try {
                        ContentValues v = new ContentValues();
                        v.put(ROOM,room);
                        v.put(USERNAME,c_s.getUsername());
                        v.put(FIRSTNAME,c_s.getName());
                        v.put(PHOTO,c_s.getPhoto_url().getURL());
                        v.put(BLOCK_STATUS,c_s.getBlock_status());
                        v.put(REMOVE_STATUS,c_s.isRemoved()?1:0);
                        v.put(DELETE_TS,c_s.getDelete_ts());
                        v.put(TYPE,TYPE_SINGLE);
                        v.put(UPDATE,0);
                        v.put(TEXT,"");
                        v.put(DATA, LoganSquare.serialize(c_s));
                        v.put(STATUS,STATUS_NONE);
                        insert(v);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }else{
                    update(c_s);
                }
                c.close();
            }
            // Marking success before endTransaction commits every row of the batch together.
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Rewrites the profile columns and the DATA snapshot of every row with this room key. UPDATE,
     * TEXT and STATUS are not touched, so a flagged room stays hidden and the list order is kept.
     * If no row matches, nothing is inserted.
     */
    public void update(ChatSingle chatSingle){
        SQLiteDatabase db = getWritableDatabase();
        try {
            ContentValues v = new ContentValues();
            v.put(ROOM,chatSingle.getRoom(user_id));
            v.put(USERNAME,chatSingle.getUsername());
            v.put(FIRSTNAME,chatSingle.getName());
            v.put(PHOTO,chatSingle.getPhoto_url().getURL());
            v.put(BLOCK_STATUS,chatSingle.getBlock_status());
            v.put(REMOVE_STATUS,chatSingle.isRemoved()?1:0);
            v.put(DELETE_TS,chatSingle.getDelete_ts());
            v.put(TYPE,TYPE_SINGLE);
            v.put(DATA, LoganSquare.serialize(chatSingle));
            db.update(TABLE, v, ROOM + "= ?", new String[]{chatSingle.getRoom(user_id)});
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores fbUser.FAVOURITE_ME as the block status on every row for this username. getAllNoBlock
     * keeps only FAVOURITE_NONE rows, so these rows drop out of it, and unblock brings them back.
     */
    public void block(String username){
        SQLiteDatabase db = getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put(BLOCK_STATUS,fbUser.FAVOURITE_ME);
        db.update(TABLE,v,USERNAME + "= ?",new String[]{username});
    }
    public void unblock(String username){
        SQLiteDatabase db = getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put(BLOCK_STATUS,fbUser.FAVOURITE_NONE);
        db.update(TABLE,v,USERNAME + "= ?",new String[]{username});
    }

    /**
     * Removes the row outright; a later insert recreates it with update time 0 and empty text.
     */
    public void delete(String room){
        SQLiteDatabase db = getReadableDatabase();
        db.execSQL("delete from " + TABLE + " where " + ROOM + " = ?", new String[]{room});
    }

    /**
     * Hides the room by flagging STATUS_DELETE and clearing the preview text, while keeping the
     * row and its update time. A later setTime with a newer time overwrites the status, which
     * makes the room visible again.
     */
    public void deleteFlag(String room){
        SQLiteDatabase db = getReadableDatabase();
        db.execSQL("update " + TABLE + " set " + TEXT + "=?,"
                + STATUS + "=" + String.valueOf(STATUS_DELETE)
                + " where " + ROOM + " = ?", new String[]{"",room});
    }

    /**
     * Clears the flag, then stamps the current time with empty text. Example: stored time 1000 and
     * clock 5000 give update time 5000 and text "". If the stored time is not older than the
     * clock, only the status change applies.
     */
    public void ActiveRoom(String room){
        SQLiteDatabase db = getReadableDatabase();
        db.execSQL("update " + TABLE + " set "
                + STATUS + "=" + String.valueOf(STATUS_NONE)
                + " where " + ROOM + " = ?", new String[]{room});
        setTime(db,room,System.currentTimeMillis(),"",STATUS_NONE);
    }

    /**
     * isNew picks STATUS_NEW, which marks the room as unread, or STATUS_NONE.
     */
    public void setTime(String room,long time,String msg,boolean isNew){
        SQLiteDatabase db = getReadableDatabase();
        if (isNew)
            setTime(db,room,time,msg,STATUS_NEW);
        else
            setTime(db, room, time, msg, STATUS_NONE);
    }

    // only moves the room forward when the given time is newer than the stored one
    private void setTime(SQLiteDatabase db,String room,long time,String msg,int status){
        if (db == null) db = getReadableDatabase();
        Cursor c = getRoomInternal(db,room);
        // With no row for the room nothing happens, so setTime never creates a room.
        if (c.moveToFirst()) {
            long update = c.getLong(c.getColumnIndex(UPDATE));
            // Only a strictly newer time is written. Example: stored 2000, incoming 1500 leaves
            // the row as it is, so a late message cannot roll back the preview. An equal time is
            // also ignored.
            if (time>update) {
                db.execSQL("update " + TABLE + " set " + UPDATE + "=?," + TEXT + "=?,"
                                + STATUS + "=" + String.valueOf(status)
                                + " where " + ROOM + " = ?", new String[]{String.valueOf(time), msg, room});
            }
        }
        c.close();
    }

    /**
     * Setting STATUS_NONE also clears STATUS_DELETE, so marking a hidden room read makes it
     * visible again.
     */
    public void setRead(String room){
        SQLiteDatabase db = getReadableDatabase();
        db.execSQL("update " + TABLE + " set " + STATUS + "=" + String.valueOf(STATUS_NONE) + " where " + ROOM + " = ?", new String[]{room});
    }

    public void deleteAll(){
        SQLiteDatabase db = getReadableDatabase();
        db.execSQL("delete from " + TABLE + " ");
    }

    /**
     * Prefix search on first name: "Al" becomes LIKE 'Al%', which in SQLite ignores ASCII case.
     * Any % or _ inside name also act as wildcards. Results are sorted newest first.
     */
    public Cursor getAll(String name){
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("select * from " + TABLE + " where " + FIRSTNAME + " like ? and " + STATUS + "!=" + String.valueOf(STATUS_DELETE) + " order by `"+UPDATE+"` desc", new String[]{name+"%"});
        return c;
    }

    public Cursor getAll(){
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("select * from " + TABLE + " where " + STATUS + "!=" + String.valueOf(STATUS_DELETE) + " order by `"+UPDATE+"` desc", null);
        return c;
    }

    /**
     * Shows only visible rooms whose block status is exactly FAVOURITE_NONE, newest first.
     */
    public Cursor getAllNoBlock(){
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("select * from " + TABLE + " where " + STATUS + "!=" + String.valueOf(STATUS_DELETE) + " and " + BLOCK_STATUS + "=" + String.valueOf(fbUser.FAVOURITE_NONE) + " order by `"+UPDATE+"` desc", null);
        return c;
    }

    public Cursor getRoom(String room){
        SQLiteDatabase db = getReadableDatabase();
        return getRoom(db,room);
    }
    /**
     * Hides flagged rooms, unlike getRoomInternal; the caller must close the returned cursor.
     */
    private Cursor getRoom(SQLiteDatabase db,String room){
        if (db == null) db = getReadableDatabase();
        Cursor c = db.rawQuery("select * from " + TABLE + " where " + ROOM + " = ? and  " + STATUS + "!=" + String.valueOf(STATUS_DELETE) + " order by `"+UPDATE+"` desc", new String[]{room});
        return c;
    }

    public Cursor getRoomInternal(String room){
        SQLiteDatabase db = getReadableDatabase();
        return getRoomInternal(db,room);
    }
    /**
     * Matches flagged rooms as well, which lets insert and setTime find a hidden room instead of
     * creating a second row for it.
     */
    public Cursor getRoomInternal(SQLiteDatabase db,String room){
        if (db == null) db = getReadableDatabase();
        Cursor c = db.rawQuery("select * from " + TABLE + " where " + ROOM + " = ? order by `" + UPDATE + "` desc", new String[]{room});
        return c;
    }



    public Cursor getUsername(String username){
        SQLiteDatabase db = getReadableDatabase();
        return getUsername(db,username);
    }
    /**
     * Visible rows for this username, newest first; the caller owns the cursor.
     */
    private Cursor getUsername(SQLiteDatabase db,String username){
        if (db == null) db = getReadableDatabase();
        Cursor c = db.rawQuery("select * from " + TABLE + " where " + USERNAME + " = ? and  " + STATUS + "!=" + String.valueOf(STATUS_DELETE) + " order by `"+UPDATE+"` desc", new String[]{username});
        return c;
    }

    /**
     * Reads the row the cursor is on now, so the caller must first move it onto a row. A cursor
     * still before the first row or past the last gives null. A parse failure also gives null,
     * without any log.
     */
    public static ChatSingle CursorToUser(Cursor c){
        ChatSingle finalRecord = null;
        if (!c.isBeforeFirst() && !c.isAfterLast()) {
            String data = c.getString(c.getColumnIndex(DATA));
            try {
                finalRecord = LoganSquare.parse(data, ChatSingle.class);
            } catch (IOException e) {

            }
        }
        return finalRecord;
    }
}
