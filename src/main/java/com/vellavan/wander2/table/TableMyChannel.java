/*
 * Caches the user's channels in the SQLite file mychannel2.db, one row per (channel_id,
 * subchannel_id, cityCode). DATA holds the Gson JSON of MyChannel and OPT holds the per-channel
 * ChannelOption; other columns exist for lookups and sorting. insert looks the key up with getID
 * and either writes a new row, stamped with the current time and an option copied from the
 * channel, or rewrites the descriptive columns through update. OPT, time, text and status are left
 * to setChannelOption and setTime, which only change rows that already exist. convert and
 * getChannelOption rebuild objects from the cursor's current row.
 */
package com.vellavan.wander2.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bluelinelabs.logansquare.LoganSquare;
import com.google.gson.Gson;
import com.vellavan.wander2.Function;
import com.vellavan.wander2.model.ChannelOption;
import com.vellavan.wander2.model.MyChannel;
import com.vellavan.wander2.model.Photo;

import java.io.IOException;
import java.util.ArrayList;

public class TableMyChannel extends SQLiteOpenHelper {
    /**
     * Stored in the TYPE column through MyChannel.getTypeInt and matched by getType.
     */
    public static final int TYPE_EVENT = 1;
    public static final int TYPE_CITY = 2;
    public static final int TYPE_INVITE = 0;
    public static final int TYPE_INTEREST = 3;
    public static final int TYPE_SUBCHANNEL = 4;

    // no status setting
    public static final int STATUS_NONE = 0;
    // group is new or has message
    public static final int STATUS_NEW = 1;
    // group is removed, when has new message, we will change it to none
    public static final int STATUS_DELETE = 2;

    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "mychannel2.db";

    public static final String TABLE = "mychannel2";
    public static final String SUBCHANNEL_ID = "subchannel_id";
    public static final String CHANNEL_ID = "channel_id";
    public static final String CHANNEL_NAME = "channel_name";
    public static final String CITYCODE = "cityCode";
    public static final String TYPE = "type";
    public static final String NAME = "name";
    public static final String PHOTO = "photo";
    public static final String ACTIVITY = "activity";
    public static final String COUNT = "count";
    public static final String OWNER_ID = "owner_id";
    public static final String DATA = "data";
    public static final String OPT = "opt";
    public static final String STATUS = "status";
    public static final String UPDATE = "update_time";
    public static final String TEXT = "text";

    /**
     * Unlike TableMessage, no user state is read here, so construction needs only a Context.
     */
    public TableMyChannel(Context contextParam) {
        super(contextParam, DATABASE_NAME, null, DATABASE_VERSION);
        context = contextParam;
    }

    Context context;

    /**
     * The three-part primary key means the same channel and subchannel under two city codes are
     * two separate rows. Inserting an existing key again is dropped by CONFLICT_IGNORE.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE `" + TABLE + "` (" +
                    "`" + SUBCHANNEL_ID + "` INTEGER," +
                    "`" + CHANNEL_ID + "` INTEGER," +
                    "`" + CHANNEL_NAME + "` TEXT," +
                    "`" + CITYCODE + "` TEXT," +
                    "`" + ACTIVITY + "` INTEGER, " +
                    "`" + NAME + "` TEXT, " +
                    "`" + PHOTO + "` TEXT," +
                    "`" + COUNT + "` INTEGER," +
                    "`" + OWNER_ID + "` INTEGER," +
                    "`" + DATA + "` TEXT," +
                    "`" + OPT + "` TEXT," +
                    "`" + TYPE + "` INTEGER," +
                    "`" + UPDATE + "` INTEGER," +
                    "`" + STATUS + "` INTEGER, " +
                    "`" + TEXT + "` TEXT, " +
                    "PRIMARY KEY (`" + CHANNEL_ID + "`,`" + SUBCHANNEL_ID + "`,`" + CITYCODE + "`)" +

                    ");";

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    /**
     * Raising DATABASE_VERSION runs this empty method, so existing tables keep their old columns.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * A duplicate key is dropped silently. If a SQLException occurs inside a transaction, it is
     * ended here without being marked successful, and SQLite then rolls back every write made in
     * it.
     */
    public void insert(SQLiteDatabase db, ContentValues v) {
        if (db == null) db = getWritableDatabase();
        try {
            db.insertWithOnConflict(TABLE, null, v, SQLiteDatabase.CONFLICT_IGNORE);
        } catch (SQLException e) {
            if (db.inTransaction()) {
                db.endTransaction();
            }
        }
    }

