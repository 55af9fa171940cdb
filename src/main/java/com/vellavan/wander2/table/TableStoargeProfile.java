/*
 * Caches user profiles as JSON text in a SQLite file, one row per user id, together with the time
 * the row was saved in seconds. Each write serializes the fbUser with LoganSquare and stamps the
 * current time. The public insert methods first look up the id, then update an existing row or add
 * a new one; the array forms do this inside one transaction. Reads return raw cursors, or parsed
 * fbUser objects through getUser and CursorToUser, and isUpdateNeeded decides from a cursor row
 * whether the cached entry is older than ConstantValues.UPDATE_TIME.
 */
package com.vellavan.wander2.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.bluelinelabs.logansquare.LoganSquare;
import com.vellavan.wander2.ConstantValues;
import com.vellavan.wander2.Function;
import com.vellavan.wander2.model.fbUser;

import java.io.IOException;

public class TableStoargeProfile extends SQLiteOpenHelper {

    // Database Version
    public static final int DATABASE_VERSION = 1;


    public static final String DATABASE_NAME = "profile_store.db";
    public static final String TABLE = "profile_store";

    Context context;
    public static final String ID = BaseColumns._ID;
    /**
     * Holds the whole fbUser as serialized by LoganSquare; every read rebuilds the user from this
     * text alone.
     */
    public static final String DATA = "data"; // JSON
    /**
     * Stores seconds, computed as System.currentTimeMillis() / 1000 on every insert and update.
     */
    public static final String UPDATE = "update1"; // UNIX TIMESTAMP

    // Pour l'installation de la base
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE `" + TABLE + "` (" +
                    "`" + ID + "` INTEGER," +
                    "`" + DATA + "` TEXT, " +
                    "`" + UPDATE + "` INTEGER," +
                    "PRIMARY KEY(_id)" +
                    ");";

    public TableStoargeProfile(Context context) {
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
    private void insert(SQLiteDatabase db, ContentValues values){
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Looks up the id first: an existing row gets only DATA and the time refreshed, and a missing
     * one is inserted.
     */
    public void insert(fbUser user) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = get(db,user.getId());
        if(c.getCount() > 0)
            update(db,user);
        else
            insert(db, user);
        c.close();
    }

    /**
     * If serialization throws IOException, no row is written and the caller is not told.
     */
    private void insert(SQLiteDatabase db, fbUser row){
        try {
            ContentValues v = new ContentValues();
            v.put(ID, row.getId());
            v.put(DATA, LoganSquare.serialize(row));
            v.put(UPDATE, System.currentTimeMillis()/1000);
            insert(db,v);
        } catch (IOException e) {
        }
    }

    /**
     * Runs the same lookup-then-write per user inside one transaction, committed after the loop; a
     * null or empty array writes nothing.
     */
    public void insert(fbUser[] users){
        SQLiteDatabase db = getWritableDatabase();
        if(users != null && users.length > 0) {

            db.beginTransaction();
            for (fbUser user : users) {
                Cursor c = get(db,user.getId());
                if(c.getCount() > 0)
                    update(db,user);
                else
                    insert(db, user);
                c.close();
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Users whose id is not stored are skipped, so this never adds rows.
     */
    public void update(fbUser users[]) {
        SQLiteDatabase db = getWritableDatabase();
        if (users != null && users.length > 0) {
            db.beginTransaction();
            for (fbUser user : users) {
                Cursor c = get(db,user.getId());
                if (c.getCount() > 0)
                    update(db,user);
                c.close();
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }

    }
    public void update(fbUser user) {
        SQLiteDatabase db = getWritableDatabase();
        update(db,user);
    }

    /**
     * Keeps _id and rewrites DATA and the time; on IOException the stack trace is printed and the
     * row is left unchanged.
     */
    private void update(SQLiteDatabase db,fbUser row){
        try {

            ContentValues v = new ContentValues();
            v.put(DATA, LoganSquare.serialize(row));
            v.put(UPDATE, System.currentTimeMillis()/1000);
            db.update(TABLE,v,ID+"= ?", new String[]{String.valueOf(row.getId())});

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void update(SQLiteDatabase db, ContentValues values, int id) {
        db.update(TABLE, values, ID + "= ?", new String[]{String.valueOf(id)});
    }

    public void delete(fbUser user){
        SQLiteDatabase db = this.getReadableDatabase();
        db.execSQL("delete from "+TABLE+" where "+ID+" = ?",new String[]{String.valueOf(user.getId())});
    }
    public void delete(int id){
        SQLiteDatabase db = this.getReadableDatabase();
        db.execSQL("delete from "+TABLE+" where "+ID+" = ?",new String[]{String.valueOf(id)});
    }

    public void deleteAll(){
        SQLiteDatabase db = this.getReadableDatabase();
        db.execSQL("delete from "+TABLE+" ");
    }

    public Cursor getAll() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("select * from "+TABLE+" ", null);
        return c;
    }


    public Cursor get(int id){
        SQLiteDatabase db = this.getReadableDatabase();
        return get(db,id);
    }
    /**
     * Joins one "field like ?" per name with or and binds "%search%" to each. Fields a and b give
     * " where ( a like ? or b like ?)", because substring(3) cuts the leading " or". An empty
     * field array adds no where clause, so every row is returned.
     */
    public Cursor getSearch(String search, String field[]){
        SQLiteDatabase db = this.getReadableDatabase();
        String where = "";
        String param[] = new String[field.length];
        for(int i = 0; i < field.length;i++){
            where += " or " + field[i] + " like ?";
            param[i] = "%"+search+"%";
        }
        if(where.length() > 0){
            where = " where ("+where.substring(3)+")";
        }
        Cursor c = db.rawQuery("select * from " + TABLE + where+" ", param);
        return c;
    }
    /**
     * Returns null when the id is not stored or when its JSON fails to parse.
     */
    public fbUser getUser(int id) {
        fbUser user = null;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = get(db,id);
        if(c.getCount() > 0) {
            c.moveToFirst();
            String data = c.getString(c.getColumnIndex(DATA));
            try {
                user = LoganSquare.parse(data, fbUser.class);
            } catch (IOException e) {
            }
        }
        c.close();
        return user;
    }

    private Cursor get(SQLiteDatabase db,int id) {
        if (db == null) db = this.getReadableDatabase();
        Cursor c = db.rawQuery("select * from " + TABLE + " where "+ID+" = ?", new String[]{String.valueOf(id)});
        return c;
    }

    /**
     * Parses the row the cursor is on, and returns null before the first row, after the last row,
     * or on a parse failure.
     */
    public static fbUser CursorToUser(Cursor c){
        fbUser user = null;
        if(c.isBeforeFirst() == false && c.isAfterLast() == false){
            String data = c.getString(c.getColumnIndex(DATA));
            try {
                user = LoganSquare.parse(data, fbUser.class);
            } catch (IOException e) {
            }
        }
        return user;
    }

    /**
     * The cursor must already be on a row. For example, a stored time of 1000 with nowTS() at 5000
     * and UPDATE_TIME 3600 gives 4000 > 3600, so true; a difference exactly equal to UPDATE_TIME
     * gives false.
     */
    public static boolean isUpdateNeeded(Cursor c){
        int now = Function.nowTS();
        int ts = c.getInt(c.getColumnIndex(UPDATE));
        return now - ts > ConstantValues.UPDATE_TIME;
    }
}
