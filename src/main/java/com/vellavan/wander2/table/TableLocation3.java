/*
 * Caches locations as an id, a code and a name in a small SQLite table keyed by the text id.
 * Inserts check for an existing code: a new code adds a row, and a known one rewrites code and
 * name through update, which matches on the location's id. Readers look up by id, code, exact name
 * or name prefix, and getAllString lists one name per code.
 */
package com.vellavan.wander2.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.vellavan.wander2.model.Location2;

import java.util.ArrayList;

public class TableLocation3 extends SQLiteOpenHelper {
    public static final int DATABASE_VERSION = 1;

    public static final String DATABASE_NAME = "location3.db";
    public static final String TABLE = "country";


    public static final String G_ID = "g_id";
    public static final String CODE = "code";
    public static final String NAME = "name";


    /**
     * g_id is the text primary key; code has no unique constraint, which is why insert checks for
     * it with a query.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE `"+ TABLE+"` ("+
            "`"+G_ID+"` TEXT PRIMARY KEY," +
            "`"+ CODE +"` TEXT," +
            "`"+ NAME +"` TEXT);";

    Context context;

    public TableLocation3(Context context) {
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
     * A null db opens a writable one; a g_id that already exists makes the insert a no-op.
     */
    public void insert(SQLiteDatabase db, ContentValues values){
        if(db ==null){
            db = this.getWritableDatabase();
        }

        db.insertWithOnConflict(TABLE, null,
                values, SQLiteDatabase.CONFLICT_IGNORE);
    }


    public void insert(Location2 location){
        SQLiteDatabase db = this.getWritableDatabase();

        insert(db,location);
    }

    /**
     * No transaction wraps the loop, so each location is committed on its own.
     */
    public void insert(ArrayList<Location2> locations) {

        SQLiteDatabase db = this.getWritableDatabase();

       for(Location2 location : locations){
           insert(db,location);
       }
    }

    /**
     * Decides by code: if no row has this code, a new row is inserted; otherwise update is called,
     * and it selects rows by the location's id.
     */
    private void insert(SQLiteDatabase db,Location2 location){
        Cursor c = getCode(location.getCode());
        if (c.getCount() == 0) {
            ContentValues values = new ContentValues();
            values.put(G_ID, location.getId());
            values.put(CODE, location.getCode());
            values.put(NAME, location.getName());

            insert(db, values);
        }
        else{
            update(db,location);
        }

        c.close();
    }

    public void update(Location2 loc){
        SQLiteDatabase db = this.getWritableDatabase();
        update(db,loc);
    }

    public void update(SQLiteDatabase db,Location2 loc){
        ContentValues values = new ContentValues();
        values.put(CODE, loc.getCode());
        values.put(NAME, loc.getName());

        db.update(TABLE, values, G_ID + "= ?",
                new String[]{String.valueOf(loc.getId())});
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
     * The int is turned into text to match the text g_id, so 12 matches a stored value of "12".
     */
    public Cursor get(int id){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("select * from "+TABLE+" where "+G_ID+" = ? ",new String[]{String.valueOf(id)});

        return c;
    }

    public Cursor getCode(String code){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("select * from "+TABLE+" where "+CODE+" = ? ",new String[]{code});

        return c;
    }

    /**
     * Returns the code of the first row whose name matches exactly, or an empty string when none
     * does.
     */
    public String getCodeByName(String name){
        String cityCode = "";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("select * from "+TABLE+" where "+NAME+" = ?",new String[]{name});
        if(c.getCount()>0){
            c.moveToFirst();
            int F_CODE = c.getColumnIndex(CODE);
            cityCode = c.getString(F_CODE);
        }

        c.close();

        return cityCode;
    }

    public Cursor find(String text){
        SQLiteDatabase db = this.getReadableDatabase();
        // Name-prefix search, with rowid exposed as _id for Android's CursorAdapter.
        return db.rawQuery("select rowid as _id,* from "+TABLE+" where "+NAME+" like ? order by "+NAME+" asc",new String[]{text+"%"});
    }

    /**
     * group by code keeps one row per code, so each code contributes one name; an empty table
     * gives an empty list.
     */
    public ArrayList<String> getAllString(){
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<String> list = new ArrayList<String>();
        Cursor c = db.rawQuery("select * from "+TABLE + " group by "+CODE,null);
        int F_CITY  ;
        c.moveToFirst();

        F_CITY = c.getColumnIndex(NAME);
        while(!c.isAfterLast()){
            String city = c.getString(F_CITY);

            list.add(city);

            c.moveToNext();
        }

        c.close();

        return list;
    }
}
