/*
 * Caches discovery destinations in a local SQLite table keyed by place id. Display fields sit in
 * their own columns, the whole object is serialized by LoganSquare into data, and a join flag sits
 * beside them. The list insert looks each place up and either inserts it with the flag cleared or
 * updates it, and updates leave the flag alone. setJoin then sets the flag to 1 for the given ids.
 * convert parses data back into a Discovery for the row the cursor is on.
 */
package com.vellavan.wander2.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bluelinelabs.logansquare.LoganSquare;
import com.vellavan.wander2.model.Discovery;

import java.io.IOException;
import java.util.ArrayList;

public class TableDiscovery extends SQLiteOpenHelper {
	
	Context context;
	
	public static final String TABLE = "destination";
	
	public static final String ID = "_id";
	public static final String NAME = "name";
	public static final String PHOTO = "photo";
	public static final String CREDIT = "credit";
	public static final String TITLE = "title";
	public static final String DESC = "description";
	public static final String CHAT_COUNT = "chat_count";
	public static final String LOCAL_COUNT = "local_count";
	public static final String TRAVELER_COUNT = "traveler_count";
	public static final String FLAG_JOIN = "FLAG_JOIN";
	public static final String DATA = "data";
	
	public static final int DATABASE_VERSION = 1;
	public static final String DATABASE_NAME = "destination.db";

    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE `" + TABLE + "` ("
            		+ "`" + ID + "` INTEGER PRIMARY KEY,"
            		+ "`" + NAME + "` TEXT,"
            		+ "`" + PHOTO + "` TEXT,"
            		+ "`" + CREDIT + "` TEXT,"
            		+ "`" + TITLE + "` TEXT,"
            		+ "`" +  DESC + "` TEXT,"
            		+ "`" + CHAT_COUNT + "` INTEGER,"
            		+ "`" + LOCAL_COUNT + "` INTEGER,"
            		+ "`" + TRAVELER_COUNT + "` INTEGER,"
            		+ "`" + DATA + "` TEXT," 
            		+ "`" + FLAG_JOIN + "` INTEGER"             		
            		+ ");";

    public TableDiscovery(Context context){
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
	 * Conflict-ignore keeps the existing row when the place id is already stored.
	 */
	private void insert(SQLiteDatabase db, ContentValues values) {
		if (db == null) db = getWritableDatabase();
    	
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}
	
	/**
	 * Writes only the columns present in values, so a caller can change a single field, as setJoin
	 * does with the flag.
	 */
	private void update(SQLiteDatabase db, int id, ContentValues values) {
		if (db == null) db = getWritableDatabase();
		
		db.update(TABLE, values, ID + "= ?", new String[]{String.valueOf(id)});
	}



	/**
	 * A new row always starts with FLAG_JOIN at 0; if serialization throws, the exception is
	 * printed and no row is written.
	 */
	public void insert(SQLiteDatabase db, Discovery d) {
		try {
            ContentValues v = new ContentValues();

            v.put(ID, d.getPlace_id());
            v.put(NAME, d.getChannel_name());
            v.put(PHOTO, d.getDestination_photo());
            v.put(CREDIT, d.getDestination_photo_credit());
            v.put(TITLE, d.getTitle());
            v.put(DESC, d.getDescription());
            v.put(CHAT_COUNT, d.getChatter_count());
            v.put(LOCAL_COUNT, d.getLocal_count());
            v.put(TRAVELER_COUNT, d.getTraveller_count());
            v.put(DATA, LoganSquare.serialize(d));
            v.put(FLAG_JOIN, 0);

            insert(db, v);
        } catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * FLAG_JOIN is not included, so a flag already set to 1 survives a refresh of the same place;
	 * if serialization fails, nothing is updated.
	 */
	public void update(SQLiteDatabase db, Discovery d) {
		try {
            ContentValues v = new ContentValues();

            v.put(NAME, d.getChannel_name());
            v.put(PHOTO, d.getDestination_photo());
            v.put(CREDIT, d.getDestination_photo_credit());
            v.put(TITLE, d.getTitle());
            v.put(DESC, d.getDescription());
            v.put(CHAT_COUNT, d.getChatter_count());
            v.put(LOCAL_COUNT, d.getLocal_count());
            v.put(TRAVELER_COUNT, d.getTraveller_count());
            v.put(DATA, LoganSquare.serialize(d));

            update(db, d.getPlace_id(), v);
        } catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Handles the list in one transaction. getID reads through the same open database object, so a
	 * place id listed twice is inserted once and then updated. Null or empty lists are skipped.
	 */
	public void insert(ArrayList<Discovery> discs) {
		if (discs != null && discs.size() > 0) {
			SQLiteDatabase db = getWritableDatabase();
	    	
			db.beginTransaction();
			
			for (Discovery disc : discs) {
				Cursor c = getID(disc.getPlace_id());
				
				if (c.getCount() == 0) {
					insert(db, disc);
				} else {		
					update(db, disc);
				}
				c.close();
			}

			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}

    /**
     * Ids with no stored row are skipped rather than inserted, so call this after the places are
     * cached; ids left out of the list keep whatever flag they had.
     */
    public void setJoin(ArrayList<Integer> ids) {
        if (ids != null && ids.size() > 0) {
            SQLiteDatabase db = getWritableDatabase();

            db.beginTransaction();

            for (int id : ids) {
                Cursor c = getID(id);
                if (c.getCount() > 0) {
                    // update join = yes
                    ContentValues v = new ContentValues();
                    v.put(FLAG_JOIN, 1);
                    update(db, id, v);
                }
                c.close();
            }

            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

	public void deleteAll() {
		SQLiteDatabase db = getReadableDatabase();

		db.execSQL("delete from " + TABLE);

	}

	public Cursor getAll() {
		SQLiteDatabase db = getReadableDatabase();
		
    	Cursor c = db.rawQuery("select * from " + TABLE + " order by " + NAME + " asc", null);
    	
    	return c;
	}
	
	/**
	 * Prefix match on name, sorted by name: "par" selects "Paris" and "parma" because LIKE ignores
	 * ASCII case.
	 */
	public Cursor getName(String name) {
    	SQLiteDatabase db = getReadableDatabase();
    	
    	Cursor c = db.rawQuery("select * from " + TABLE + " where " + NAME + " like ? order by " + NAME + " asc", new String[]{name + "%"});
    	
    	return c;
	}
	
	public Cursor getID(int id) {
    	SQLiteDatabase db = getReadableDatabase();
    	
    	Cursor c = db.rawQuery("select * from " + TABLE + " where " + ID + " = ? ", new String[]{String.valueOf(id)});
    	
    	return c;
	}
	
	/**
	 * Requires the cursor to sit on a row; before the first row, after the last, or when the data
	 * text cannot be parsed, it returns null.
	 */
	public static Discovery convert(Cursor c) {
		Discovery discovery = null;
		
		if (c != null && !c.isAfterLast() && !c.isBeforeFirst()) {
			try {
				String data = c.getString(c.getColumnIndex(DATA));
				discovery = LoganSquare.parse(data, Discovery.class);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return discovery;
	}
	
}