    /**
     * Writes only the row that matches all three key parts exactly. It handles a SQLException
     * inside a transaction in the same way as insert does.
     */
    private void update(SQLiteDatabase db, int channel_id, int subchannel_id, String cityCode, ContentValues v) {
        if (db == null) db = getWritableDatabase();
        try {
            db.update(TABLE, v, CHANNEL_ID + "= ? and " + SUBCHANNEL_ID + " = ? and " + CITYCODE + " = ?",
                    new String[]{String.valueOf(channel_id), String.valueOf(subchannel_id), cityCode});
        } catch (SQLException e) {
            if (db.inTransaction()) {
                db.endTransaction();
            }
        }
    }

    /**
     * Replaces only the OPT JSON. If no row has this key, nothing changes and no row is created.
     */
    public void setChannelOption(ChannelOption channelOption) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put(OPT, channelOption.toString());
        update(db, channelOption.getChannel_id(), channelOption.getSubchannel_id(), channelOption.getCityCode(), v);
    }

    /**
     * The primary key allows at most one row here; the caller must close the cursor.
     */
    public Cursor getID(int channel_id, int subchannel_id, String cityCode) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("select * from " + TABLE + " where " + CHANNEL_ID + " = ? and " + SUBCHANNEL_ID + " = ? and " + CITYCODE + " = ?", new String[]{String.valueOf(channel_id), String.valueOf(subchannel_id), cityCode});
        return c;
    }

    /** The channel's stored option; null when no row matches. */
    public ChannelOption getChannelOption(int channel_id, int subchannel_id, String cityCode) {
        // Calling moveToFirst on an empty cursor leaves it past the end, so the parse helper
        // returns null. It also returns null if OPT cannot be parsed.
        Cursor c = getID(channel_id, subchannel_id, cityCode);
        c.moveToFirst();
        ChannelOption option = getChannelOption(c);
        c.close();
        return option;
    }

    /** Whether the channel's stored option mutes its notifications on this device. */
    public boolean isMute(int channel_id, int subchannel_id, String cityCode) {
        // A missing row or an unreadable option counts as not muted.
        ChannelOption option = getChannelOption(channel_id, subchannel_id, cityCode);
        return option != null && option.isMute();
    }

    /**
     * Rebuilds the channel from its DATA JSON and returns null when the key has no row.
     */
    public MyChannel getObject(int channel_id, int subchannel_id, String cityCode) {
        MyChannel myChannel = null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("select * from " + TABLE + " where " + CHANNEL_ID + " = ? and " + SUBCHANNEL_ID + " = ? and " + CITYCODE + " = ?", new String[]{String.valueOf(channel_id), String.valueOf(subchannel_id), cityCode});
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            myChannel = convert(c);
        }
        c.close();
        return myChannel;
    }

    /**
     * Exact name match across every city code and type; the rows are not sorted.
     */
    public Cursor getName(String channel_name) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("select * from " + TABLE + " where " + NAME + " = ?", new String[]{String.valueOf(channel_name)});
        return c;
    }

    /**
     * Substring search: "run" becomes LIKE '%run%' and matches "Morning runners" regardless of
     * ASCII case. Results are sorted by update time, newest first.
     */
    public Cursor search(String channel_name) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("select * from " + TABLE + " where " + NAME + " like ? order by `" + UPDATE + "` desc", new String[]{"%" + channel_name + "%"});
        return c;
    }

    /**
     * Every channel of one type in one city, in no set order.
     */
    public Cursor getType(int channel_type, String cityCode) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("select * from " + TABLE + " where " + TYPE + " = ? and " + CITYCODE + " = ?", new String[]{String.valueOf(channel_type), cityCode});
        return c;
    }

    /**
     * Upserts by the three-part key. getID opens the same cached connection as db, so the lookup
     * and the write see the same data.
     */
    public void insert(MyChannel mychannel) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = getID(mychannel.getChannel_id(), mychannel.getSubchannel_id(), mychannel.getCity_code());
        if (c.getCount() == 0) {
            insert(db, mychannel);
        } else {
            update(db, mychannel);
        }
        c.close();
    }

    public void update(MyChannel mychannel) {
        SQLiteDatabase db = getWritableDatabase();
        update(db, mychannel);
    }

    /**
     * A null channel name or photo is left out, so the column stays NULL. The update time starts
     * at Function.nowTS(), and setTime later applies only a time greater than that stamp.
     */
    public void insert(SQLiteDatabase db, MyChannel mychannel) {
        ContentValues v = new ContentValues();
        v.put(SUBCHANNEL_ID, mychannel.getSubchannel_id());
        v.put(CHANNEL_ID, mychannel.getChannel_id());
        if (mychannel.getChannel_name() != null)
            v.put(CHANNEL_NAME, mychannel.getChannel_name());
        v.put(ACTIVITY, mychannel.isActivity() ? 1 : 0);
        v.put(NAME, mychannel.getName());
        if (mychannel.getPhoto() != null)
            v.put(PHOTO, mychannel.getPhoto().getURL(Photo.THUMB));
        v.put(COUNT, mychannel.getCount());
        v.put(OWNER_ID, mychannel.getOwner_id());
        v.put(DATA, mychannel.toString());
        v.put(TYPE, mychannel.getTypeInt());
        v.put(CITYCODE, mychannel.getCity_code());
        v.put(UPDATE, Function.nowTS());

        // OPT is seeded from the channel only when the row is created. Later updates never touch
        // it, so options set through setChannelOption survive a refresh.
        ChannelOption channelOption = new ChannelOption();
        channelOption.copy(mychannel);
        v.put(OPT, channelOption.toString());
        insert(db, v);

    }

    /**
     * Unlike insert, channel_name is written even when null, which clears it, while a null photo
     * keeps the old one. Neither subchannel_id nor cityCode is in the values, so the key never
     * changes.
     */
    public void update(SQLiteDatabase db, MyChannel mychannel) {

        ContentValues v = new ContentValues();
        v.put(CHANNEL_ID, mychannel.getChannel_id());
        v.put(CHANNEL_NAME, mychannel.getChannel_name());
        v.put(ACTIVITY, mychannel.isActivity() ? 1 : 0);
        v.put(NAME, mychannel.getName());
        if (mychannel.getPhoto() != null)
            v.put(PHOTO, mychannel.getPhoto().getURL(Photo.THUMB));
        v.put(COUNT, mychannel.getCount());
        v.put(OWNER_ID, mychannel.getOwner_id());
        v.put(DATA, mychannel.toString());
        v.put(TYPE, mychannel.getTypeInt());
        update(db, mychannel.getChannel_id(), mychannel.getSubchannel_id(), mychannel.getCity_code(), v);

    }

    /**
     * Batch upsert inside one transaction; a null or empty list does nothing. getID runs on the
     * same connection, so a key that repeats later in the list sees the row added earlier and goes
     * to update.
     */
    public void insert(ArrayList<MyChannel> mychannels) {
        if (mychannels != null && mychannels.size() > 0) {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            for (MyChannel mychannel : mychannels) {
                Cursor c = getID(mychannel.getChannel_id(), mychannel.getSubchannel_id(), mychannel.getCity_code());
                if (c.getCount() == 0) {
                    insert(db, mychannel);
                } else {
                    update(db, mychannel);
                }
                c.close();
            }
            // All inserts and updates of the batch commit together here.
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }


    /**
     * Removes rows outright instead of flagging them with STATUS_DELETE.
     */
    public void delete(int channel_id, int subchannel_id, String cityCode) {
        SQLiteDatabase db = getReadableDatabase();
        db.execSQL("delete from " + TABLE + " where " + CHANNEL_ID + "=? and " + SUBCHANNEL_ID + " = ?", new String[]{String.valueOf(channel_id), String.valueOf(subchannel_id)});
    }


    public void deleteAll() {
        SQLiteDatabase db = getReadableDatabase();
        db.execSQL("delete from " + TABLE);
    }

    /**
     * Every cached channel in no set order; the caller must close the cursor.
     */
    public Cursor getAll() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("select * from " + TABLE + " ", null);
        return c;
    }

    /**
     * Reads the current row only; before the first or after the last row it returns null. Gson
     * reports malformed JSON with an unchecked exception, which reaches the caller, unlike the
     * caught IOException in getChannelOption.
     */
    public static MyChannel convert(Cursor c) {
        Gson gson = new Gson();
        MyChannel finalRecord = null;
        if (!c.isBeforeFirst() && !c.isAfterLast()) {
            String data = c.getString(c.getColumnIndex(DATA));
            finalRecord = gson.fromJson(data, MyChannel.class);
        }
        return finalRecord;
    }

    /**
     * A LoganSquare parse failure is printed and returns null, and callers treat it as no option.
     */
    public static ChannelOption getChannelOption(Cursor c) {
        ChannelOption finalRecord = null;
        if (!c.isBeforeFirst() && !c.isAfterLast()) {
            String data = c.getString(c.getColumnIndex(OPT));
            try {
                finalRecord = LoganSquare.parse(data, ChannelOption.class);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return finalRecord;
    }

    /**
     * isNew picks STATUS_NEW, which marks the channel as having news, or STATUS_NONE.
     */
    public void setTime(int channel_id, int subchannel_id, String cityCode, long time, String msg, boolean isNew) {
        SQLiteDatabase db = getReadableDatabase();
        if (isNew)
            setTime(db, channel_id, subchannel_id, cityCode, time, msg, STATUS_NEW);
        else
            setTime(db, channel_id, subchannel_id, cityCode, time, msg, STATUS_NONE);
    }

    private void setTime(SQLiteDatabase db, int channel_id, int subchannel_id, String cityCode, long time, String msg, int status) {
        if (db == null) db = getReadableDatabase();
        Cursor c = getRoomInternal(db, channel_id, subchannel_id, cityCode);
        // A missing row is ignored, so a message for an uncached channel does not create one.
        if (c.getCount() > 0) {
            c.moveToFirst();
            long update = c.getLong(c.getColumnIndex(UPDATE));
            // Only a strictly newer time wins. Example: stored 100 and incoming 150 set the time,
            // text and status; incoming 90 or 100 changes nothing.
            if (time > update) {
                db.execSQL("update " + TABLE + " set " + UPDATE + "=?," + TEXT + "=?,"
                                + STATUS + "=" + String.valueOf(status)
                                + " where " + CHANNEL_ID + " = ? and " + SUBCHANNEL_ID + " = ? and " + CITYCODE + " = ? ",
                        new String[]{String.valueOf(time), msg, String.valueOf(channel_id), String.valueOf(subchannel_id), cityCode});
            }
        }
        c.close();
    }


    public Cursor getRoomInternal(int channel_id, int subchannel_id, String cityCode) {
        SQLiteDatabase db = getReadableDatabase();
        return getRoomInternal(db, channel_id, subchannel_id, cityCode);
    }

    /**
     * The primary key allows at most one matching row, and the caller must close the cursor.
     */
    public Cursor getRoomInternal(SQLiteDatabase db, int channel_id, int subchannel_id, String cityCode) {
        if (db == null) db = getReadableDatabase();
        Cursor c = db.rawQuery("select * from " + TABLE + " where " + CHANNEL_ID + " = ? and " + SUBCHANNEL_ID + " = ? and " + CITYCODE + " = ? order by `"
                + UPDATE + "` desc", new String[]{String.valueOf(channel_id), String.valueOf(subchannel_id), cityCode});
        return c;
    }

    /**
     * Looks a channel up by display name within one city. When several rows share that name, the
     * one with the latest update time is returned; with none, the result is null.
     */
    public MyChannel getRoom(String name, String cityCode) {
        MyChannel myChannel = null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("select * from " + TABLE + " where " + NAME + " = ? and " + CITYCODE + " = ? order by `"
                + UPDATE + "` desc", new String[]{name, cityCode});
        // On an empty result moveToFirst leaves the cursor past the end, which the check below
        // turns into null.
        c.moveToFirst();
        if (!c.isAfterLast()) {
            myChannel = convert(c);
        }
        c.close();
        return myChannel;
    }
}
