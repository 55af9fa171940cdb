/*
 * Exposes a city and country list from a prebuilt SQLite file shipped in the app assets. onCreate
 * creates nothing, so the table comes from the file that create_database copies into the database
 * directory. getAll and find then query that file.
 */
package com.vellavan.wander2.table;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class TableLocation extends SQLiteOpenHelper {
    public static final int DATABASE_VERSION = 1;

    public static final String DATABASE_NAME = "location.db";
    public static final String TABLE = "country";


    public static final String CITY = "city";
    public static final String COUNTRY = "country";

    Context context;

    public TableLocation(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    public  Cursor getAll(){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("select * from "+TABLE+" ",null);

        return c;
    }

    // copies the bundled database from the assets into the app's database directory
    public static boolean create_database(Context context) {
        boolean isCreated = false;

        String path = context.getDatabasePath(DATABASE_NAME).toString();
        File file = new File(path);

        try {
            File directory = file.getParentFile();
            if (!directory.exists()) {
                directory.mkdirs();
            }

            // The whole asset is read into one buffer sized by available() and then written out,
            // replacing any file already at that path. Any IOException is printed, and the method
            // then returns false.
            InputStream inputStream = context.getAssets().open(DATABASE_NAME);

            int size = inputStream.available();
            byte[] buffer = new byte[size];
            new DataInputStream(inputStream).readFully(buffer);
            inputStream.close();

            FileOutputStream fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(buffer);
            fileOutputStream.flush();
            fileOutputStream.close();

            isCreated = true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return isCreated;
    }

    public Cursor find(String text){
        SQLiteDatabase db = this.getReadableDatabase();
        // rowid is exposed as _id because Android's CursorAdapter needs a column with that name;
        // matching is by city prefix.
        return db.rawQuery("select rowid as _id,* from "+TABLE+" where city like ? order by city asc",new String[]{text+"%"});
    }
}
