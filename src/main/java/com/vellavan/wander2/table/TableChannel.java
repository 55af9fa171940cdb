/*
 * Keeps a local SQLite cache of channel records, one row per channel id and city code, with a few
 * queryable columns plus the whole channel serialized in the JSON column. Writes go through an
 * upsert: insert(Channel) and the batch insert look the pair up with getID, then add a row through
 * insert(db, Channel) or rewrite it through update(db, Channel). Reads return raw cursors, which
 * the caller must close, or a Channel rebuilt by convert from the JSON column with Gson. The round
 * trip therefore relies on Channel.toString producing JSON that Gson can map back onto Channel.
 */
package com.vellavan.wander2.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.vellavan.wander2.model.Channel;
import com.vellavan.wander2.model.Photo;

import java.util.ArrayList;

public class TableChannel extends SQLiteOpenHelper {
    /**
     * Values for the STATUS column; every insert and update in this class writes STATUS_NONE, so a
     * stored status is reset on each write.
     */
    public static final int STATUS_NONE = 0;
    public static final int STATUS_JOIN = 1;

    Context context;
    public TableChannel(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Raising this calls onUpgrade on existing databases, and onUpgrade has no statements, so the
     * stored table keeps its old schema.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "channel2.db";
    public static final String CHANNEL_ID = "channel_id";
    public static final String NAME = "name";
    public static final String PHOTO_URL = "photo_url";
    public static final String CITY = "city";
    public static final String CHANNEL_TYPE = "channel_type";
    public static final String COUNT = "count";
    public static final String STATUS = "status";
    public static final String INVITER_NAME = "inviter_name";
    public static final String INVITER_PHOTO = "inviter_photo";
    public static final String DESC = "desc";
    public static final String JSON = "json";
    public static final String NOTE = "note";
    /**
     * Values for the CHANNEL_TYPE column; the batch insert stamps one of them onto every channel
     * it writes.
     */
    public static final int TYPE_EVENT = 1;
    public static final int TYPE_CITY = 2;
    public static final int TYPE_INVITE = 0;
    public static final int TYPE_INTEREST = 3;
    public static final int TYPE_SUBCHANNEL = 4;



    public static final String TABLE = "channel2";
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }


    /**
     * The composite key lets one channel id be stored once per city: (5, "A") and (5, "B") are two
     * rows, while a second (5, "A") insert is dropped by CONFLICT_IGNORE.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE `" + TABLE + "` (" +
                    "`" + CHANNEL_ID + "` INTEGER," +
                    "`" + NAME + "` TEXT," +
                    "`" + CITY + "` TEXT," +
                    "`" + PHOTO_URL + "` TEXT," +
                    "`" + CHANNEL_TYPE + "` INTEGER, " +
                    "`" + COUNT + "` INTEGER, " +
                    "`" + STATUS + "` INTEGER," +
                    "`" + INVITER_NAME + "` TEXT," +
                    "`" + INVITER_PHOTO + "` TEXT," +
                    "`" + DESC + "` TEXT," +
                    "`" + JSON + "` TEXT," +
                    "`" + NOTE + "` TEXT," +
                    "PRIMARY KEY (" + CHANNEL_ID + "," + CITY + "));";

    /**
     * Adds a row, and a duplicate key is dropped without error. A SQLException ends any open
     * transaction on db; without setTransactionSuccessful that rolls back the transaction's
     * writes. The exception is not rethrown.
     */
    public void insert(SQLiteDatabase db, ContentValues values){
        if (db==null) db = this.getWritableDatabase();
        try{
            db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        }catch (SQLException e){
            if (db.inTransaction())
                db.endTransaction();
        }
    }

    /**
     * Matches on both key columns, so a channel id stored under another city is left alone; if no
     * row matches, nothing changes.
     */
    private void update(SQLiteDatabase db, int channel_id, String code, ContentValues values){
        if (db==null) db = this.getWritableDatabase();
        try{
            db.update(TABLE, values, CHANNEL_ID + "= ? and " + CITY + " = ?", new String[]{String.valueOf(channel_id), code});
        }catch (SQLException e){
            if (db.inTransaction())
                db.endTransaction();
        }
    }

    /**
     * getID(5, "A") selects rows with channel_id 5 and city "A"; the primary key allows at most
     * one such row. The caller owns the returned cursor.
     */
    public Cursor getID(int channel_id, String city){
        SQLiteDatabase db = this.getReadableDatabase();

        String whereClause = CHANNEL_ID + " = ? and " + CITY + " = ?";
        Cursor c = db.rawQuery("select * from " + TABLE + " where " + whereClause, new String[]{String.valueOf(channel_id), city});
        return c;
    }
    public Cursor getName(String channel_name, String city){
        SQLiteDatabase db = this.getReadableDatabase();

        String whereClause = NAME + " = ? and " + CITY + " = ?";
        Cursor c = db.rawQuery("select * from " + TABLE + " where " + whereClause, new String[]{String.valueOf(channel_name), city});
        return c;
    }
    public Cursor getType(int channel_type, String city){
        SQLiteDatabase db = this.getReadableDatabase();

        String whereClause = CHANNEL_TYPE + " = ? and " + CITY + " = ?";
        Cursor c = db.rawQuery("select * from " + TABLE + " where " + whereClause, new String[]{String.valueOf(channel_type), city});
        return c;
    }

