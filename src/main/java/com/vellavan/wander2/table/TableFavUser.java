/*
 * Keeps a local SQLite store of favourite users: each row holds a few searchable columns plus the
 * whole fbUser serialized to JSON by LoganSquare in data. Ids can first be queued as placeholder
 * rows with status 0 and no data, and getEmptyData hands back the oldest of those in seq order.
 * Once the full user is written through insert or update, the row gets status 1, which getAll and
 * getSearch filter on. The in-memory seq counter is seeded from the stored maximum at construction
 * and gives each new row its position; the fbUser-based updates leave seq untouched, so listing
 * order follows first insertion.
 */
package com.vellavan.wander2.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bluelinelabs.logansquare.LoganSquare;
import com.vellavan.wander2.model.fbUser;

import java.io.IOException;
import java.util.ArrayList;

public class TableFavUser extends SQLiteOpenHelper {

    public static final int DATABASE_VERSION = 1;

    public static final String DATABASE_NAME = "fav_user.db";
    public static final String TABLE = "fav_user";

    public static final String ID = "_id";
    public static final String USERNAME = "username";
    public static final String FIRSTNAME = "firstname";
    public static final String LASTNAME = "lastname";
    public static final String LOCATION = "location";
    public static final String INTEREST = "interest";
    public static final String DATA = "data";
    public static final String STATUS = "status";
    public static final String SEQ = "seq";


    /**
     * id is the primary key, so an insert with an existing id is dropped by CONFLICT_IGNORE; seq
     * orders every listing query.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE `" + TABLE + "` (" +
                    "`" + ID + "` INTEGER," +
                    "`" + USERNAME + "` TEXT," +
                    "`" + FIRSTNAME + "` TEXT, " +
                    "`" + LASTNAME + "` TEXT," +
                    "`" + LOCATION + "` TEXT, " +
                    "`" + INTEREST + "` TEXT," +
                    "`" + DATA + "` TEXT, " +
                    "`" + STATUS + "` INTEGER, " +
                    SEQ + " INTEGER," +
                    "PRIMARY KEY(" + ID + "));";


    Context context;

    /**
     * Next seq value to give a new row; seeded by getMaxSeq and incremented after each insert made
     * through this instance.
     */
    int seq;

