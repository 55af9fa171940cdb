/*
 * Stores chat messages per room in a local SQLite table and hands back a room's messages ordered
 * by timestamp. Each insert path first calls check, which rejects a message if the same room,
 * user, type and text is already stored with a timestamp within 500 of the new one. Type 3
 * messages are stored, and compared, as their JSON string; other types are stored as their message
 * text. The constructor looks up the current user and keeps its id.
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

public class TableChannelChatDetail extends SQLiteOpenHelper {
    Context context;
    int user_id;
    /**
     * user_id stays 0 when StoreData.getMe returns no user.
     */
    public TableChannelChatDetail(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        fbUser user = StoreData.getMe(context);
        if (user!=null) {
            user_id = user.getId();
        }
    }

    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "channelchat.db";
    public static final String ID = "_id";
    public static final String ROOM= "room";
    public static final String USER_ID = "user_id";
    public static final String TS = "ts";
    public static final String TYPE = "type1";
    public static final String MSG = "msg";

    public static final String TABLE = "channelchat";
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
    /**
     * _id is an INTEGER PRIMARY KEY, so rows inserted without it get a fresh rowid; the schema
     * allows duplicate messages, and only check filters them.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE `" + TABLE + "` (" +
                    "`" + ID + "` INTEGER PRIMARY KEY," +
                    "`" + ROOM + "` TEXT," +
                    "`" + USER_ID + "` INTEGER," +
                    "`" + TS + "` INTEGER, " +
                    "`" + TYPE + "` INTEGER," +
                    "`" + MSG + "` TEXT);";

    /**
     * CONFLICT_IGNORE only matters when _id is supplied; the insert paths here leave it out.
     */
    public void insert(ContentValues values){
        SQLiteDatabase db = this.getWritableDatabase();
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * m is computed first so that check compares against the same text that will be stored.
     */
    public void insert(FirebaseMessage msg){
        SQLiteDatabase db = this.getWritableDatabase();
        String m;
        // type 3 messages are stored as their JSON form
        if (msg.getType()==3)
            m = msg.getJSONString();
        else
            m = msg.getMessage();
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

    /**
     * Runs all checks and inserts in one transaction, and the finally block ends it, so an
     * exception rolls back the whole batch. insert(v) reaches the same helper-cached database, so
     * its writes join this transaction. Later checks also see rows added earlier in the batch, so
     * repeats within the list are dropped.
     */
    public void insert(List<FirebaseMessage> msgs){
        SQLiteDatabase db = this.getWritableDatabase();
        if (msgs!=null&&msgs.size()>0) {
            db.beginTransaction();
            try {
                for (FirebaseMessage msg : msgs) {
                    if (check(db, msg.getRoom(), msg.getUserId(), msg.getTs(), msg.getType(),
                            msg.getType() == 3 ? msg.getJSONString() : msg.getMessage())) {
                        ContentValues v = new ContentValues();
                        v.put(TableChannelChatDetail.ROOM, msg.getRoom());
                        if (msg.getType() == 3)
                            v.put(MSG, msg.getJSONString());
                        else
                            v.put(MSG, msg.getMessage());
                        v.put(TS, msg.getTs());
                        v.put(USER_ID, msg.getUserId());
                        v.put(TYPE, msg.getType());
                        insert(v);
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Removes every message of one room.
     */
    public void delete(String room){
        SQLiteDatabase db = this.getReadableDatabase();
        db.execSQL("delete from " + TABLE + " where " + ROOM + " = ? " , new String[]{room});


    }

    public void deleteAll(){
        SQLiteDatabase db = this.getReadableDatabase();
        db.execSQL("delete from " + TABLE + " ");
    }

    /**
     * whereClause ends with a space so that "order by" follows it correctly; messages come back in
     * ascending ts order.
     */
    public Cursor getAll(String room){
        SQLiteDatabase db = this.getReadableDatabase();

        String whereClause = ROOM + " = ? ";
        String orderBy = TS;
        Cursor c = db.rawQuery("select * from " + TABLE + " where " + whereClause + "order by `" + orderBy + "` ", new String[]{room});
        return c;
    }

    // true when no equal message from the same user exists within 500 of the given timestamp
    private boolean check(SQLiteDatabase db, String room, int user_id, long timestamp, int type, String msg){
        if (db==null) db = this.getReadableDatabase();
        // Worked example: with a stored ts of 1000, a new ts of 1400 gives abs(1000-1400)=400,
        // which is within 500, so the row matches and the message counts as a repeat. A new ts of
        // 1600 gives 600, so there is no match.
        String whereClause = ROOM + " = ? and " + USER_ID + "= ? and abs(" + TS + "-?)<=500 and " + TYPE + "=? and " + MSG + "=?";
        Cursor c = db.rawQuery("select * from " + TABLE + " where " + whereClause,
                new String[]{room, String.valueOf(user_id), String.valueOf(timestamp),String.valueOf(type), msg});

        // true means no similar message was found, so the caller inserts the new one.
        boolean result = true;
        if (c.getCount()!=0) {
            result = false;
        }
        c.close();
        return result;
    }

}
