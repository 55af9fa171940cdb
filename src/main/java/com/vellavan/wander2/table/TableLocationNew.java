/*
 * Stores places with a text id, city, country, path and name in a local SQLite table. insert adds
 * a row only for an id not yet stored and leaves an existing row untouched. The update overloads
 * rewrite either all four fields or just path for a given id, and the overloads that take a
 * SQLiteDatabase let a caller reuse a handle it already holds. Lookups go by id or by exact city
 * and country.
 */
package com.vellavan.wander2.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TableLocationNew extends SQLiteOpenHelper {
    public static final int DATABASE_VERSION = 1;

    public static final String DATABASE_NAME = "location2.db";
    public static final String TABLE = "country";


    public static final String G_ID = "g_id";
    public static final String CITY = "city";
    public static final String COUNTRY = "country";
    public static final String PATH = "path";
    public static final String NAME = "name";


    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE `"+ TABLE+"` ("+
            "`"+G_ID+"` TEXT PRIMARY KEY,"+
            "`"+ CITY +"` TEXT," +
            "`"+COUNTRY+"` TEXT," +
            "`"+ PATH +"` TEXT," +
            "`"+ NAME +"` TEXT);";

    Context context;

    public TableLocationNew(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(SQL_CREATE_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    /**
     * Uses plain insert, and any exception is swallowed, so a failed insert is not reported to the
     * caller.
     */
    public void insert(SQLiteDatabase db, ContentValues values){
        if(db ==null){
            db = this.getWritableDatabase();
        }

        try {
           db.insert(TABLE, null, values);
        } catch (Exception e){

        }
    }

    /**
     * Inserts only when g_id is unknown. For a known id the row is read but nothing is written, so
     * a changed city, country, path or name needs one of the update methods.
     */
    public void insert(String g_id,String city,String country,String path,String name){
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor c = getID(g_id);
        if (c.getCount() == 0) {
            ContentValues values = new ContentValues();
            values.put(G_ID, g_id);
            values.put(CITY, city);
            values.put(COUNTRY, country);
            values.put(PATH, path);
            values.put(NAME, name);

            insert(db, values);
        }
        else {
            c.moveToFirst();
            int F_CITY = c.getColumnIndex(CITY);
            int F_COUNTRY = c.getColumnIndex(COUNTRY);

            String city1 = c.getString(F_CITY);
            String country1 = c.getString(F_COUNTRY);
        }

        c.close();
    }


    /**
     * Overwrites city, country, path and name for g_id; an unknown id matches no row and changes
     * nothing.
     */
    public void update(String g_id,String city,String country,String path, String name){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(CITY,city);
        values.put(COUNTRY,country);
        values.put(PATH, path);
        values.put(NAME, name);

        db.update(TABLE,values,G_ID+"= ?",new String[]{g_id});
    }

    /**
     * Changes only path and leaves the other columns as they are.
     */
    public void update(String g_id,String path){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(PATH, path);

        db.update(TABLE,values,G_ID+"= ?",new String[]{g_id});
    }

    /**
     * Same as the four-field update but runs on the given db, for example one inside the caller's
     * transaction.
     */
    public void update(SQLiteDatabase db,String g_id,String city,String country,String path,String name){
        ContentValues values = new ContentValues();
        values.put(CITY,city);
        values.put(COUNTRY,country);
        values.put(PATH, path);
        values.put(NAME, name);

        db.update(TABLE,values,G_ID+"= ?",new String[]{g_id});
    }

    public void update(SQLiteDatabase db,String g_id,String path){
        ContentValues values = new ContentValues();
        values.put(PATH, path);

        db.update(TABLE,values,G_ID+"= ?",new String[]{g_id});
    }

    public void delete(String g_id){
        SQLiteDatabase db = this.getReadableDatabase();
        db.execSQL("delete from "+TABLE+" where "+G_ID+" = ?",new String[]{g_id});
    }

    public void deleteAll(){
        SQLiteDatabase db = this.getReadableDatabase();
        db.execSQL("delete from "+TABLE);
    }

    public  Cursor getAll(){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("select * from "+TABLE+" ",null);

        return c;
    }

    /**
     * Both city and country must match exactly.
     */
    public Cursor get(String city,String country){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("select * from "+TABLE+" where "+CITY+" = ? and "+COUNTRY+" = ?",new String[]{city,country});

        return c;
    }

    /**
     * The cursor has zero or one row because g_id is the primary key; the caller closes it.
     */
    public Cursor getID(String g_id){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("select * from "+TABLE+" where "+G_ID+" = ? ",new String[]{g_id});

        return c;
    }
}
