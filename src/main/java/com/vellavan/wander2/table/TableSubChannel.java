/*
 * Stores sub-channels keyed by the pair of channel id and sub-channel id, in their own SQLite
 * file. Writes copy the SubChannel's fields into columns and also keep its toString() text in
 * DESC. Convert rebuilds the object from DESC alone with Gson, so the other columns serve
 * filtering and ordering. insert(SubChannel) and insert(ArrayList) look the pair up first, then
 * update or insert, the list inside one transaction; updates never change the key columns.
 */
package com.vellavan.wander2.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.vellavan.wander2.model.SubChannel;

import java.util.ArrayList;

/**
 * Table SubChannel, les sous-canaux
 */


public class TableSubChannel extends SQLiteOpenHelper {

    // Database Version
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "subchannel.db";
    public static final String TABLE = "subchannel";

    // Différent category de sous channel
    public static final int TYPE_INVITE = 0;
    public static final int TYPE_EVENT = 1;
    public static final int TYPE_CITY = 2;
    public static final int TYPE_INTEREST = 3;
    public static final int TYPE_SUBCHANNEL = 4;

    Context context;
    /**
     * CHANNEL_ID and SUBCHANNEL_ID together form the primary key, so the same sub-channel id can
     * exist under several channels.
     */
    public static final String CHANNEL_ID = "channel_id";
    public static final String SUBCHANNEL_ID = "subchannel_id";
    public static final String CHANNEL_TYPE = "channel_type";
    public static final String NAME = "name";
    public static final String PHOTO_URL = "photo_url";
    public static final String STATUS = "status";

    public static final String INVITER_NAME = "inviter_name";
    public static final String INVITER_PHOTO = "inviter_photo";
    /**
     * desc is an SQL keyword, so the create statement quotes every column name in backticks.
     */
    public static final String DESC = "desc";

    /**
     * getAll sorts on this column, highest first.
     */
    public static final String COUNT = "count";

