/*
 * Caches channel invitations in a local SQLite table keyed by each invitation's text id. The
 * channel, subchannel and inviter id are copied into columns for lookups, and the full invitation
 * is stored as its toString output in the JSON column. convert parses that column back with
 * LoganSquare, so toString must produce JSON that LoganSquare can read for ChannelInvite. Writes
 * upsert by id: the id is looked up first, then a row is inserted or rewritten, singly or for a
 * whole list inside one transaction.
 */
package com.vellavan.wander2.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bluelinelabs.logansquare.LoganSquare;
import com.vellavan.wander2.model.ChannelInvite;

import java.io.IOException;
import java.util.ArrayList;

public class TableChannelInvitation extends SQLiteOpenHelper {
    public static final int STATUS_NONE = 0;
    public static final int STATUS_JOIN = 1;
    Context context;
    public TableChannelInvitation(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "channel_invite.db";
    /**
     * Primary key, filled from ChannelInvite.getId().
     */
    public static final String ID = "id";
    public static final String CHANNEL_ID = "channel_id";
    public static final String SUBCHANNEL_ID = "subchannel_id";
    /**
     * Filled from getInviter_id() on insert and update.
     */
    public static final String INVITE_ID = "invite_id";
    public static final String JSON = "json";

    public static final int TYPE_EVENT = 1;
    public static final int TYPE_CITY = 2;
    public static final int TYPE_INVITE = 0;
    public static final int TYPE_INTEREST = 3;
    public static final int TYPE_SUBCHANNEL = 4;



    public static final String TABLE = "channel_invite";
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE `" + TABLE + "` (" +
                    "`" + ID + "` TEXT PRIMARY KEY, " +
                    "`" + CHANNEL_ID + "` INTEGER," +
                    "`" + SUBCHANNEL_ID + "` INTEGER," +
                    "`" + INVITE_ID + "` INTEGER," +
                    "`" + JSON + "` TEXT);";

    /**
     * A second insert with an id already stored is dropped without error.
     */
    public void insert(SQLiteDatabase db, ContentValues values){
        if (db==null) db = this.getWritableDatabase();
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Rewrites the row whose ID equals id; an unknown id changes nothing.
     */
    private void update(SQLiteDatabase db, String id, ContentValues values){
        if (db==null) db = this.getWritableDatabase();
        db.update(TABLE, values, ID + "= ?", new String[]{id});
    }

    /**
     * Matches the ID primary key column, so at most one row comes back. The caller must close the
     * cursor.
     */
    public Cursor getID(String invite_id){
        SQLiteDatabase db = this.getReadableDatabase();

        String whereClause = ID + " = ? ";
        Cursor c = db.rawQuery("select * from " + TABLE + " where " + whereClause, new String[]{invite_id});
        return c;
    }

    /**
     * Matches the inviter, channel and subchannel columns; none of these is a key, so more than
     * one row can match.
     */
    public Cursor getID(int invite_id, int channel_id, int subchannel_id){
        SQLiteDatabase db = this.getReadableDatabase();

        String whereClause = INVITE_ID + " = ? and " + CHANNEL_ID + " = ? and " + SUBCHANNEL_ID + " = ? ";
        Cursor c = db.rawQuery("select * from " + TABLE + " where " + whereClause, new String[]{String.valueOf(invite_id), String.valueOf(channel_id), String.valueOf(subchannel_id)});
        return c;
    }

    /**
     * Upsert by id: it inserts when the id is absent and rewrites the row otherwise, then closes
     * the lookup cursor.
     */
    public void insert(ChannelInvite channel){
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor c = getID(channel.getId());
        if (c.getCount()==0){
            insert(db, channel);
        }else{
            update(db, channel);
        }
        c.close();

    }

    public void update(ChannelInvite channel){
        SQLiteDatabase db = this.getWritableDatabase();
        update(db, channel);
    }

    /**
     * Builds a full row including the id, which becomes the primary key value.
     */
    public void insert(SQLiteDatabase db, ChannelInvite channel){
        ContentValues v = new ContentValues();
        v.put(ID, channel.getId());
        v.put(CHANNEL_ID, channel.getChannel_id());
        v.put(SUBCHANNEL_ID, channel.getSubchannel_id());
        v.put(INVITE_ID, channel.getInviter_id());
        v.put(JSON, channel.toString());
        insert(db, v);
    }

    /**
     * Leaves ID out because it selects the row; the other columns and the JSON are replaced.
     */
    public void update(SQLiteDatabase db, ChannelInvite channel){
        ContentValues v = new ContentValues();
        v.put(CHANNEL_ID, channel.getChannel_id());
        v.put(SUBCHANNEL_ID, channel.getSubchannel_id());
        v.put(INVITE_ID, channel.getInviter_id());
        v.put(JSON, channel.toString());
        update(db, channel.getId(), v);
    }
    /**
     * Upserts every invitation inside one transaction, so the writes are committed together. A
     * null or empty list writes nothing. Unlike the channel table, the objects are stored as
     * given, without changes.
     */
    public void insert(ArrayList<ChannelInvite> channels){
        if (channels!=null&&channels.size()>0) {
            SQLiteDatabase db = this.getWritableDatabase();
            db.beginTransaction();
            for (ChannelInvite channel : channels) {
                Cursor c = getID(channel.getId());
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

    /**
     * Removes all cached invitations.
     */
    public void deleteAll(){
        SQLiteDatabase db = this.getReadableDatabase();
        db.execSQL("delete from " + TABLE);

    }

    /**
     * Deletes only a row whose ID, CHANNEL_ID and SUBCHANNEL_ID all match the arguments; here the
     * first argument is compared with ID, not INVITE_ID.
     */
    public void delete(String invite_id, int channel_id, int subchannel_id){
        SQLiteDatabase db = this.getReadableDatabase();
        String whereClause = ID + " = ? and " + CHANNEL_ID + " = ? and " + SUBCHANNEL_ID + " = ? ";
        db.execSQL("delete from " + TABLE + " where " + whereClause, new String[]{invite_id, String.valueOf(channel_id), String.valueOf(subchannel_id)});
    }

    /**
     * Returns every invitation in no set order.
     */
    public Cursor getAll(){
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor c = db.rawQuery("select * from " + TABLE + " ", null);
        return c;
    }

    /**
     * Returns null when no row has this id.
     */
    public ChannelInvite getIDObject(String id){
        ChannelInvite channel = null;

        Cursor c = getID(id);
        if (c.getCount()>0){
            c.moveToFirst();
            channel = convert(c);
        }
        c.close();
        return channel;
    }
    /**
     * When several rows match the triple, only the first is converted.
     */
    public ChannelInvite getIDObject(int invite_id, int channel_id, int subchannel_id){
        ChannelInvite channel = null;

        Cursor c = getID(invite_id, channel_id, subchannel_id);
        if (c.getCount()>0){
            c.moveToFirst();
            channel = convert(c);
        }
        c.close();
        return channel;
    }

    /**
     * Parses the JSON column of the current row. It returns null for a null cursor, for a cursor
     * past its last row, or when LoganSquare throws an IOException, which is printed rather than
     * rethrown.
     */
    public static ChannelInvite convert(Cursor c){
        ChannelInvite channel = null;
        if (c!=null&&!c.isAfterLast()){
            String json = c.getString(c.getColumnIndex(TableChannelInvitation.JSON));
            try {
                channel = LoganSquare.parse(json, ChannelInvite.class);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return channel;
    }
}