    /**
     * Upsert: it adds a row when the id and city pair is absent and rewrites the existing row
     * otherwise. The lookup cursor is closed after use.
     */
    public void insert(Channel channel){
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor c = getID(channel.getChannel_id(), channel.getCode());
        if (c.getCount()==0){
            insert(db, channel);
        }else{
            update(db, channel);
        }
        c.close();
    }

    /**
     * Only rewrites an existing row; with no matching id and city it changes nothing.
     */
    public void update(Channel channel){
        SQLiteDatabase db = this.getWritableDatabase();
        update(db, channel);
    }

    /**
     * Builds a full row from the channel. PHOTO_URL is written only when a photo exists, otherwise
     * the column stays null. STATUS starts at STATUS_NONE and NOTE is empty.
     */
    public void insert(SQLiteDatabase db, Channel channel){
        ContentValues v = new ContentValues();
        v.put(CHANNEL_ID, channel.getChannel_id());
        v.put(NAME, channel.getName());
        if (channel.getPhoto()!=null)
            v.put(PHOTO_URL, channel.getPhoto().getURL(Photo.THUMB));
        v.put(CITY, channel.getCode());
        v.put(CHANNEL_TYPE, channel.getChannel_type());
        v.put(COUNT, channel.getCount());
        v.put(STATUS, STATUS_NONE);
        v.put(INVITER_NAME, channel.getInviter_name());
        v.put(INVITER_PHOTO, channel.getInviter_photo());
        v.put(DESC, channel.getDesc());
        v.put(JSON, channel.toString());
        v.put(NOTE, "");
        insert(db, v);
    }

    /**
     * Leaves out CHANNEL_ID and CITY because they select the row. If the channel has no photo,
     * PHOTO_URL is not in the values, so the stored URL is kept.
     */
    public void update(SQLiteDatabase db, Channel channel){
        ContentValues v = new ContentValues();
        v.put(NAME, channel.getName());
        if (channel.getPhoto()!=null)
            v.put(PHOTO_URL, channel.getPhoto().getURL(Photo.THUMB));
        v.put(CHANNEL_TYPE, channel.getChannel_type());
        v.put(COUNT, channel.getCount());
        v.put(STATUS, STATUS_NONE);
        v.put(INVITER_NAME, channel.getInviter_name());
        v.put(INVITER_PHOTO, channel.getInviter_photo());
        v.put(DESC, channel.getDesc());
        v.put(JSON, channel.toString());
        v.put(NOTE, "");
        update(db, channel.getChannel_id(), channel.getCode(), v);
    }

    /**
     * Writes a list fetched for one city and type inside one transaction. It overwrites each
     * channel's code and type with the arguments before the upsert, so the caller's objects are
     * changed. A null or empty list writes nothing.
     */
    public void insert(ArrayList<Channel> channels, int channel_type, String cityCode){
        if (channels!=null&&channels.size()>0) {
            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransaction();
            for (Channel channel : channels) {
                Cursor c = getID(channel.getChannel_id(), cityCode);
                channel.setCode(cityCode);
                channel.setChannel_type(channel_type);
                if (c.getCount() == 0) {
                    insert(db, channel);
                } else {
                    update(db, channel);
                }
                c.close();
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    public void deleteAll(){
        SQLiteDatabase db = this.getReadableDatabase();
        db.execSQL("delete from " + TABLE);
    }

    /**
     * Removes every channel of one type in one city, for example all TYPE_EVENT rows for city "A",
     * and leaves other types and cities alone.
     */
    public void deleteChannelType(int channel_type, String city){
        SQLiteDatabase db = this.getReadableDatabase();
        String whereClause = CHANNEL_TYPE + " = ? and " + CITY + " = ?";

        db.execSQL("delete from " + TABLE + " where " + whereClause, new String[]{String.valueOf(channel_type), city});
    }

    /**
     * Returns every cached channel across all cities, sorted by name ascending.
     */
    public Cursor getAll(){
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor c = db.rawQuery("select * from channel2 order by name asc", null);
        return c;
    }

    /**
     * Returns null when no row matches; otherwise it rebuilds the channel from the first row's
     * JSON.
     */
    public Channel getIDObject(int channel_id, String city){
        SQLiteDatabase db = this.getReadableDatabase();

        Channel channel = null;
        String whereClause = CHANNEL_ID + " = ? and " + CITY + " = ? ";
        Cursor c = db.rawQuery("select * from channel2 where " + whereClause, new String[]{String.valueOf(channel_id), city});
        if (c.getCount()>0){
            c.moveToFirst();
            channel = convert(c);
        }
        c.close();
        return channel;
    }

    /**
     * Reads the JSON column of the cursor's current row, so the caller must first move the cursor
     * onto a row. It returns null for a null cursor or one past its last row.
     */
    public static Channel convert(Cursor c){
        Gson gson = new Gson();
        Channel channel = null;
        if (c!=null&&!c.isAfterLast()){
            String json = c.getString(c.getColumnIndex(TableChannel.JSON));
            channel = gson.fromJson(json, Channel.class);
        }
        return channel;
    }
}