    public TableFavUser(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;

        // Reading the maximum opens the database, creating it on first use, so construction
        // already touches disk.
        seq = getMaxSeq();
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(SQL_CREATE_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    private void insert(SQLiteDatabase db, ContentValues values) {
        db.insertWithOnConflict(TABLE, null,
                values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Upsert for one user: an existing id is overwritten in place and keeps its seq, while a new
     * id gets the next seq.
     */
    public void insert(fbUser user) {

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor c = get(db,user.getId());
        if(c.getCount()>0){
            update(db,user);
        }
        else{
            insert(db,user);
        }

        c.close();
    }

    /**
     * Writes a full row with status 1. If serialization throws IOException, nothing is stored and
     * seq is not advanced, because the increment comes after the insert.
     */
    private void insert(SQLiteDatabase db, fbUser user) {
        try {
            ContentValues values = new ContentValues();
            values.put(ID, user.getId());
            values.put(FIRSTNAME, user.getFirstname());
            values.put(LASTNAME, user.getLastname());
            values.put(USERNAME, user.getUsername());
            values.put(LOCATION, user.getCurrent_base().getName());
            values.put(DATA, LoganSquare.serialize(user));
            values.put(STATUS, 1);
            values.put(SEQ,seq);

            insert(db, values);

            seq++;
        } catch (IOException e) {

        }
    }

    /**
     * Queues bare ids as placeholders, each with status 0, no data and the next seq. Ids already
     * present, as placeholders or full rows, are skipped, so queuing [4, 9] when 4 exists adds
     * only 9. All rows go in one transaction; a null or empty list does nothing.
     */
    public void insert(ArrayList<Integer> users) {
        SQLiteDatabase db = this.getWritableDatabase();

        if(users!=null && users.size()>0){
            db.beginTransaction();
            for(int i : users){
                Cursor c = get(db,i);
                if(c.getCount()==0){
                    ContentValues values = new ContentValues();
                    values.put(ID, i);
                    values.put(STATUS,0);
                    values.put(SEQ,seq);

                    insert(db,values);

                    seq++;
                }

                c.close();
            }

            db.setTransactionSuccessful();
            db.endTransaction();

        }
    }

    /**
     * Batch upsert of full users inside one transaction, applying the same per-user rule as
     * insert(fbUser).
     */
    public void insert(fbUser [] users) {
        SQLiteDatabase db = this.getWritableDatabase();

        if(users!=null && users.length>0){
            db.beginTransaction();
            for(fbUser user : users){

                Cursor c = get(db,user.getId());
                if(c.getCount()>0){
                    update(db,user);
                }
                else{
                    insert(db,user);

                }

                c.close();
            }

            db.setTransactionSuccessful();
            db.endTransaction();

        }
    }

    /**
     * Like the batch insert, but it touches only ids already stored; unknown users are dropped
     * rather than added.
     */
    public void update(fbUser [] users) {
        SQLiteDatabase db = this.getWritableDatabase();

        if(users!=null && users.length>0){
            db.beginTransaction();
            for(fbUser user : users){

                Cursor c = get(db,user.getId());
                if(c.getCount()>0){
                    update(db,user);
                }

                c.close();
            }

            db.setTransactionSuccessful();
            db.endTransaction();

        }
    }

    public void update(fbUser user) {

        SQLiteDatabase db = this.getWritableDatabase();

        update(db,user);

    }

    /**
     * Rewrites every column except id and seq and sets status 1, which promotes a placeholder from
     * insert(ArrayList) into a listed row. Zero matching rows is not an error.
     */
    private void update(SQLiteDatabase db, fbUser user) {
        try {
            ContentValues values = new ContentValues();

            values.put(FIRSTNAME, user.getFirstname());
            values.put(LASTNAME, user.getLastname());
            values.put(USERNAME, user.getUsername());
            values.put(LOCATION, user.getCurrent_base().getName());
            values.put(DATA, LoganSquare.serialize(user));
            values.put(STATUS, 1);

            db.update(TABLE, values, ID + "= ?",
                    new String[]{String.valueOf(user.getId())});


        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes arbitrary columns for one id using a database handle the caller already holds, for
     * example one inside the caller's own transaction.
     */
    public void update(SQLiteDatabase db, ContentValues values, int id) {

        db.update(TABLE, values, ID + "= ?",
                new String[]{String.valueOf(id)});
    }

    public void delete(fbUser user) {
        SQLiteDatabase db = this.getReadableDatabase();
        db.execSQL("delete from " + TABLE + " where " + ID + " = ?", new String[]{String.valueOf(user.getId())});
    }

    public void delete(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        db.execSQL("delete from " + TABLE + " where " + ID + " = ?", new String[]{String.valueOf(id)});
    }

    public void deleteAll() {
        SQLiteDatabase db = this.getReadableDatabase();
        db.execSQL("delete from " + TABLE + " ");
    }

    /**
     * Returns only completed rows (status 1), in seq order; the caller must close the cursor.
     */
    public Cursor getAll() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("select * from " + TABLE + " where "+SEQ+">=0 and "+STATUS+"=1 order by " + SEQ + " asc", null);

        return c;
    }

    /**
     * Returns up to limit placeholder ids (status 0), oldest seq first; a limit of zero or less
     * means 30. Example: with placeholders at seq 3, 5 and 8 and a limit of 2, the result is the
     * ids at seq 3 and 5. The result is a list, empty when nothing matches.
     */
    public ArrayList<Integer> getEmptyData(int limit){
        if(limit<=0){
            limit = 30;
        }

        ArrayList<Integer> ids = new ArrayList<Integer>();

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor c = db.rawQuery("select "+ID+" from " + TABLE + " where "+STATUS+"=0 order by " + SEQ + " asc limit " + String.valueOf(limit), null);
        if (c != null && c.getCount() > 0) {
            int index = c.getColumnIndex(ID);
            c.moveToFirst();

            int i = 0;
            while (!c.isAfterLast()) {
                int id = c.getInt(index);
                ids.add(id);

                i++;

                c.moveToNext();
            }
        }

        if (c != null) c.close();

        return ids;
    }

    /**
     * The result is one above the stored maximum; for example, stored seqs up to 7 give 8.
     */
    private int getMaxSeq() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("select max(" + SEQ + ") as c from " + TABLE + " ", null);

        int i_max = 0;
        if (c.getCount() > 0) {
            c.moveToFirst();
            i_max = c.getInt(0) + 1;
        }

        c.close();

        return i_max;
    }



    public Cursor get(int id) {

        SQLiteDatabase db = this.getReadableDatabase();
        return get(db, id);

    }

    /**
     * Each entry of field is a column name inserted into the SQL text, and each gets its own
     * "%search%" argument; the conditions are joined with or. Example: fields {username,
     * firstname} with search "an" give where status=1 and (username like ? or firstname like ?),
     * with both arguments "%an%". An empty field array adds no where clause, so every row is
     * returned, placeholders included.
     */
    public Cursor getSearch(String search, String[] field) {
        SQLiteDatabase db = this.getReadableDatabase();
        String where = "";
        String[] q = new String[field.length];

        for (int i = 0; i < field.length; i++) {
            where += " or " + field[i] + " like ?";

            q[i] = "%" + search + "%";
        }

        if (where.length() > 0) {
            // drop the leading " or"
            where = " where "+STATUS+"=1 and (" + where.substring(3) + ")";
        }
        Cursor c = db.rawQuery("select * from " + TABLE + where+" order by "+SEQ+" asc", q);

        return c;
    }

    /**
     * Returns null when the id is not stored, has no data yet, or its data fails to parse.
     */
    public fbUser getUser(int id) {
        fbUser user = null;
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor c = get(db,id);
        if(c.getCount()>0){
            c.moveToFirst();
            int F_DATA = c.getColumnIndex(DATA);
            String data = c.getString(F_DATA);
            try {
                if (data != null) user = LoganSquare.parse(data,fbUser.class);
            } catch (IOException e) {

            }
        }

        c.close();

        return user;
    }

    /**
     * A null db falls back to a readable handle. The cursor has every column for that id, and the
     * caller must close it.
     */
    private Cursor get(SQLiteDatabase db, int id) {
        if (db == null) {
            db = this.getReadableDatabase();
        }

        Cursor c = db.rawQuery("select * from " + TABLE + " where " + ID + " = ?", new String[]{String.valueOf(id)});

        return c;
    }

   /**
    * Decodes the row the cursor currently points at. A cursor before its first row or after its
    * last row, or data that fails to parse, yields null. Callers position the cursor themselves,
    * for example while iterating getAll.
    */
   public static fbUser CursorToUser(Cursor c){
       fbUser user = null;
       if(!c.isBeforeFirst() && !c.isAfterLast()){
           int F_DATA = c.getColumnIndex(DATA);
           String data = c.getString(F_DATA);
           try {
               user = LoganSquare.parse(data,fbUser.class);
           } catch (IOException e) {

           }
       }

       return user;
   }
}