    // Pour l'installation de la base
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE `" + TABLE + "` (" +
                    "`" + CHANNEL_ID + "` INTEGER," +
                    "`" + SUBCHANNEL_ID + "` INTEGER," +
                    "`" + NAME + "` TEXT," +
                    "`" + PHOTO_URL + "` TEXT," +
                    "`" + CHANNEL_TYPE + "` INTEGER, " +
                    "`" + COUNT + "` INTEGER, " +
                    "`" + STATUS + "` INTEGER," +
                    "`" + INVITER_NAME + "` TEXT," +
                    "`" + INVITER_PHOTO + "` TEXT," +
                    "`" + DESC + "` TEXT," +
                    "PRIMARY KEY (" + CHANNEL_ID + "," + SUBCHANNEL_ID + ")" +
                    ");";

    public TableSubChannel(Context context) {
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
     * REPLACE works on the composite key: a row with the same channel and sub-channel pair is
     * replaced whole.
     */
    public void insert(SQLiteDatabase db, ContentValues values) {
        if (db == null) db = this.getWritableDatabase();
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The row is matched on both key columns, and update(db, SubChannel) never puts them in
     * values, so a row's key does not change.
     */
    private void update(SQLiteDatabase db, int channel_id, int subchannel_id, ContentValues values) {
        if (db == null) db = this.getWritableDatabase();
        db.update(TABLE, values, CHANNEL_ID + "= ? and " + SUBCHANNEL_ID + " = ?", new String[]{String.valueOf(channel_id), String.valueOf(subchannel_id)});
    }

    /**
     * Récuperation de la data pour un chanel + subchannel specifique
     *
     * @param channel_id
     * @param subchannel_id
     * @return
     */
    public Cursor getID(int channel_id, int subchannel_id) {
        // Parameters bind in placeholder order, so the sub-channel id comes first and the channel
        // id second. The caller must close the cursor.
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("select * from " + TABLE + " where " + SUBCHANNEL_ID + " = ? and " + CHANNEL_ID + " = ? ", new String[]{String.valueOf(subchannel_id), String.valueOf(channel_id)});
        return c;
    }

    /**
     * Recuperation d'un object SubChannel uniquement avec les ID
     *
     * @param channel_id
     * @param subchannel_id
     * @return
     */
    public SubChannel getIDObject(int channel_id, int subchannel_id) {
        SubChannel subChannel = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("select * from " + TABLE + " where " + SUBCHANNEL_ID + " = ? and " + CHANNEL_ID + " = ? ", new String[]{String.valueOf(subchannel_id), String.valueOf(channel_id)});
        // With no row the result stays null. Otherwise the cursor is moved onto the first row
        // before Convert reads it, because Convert does not move it.
        if (c.getCount() > 0) {
            c.moveToFirst();
            subChannel = Convert(c);
        }
        c.close();
        return subChannel;
    }

    /**
     * Recuperation d'un object SubChannel avec les nom
     *
     * @param channel_id
     * @param subchannel_name
     * @return
     */
    public SubChannel getIDObject(int channel_id, String subchannel_name) {
        SubChannel subChannel = null;
        SQLiteDatabase db = this.getReadableDatabase();
        // A name without wildcards matches while ignoring ASCII letter case, and any % or _ in the
        // name acts as a wildcard; only the first matching row is converted.
        Cursor c = db.rawQuery("select * from " + TABLE + " where " + NAME + " like ? and " + CHANNEL_ID + " = ? ", new String[]{subchannel_name, String.valueOf(channel_id)});
        if (c.getCount() > 0) {
            c.moveToFirst();
            subChannel = Convert(c);
        }
        c.close();
        return subChannel;
    }

    /**
     * Insertion d'un Subchannel s'il n'existe pas, sinon mise à jour
     *
     * @param channel
     */
    public void insert(SubChannel channel) {
        // The pair's existence decides between a new row and an update of the existing one; the
        // lookup cursor is closed afterwards.
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = getID(channel.getChannel_id(), channel.getId());
        if (c.getCount() == 0) {
            insert(db, channel);
        } else {
            update(db, channel);
        }
        c.close();
    }

    public void update(SubChannel channel) {
        SQLiteDatabase db = getWritableDatabase();
        update(db, channel);
    }

    /**
     * STATUS always starts at 0. DESC takes subchannel.toString(), and it is the only column
     * Convert reads back.
     */
    public void insert(SQLiteDatabase db, SubChannel subchannel) {
        ContentValues v = new ContentValues();
        v.put(CHANNEL_ID, subchannel.getChannel_id());
        v.put(NAME, subchannel.getName());
        v.put(CHANNEL_TYPE, subchannel.getChannel_type());
        v.put(COUNT, subchannel.getCount());
        v.put(STATUS, 0);
        v.put(INVITER_NAME, subchannel.getInviter_name());
        v.put(INVITER_PHOTO, subchannel.getInviter_photo());
        v.put(DESC, subchannel.toString());
        v.put(SUBCHANNEL_ID, subchannel.getId());
        insert(db, v);
    }

    /**
     * STATUS is reset to 0 on every update, and DESC is rewritten so that Convert returns the new
     * state.
     */
    public void update(SQLiteDatabase db, SubChannel channel) {
        ContentValues v = new ContentValues();

        v.put(NAME, channel.getName());
        v.put(CHANNEL_TYPE, channel.getChannel_type());
        v.put(COUNT, channel.getCount());
        v.put(STATUS, 0);
        v.put(INVITER_NAME, channel.getInviter_name());
        v.put(INVITER_PHOTO, channel.getInviter_photo());
        v.put(DESC, channel.toString());
        update(db, channel.getChannel_id(), channel.getId(), v);
    }

    /**
     * A null or empty list does nothing. Otherwise each item is upserted as in insert(SubChannel),
     * inside one transaction committed after the loop.
     */
    public void insert(ArrayList<SubChannel> channels) {
        if (channels != null && channels.size() > 0) {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            for (SubChannel channel : channels) {
                Cursor c = getID(channel.getChannel_id(), channel.getId());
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


    public void deleteAll(int channel_id) {
        SQLiteDatabase db = this.getReadableDatabase();
        // Only the rows of the given channel are removed; other channels keep their sub-channels.
        db.execSQL("delete from " + TABLE + " where " + CHANNEL_ID + "= ?", new String[]{String.valueOf(channel_id)});
    }

    /**
     * Récuperation de tout les subChannel lié au channel_id
     *
     * @param channel_id
     * @return
     */
    public Cursor getAll(int channel_id) {
        SQLiteDatabase db = this.getReadableDatabase();
        // count is quoted in backticks here to match the quoted column in the create statement.
        Cursor c = db.rawQuery("select * from " + TABLE + " where " + CHANNEL_ID + "= ? order by `" + COUNT + "` desc", new String[]{String.valueOf(channel_id)});
        return c;
    }

    /**
     * Construction d'un object SubChannel
     *
     * @param c
     * @return
     */
    public static SubChannel Convert(Cursor c) {
        // A null cursor, or one after the last row, gives null; otherwise Gson parses the DESC
        // text into a new SubChannel.
        SubChannel subChannel = null;
        Gson gson = new Gson();
        if (c != null && !c.isAfterLast()) {
            String json = c.getString(c.getColumnIndex(DESC));
            subChannel = gson.fromJson(json, SubChannel.class);
        }
        return subChannel;
    }
}
