/*
 * Stores a list of languages, each with a name and a short code, in its own SQLite database. It
 * offers lookups by code, by name prefix, and by name prefix while excluding given languages.
 * Batch insertion adds only codes not already present, and convert turns the current cursor row
 * back into a Language.
 */
package com.vellavan.wander2.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.vellavan.wander2.model.Language;

public class TableLanguage extends SQLiteOpenHelper {
    public static final int DATABASE_VERSION = 1;

    public static final String DATABASE_NAME = "languages.db";
    public static final String TABLE = "Languages";

    public static final String ID = "_id";
    public static final String NAME = "name";
    public static final String SHORT = "short";


    /**
     * id is an INTEGER PRIMARY KEY, so SQLite assigns it when an insert leaves it out, as
     * insert(SQLiteDatabase, Language) does.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE `"+TABLE+"` (" +
                    "`"+ID+"` INTEGER PRIMARY KEY," +
                    "`"+NAME+"` TEXT," +
                    "`"+SHORT+"` TEXT);";

    Context context;


    public TableLanguage(Context context){
        super(context, DATABASE_NAME,null, DATABASE_VERSION);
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
     * A null db opens a writable one; rows that conflict with the primary key are ignored rather
     * than raising an error.
     */
    public void insert(SQLiteDatabase db,ContentValues values){
        if(db ==null){
            db = this.getWritableDatabase();
        }

        db.insertWithOnConflict(TABLE, null,
                values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void insert(SQLiteDatabase db, Language lang){
        ContentValues values = new ContentValues();
        values.put(NAME,lang.getName());
        values.put(SHORT,lang.getShort1());

        insert(db,values);
    }

    /**
     * Each language is looked up by short code first and skipped if that code is present, so a
     * code repeated in the array or already in the table is stored once. All inserts share one
     * transaction.
     */
    public void insert(Language[] langs){
        SQLiteDatabase db = this.getWritableDatabase();

       if(langs!=null && langs.length> 0){
            db.beginTransaction();

           for(Language lang : langs){
               Cursor c = getShort(lang.getShort1());
               if(c.getCount()==0){
                   insert(db,lang);
               }

               c.close();
           }

           db.setTransactionSuccessful();
           db.endTransaction();

       }
    }

    public void delete( int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        db.execSQL("delete  from " +TABLE+ " where "+ID+" = ?", new String[]{String.valueOf(id)});
    }

    public void deleteAll(){
        SQLiteDatabase db = this.getReadableDatabase();
        db.execSQL("delete from " + TABLE);
    }

    public  Cursor getAll(){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("select * from " + TABLE+" order by name asc", null);

        return c;
    }

    public Cursor getShort(String short1){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("select * from "+TABLE+" where "+SHORT+" = ? order by name asc",new String[]{short1});

        return c;
    }

    public Cursor getName(String name){
        SQLiteDatabase db = this.getReadableDatabase();
        // Prefix match: "Ge" finds names starting with Ge, and SQLite LIKE ignores ASCII case.
        Cursor c = db.rawQuery("select * from "+TABLE+" where "+NAME+" like ? order by name asc",new String[]{name+"%"});

        return c;
    }

    /**
     * A null cursor, or one not positioned on a row, gives null; otherwise only name and short are
     * copied.
     */
    public Language convert(Cursor c){
        Language lang = null;

        if(c==null || c.isAfterLast() || c.isBeforeFirst()){

        }
        else{
            lang = new Language();
            int F_NAME = c.getColumnIndex(NAME);
            lang.setName(c.getString(F_NAME));

            int F_SHORT = c.getColumnIndex(SHORT);
            lang.setShort1(c.getString(F_SHORT));
        }

        return lang;
    }

    /**
     * Builds an exclusion list plus a prefix filter, with one placeholder per name. Example: names
     * English and French with query "Ge" give where name != ? AND name != ? and name like ?, with
     * arguments English, French and Ge%. An empty array keeps only the prefix filter. A null array
     * drops both the where clause and the query, returning every language.
     */
    public Cursor getWithout(Language[] names,String query){
        String sql = "";

        String [] ns = null;
        if(names!=null){
            ns = new String[names.length+1];

            for(int i =0;i<names.length;i++){

                ns[i] = names[i].getName();

                if(i > 0){
                    sql+=" AND name != ?";
                }
                else{
                    sql+="name != ?";
                }
            }

            if(sql.length()>0){
                sql+=" and";
            }

            sql += " "+NAME+" like ?";

            ns[names.length] = query+"%";

            if(sql.length()>0){
                sql = " where "+sql;
            }
        }

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("select * from "+TABLE+sql+" order by name asc",ns);

        return c;
    }

}
