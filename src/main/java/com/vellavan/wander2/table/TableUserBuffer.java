/*
 * Keeps a local SQLite table of users keyed by _id, with the whole fbUser object stored as
 * LoganSquare JSON in the data column next to a few columns it can be searched by. Each write path
 * first looks the id up with get, then updates an existing row or inserts a new one. The batch
 * variants do this inside one transaction. Readers either return raw cursors, which the caller
 * must close, or parse data back into an fbUser through getUser and CursorToUser.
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

public class TableUserBuffer extends SQLiteOpenHelper {
    public static final String TABLE = "user_buffer";
    public static final String DATABASE_NAME = TABLE + ".db";
    /**
     * onUpgrade has an empty body, so raising this number leaves the existing table and its rows
     * untouched.
     */
    public static final int DATABASE_VERSION = 1;

    Context context;

    public static final String USERNAME = "username";
    public static final String FIRSTNAME = "firstname";
    public static final String LASTNAME = "lastname";
    public static final String FULLNAME = "fullname";
    public static final String LOCATION = "location";
    public static final String ID = "_id";
    public static final String INTEREST = "interest";
    public static final String FLAG_CURRENT_LOCATION = "f_current_location";
    public static final String FLAG_WANNAGO = "f_wannago";
    public static final String FLAG_SEARCH = "f_search";
    public static final String DATA = "data";
    public static final String STATUS = "status";   //1=active,2=deleted
    public static final String RELATION = "relation";   //0x01=chat,0x02=Fav
    public static final String SEQ = "seq";   //order
    public static final String BLOCK = "block";

    public static final int USER_TYPE_CURRENT_LOCATION = 1;
    public static final int USER_TYPE_WANNAGO = 2;
    public static final int USER_TYPE_SEARCH = 3;

    public static final int USER_RELATION_CHAT = 1;
    public static final int USER_RELATION_FAV = 2;

    private static final String SQL_CREATE_ENTRIES = "CREATE TABLE `" + TABLE + "` ("
            + "`" + ID + "` INTEGER,"
            + "`" + USERNAME + "` TEXT,"
            + "`" + FIRSTNAME + "` TEXT,"
            + " `" + LASTNAME + "` TEXT,"
            + "`" + FULLNAME + "` TEXT,"
            + "`" + LOCATION + "` TEXT,"
            + " `" + INTEREST + "` TEXT,"
            + "`" + FLAG_CURRENT_LOCATION + "` INTEGER,"
            + "`" + FLAG_WANNAGO + "` INTEGER,"
            + " `" + FLAG_SEARCH + "` INTEGER,"
            + " `" + DATA + "` TEXT,"
            + " `" + STATUS + "` INTEGER,"
            + "`" + RELATION + "` INTEGER,"
            + " " + SEQ + " INTEGER,"
            + "`" + BLOCK + "` INTEGER,"
            + "PRIMARY KEY(" + ID + ")"
            + ");";


    public TableUserBuffer(Context context) {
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
     * With CONFLICT_IGNORE, a row whose _id already exists is skipped without error rather than
     * replaced.
     */
    private void insert(SQLiteDatabase db, ContentValues v) {
        db.insertWithOnConflict(TABLE, null, v, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * A null user is ignored. The existence check and the write share one writable handle, and the
     * lookup cursor is closed after the write.
     */
    public void insert(fbUser user, int relation) {
        if (user != null) {
            SQLiteDatabase db = getWritableDatabase();
            Cursor c = get(db, user.getId());
            if (c.getCount() > 0) {
                update(db, user, relation);
            } else {
                insert(db, user, relation);
            }
            c.close();
        }
    }

    /**
     * Only an IOException from serialization is caught, and in that case no row is written. STATUS
     * always starts at 1.
     */
    private void insert(SQLiteDatabase db, fbUser user, int relation) {
        try {
            ContentValues v = new ContentValues();
            {
                v.put(ID, user.getId());
                v.put(FIRSTNAME, user.getFirstname());
                v.put(LASTNAME, user.getLastname());
                v.put(USERNAME, user.getUsername());
                v.put(LOCATION, user.getCurrent_base().getName());
                v.put(BLOCK, user.getBlock_status());
                v.put(DATA, LoganSquare.serialize(user));
                v.put(STATUS, 1);
                v.put(RELATION, relation);
            }
            insert(db, v);
        } catch (IOException e) {
        }
    }

    /**
     * Rounding makes the range 0 to mx inclusive with the end values half as likely. For example,
     * with mx=3, 0 and 3 each come up 1/6 of the time, and 1 and 2 each 1/3.
     */
    int rand(int mx) {
        return (int) Math.round(Math.random() * mx);
    }


    /**
     * All users are written in one transaction, so the rows commit together when
     * setTransactionSuccessful and endTransaction run after the loop.
     */
    public void insert(fbUser[] users, int relation) {
        SQLiteDatabase db = getWritableDatabase();
        if (users != null && users.length > 0) {
            db.beginTransaction();
            for (fbUser user : users) {
                Cursor c = get(db, user.getId());
                if (c.getCount() > 0) {
                    update(db, user, relation);
                } else {
                    insert(db, user, relation);
                }
                c.close();
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Ids with no stored row are skipped. Unlike insert, this never creates rows.
     */
    public void update(fbUser[] users, int relation) {
        SQLiteDatabase db = getWritableDatabase();
        if (users != null && users.length > 0) {
            db.beginTransaction();
            for (fbUser user : users) {
                Cursor c = get(db, user.getId());
                if (c.getCount() > 0) {
                    update(db, user, relation);
                }
                c.close();
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * SQLiteDatabase.inTransaction reports only a transaction held by the calling thread, so a
     * batch running on another thread reads as false here.
     */
    public boolean isLock() {
        SQLiteDatabase db = getWritableDatabase();
        return db.inTransaction();
    }

    public void update(fbUser user, int relation) {
        SQLiteDatabase db = getWritableDatabase();
        update(db, user, relation);
    }


    /**
     * For a removed user, the stored relation bits are ORed into the new ones. For example, a
     * stored 1 (chat) plus a new 2 (fav) gives 3. Otherwise relation is overwritten. STATUS is
     * reset to 1 either way, which clears a deleteFlag mark.
     */
    private void update(SQLiteDatabase db, fbUser user, int relation) {
        try {
            if (user.isRemoved()) {
                Cursor c = get(user.getId());
                if (c.getCount() > 0) {
                    c.moveToFirst();

                    int r = c.getInt(c.getColumnIndex(TableUserBuffer.RELATION));
                    relation = r | relation;
                }
                if (c != null) {
                    c.close();
                }
            }
            ContentValues v = new ContentValues();
            {
                v.put(FIRSTNAME, user.getFirstname());
                v.put(LASTNAME, user.getLastname());
                v.put(USERNAME, user.getUsername());
                v.put(LOCATION, user.getCurrent_base().getName());
                v.put(BLOCK, user.getBlock_status());
                v.put(DATA, LoganSquare.serialize(user));
                v.put(RELATION, relation);
                v.put(STATUS, 1);
            }
            // If no row has this id, the update changes nothing and nothing is inserted.
            db.update(TABLE, v, ID + "= ?", new String[]{String.valueOf(user.getId())});
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void update(SQLiteDatabase db, ContentValues v, int id) {
        db.update(TABLE, v, ID + "= ?", new String[]{String.valueOf(id)});
    }


    /**
     * Removes the row outright, whereas deleteFlag keeps the row and only sets status to 2.
     */
    public void delete(fbUser user) {
        SQLiteDatabase db = getReadableDatabase();
        db.execSQL("delete from " + TABLE + " where " + ID + " = ?", new String[]{String.valueOf(user.getId())});
    }

    public void deleteFlag(int user_id) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put(STATUS, 2);
        update(db, v, user_id);
    }


    public void delete(int id) {
        SQLiteDatabase db = getReadableDatabase();
        db.execSQL("delete from " + TABLE + " where " + ID + " = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Empties the table but keeps its schema.
     */
    public void deleteAll() {
        SQLiteDatabase db = getReadableDatabase();
        String sql = "delete from " + TABLE + " ";
        db.execSQL(sql);
    }


    /**
     * A NULL seq or block fails these comparisons in SQL. A row is returned only if both are set,
     * with seq at least 0 and block equal to 0. Rows with status 2 are still included.
     */
    public Cursor getAll() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("select * from " + TABLE + " where " + SEQ + ">=0"  + " and (" + STATUS + "=1 or " + STATUS + "=2" + ") and " + BLOCK + "=0" + " order by " + SEQ + " asc", null);
        return c;
    }

    /**
     * Counts a row whatever its status or block value, so rows flagged as deleted still report
     * true.
     */
    public boolean isUserAvailable(int user_id) {
        boolean isAvailable = false;
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("select * from " + TABLE + " where " + ID + "=?", new String[]{String.valueOf(user_id)});
        if (c != null) {
            if (c.getCount() > 0) {
                isAvailable = true;
            } else {
                isAvailable = false;
            }
            c.close();
        }

        return isAvailable;
    }

    /**
     * The returned cursor is positioned before the first row, and the caller must close it.
     */
    public Cursor get(int id) {
        SQLiteDatabase db = getReadableDatabase();
        return get(db, id);
    }

    /**
     * Each field adds its own LIKE clause, and the same %search% pattern is bound once per clause.
     * For example, fields {username, fullname} give " where status=1 and ( username like ? or
     * fullname like ?)". substring(3) strips the leading " or". An empty field array adds no WHERE
     * at all, so every row is returned. Field names are concatenated into the SQL, and % or _ in
     * search act as wildcards.
     */
    public Cursor getSearch(String search, String[] field) {
        SQLiteDatabase db = getReadableDatabase();

        String where = "";
        String[] params = new String[field.length];
        for (int i = 0; i < field.length; i++) {
            where += " or " + field[i] + " like ?";
            params[i] = "%" + search + "%";
        }
        if (where.length() > 0) {
            where = " where " + STATUS + "=1 and (" + where.substring(3) + ")";
        }

        Cursor c = db.rawQuery("select * from " + TABLE + where + " order by " + SEQ + " asc", params);

        return c;
    }

    /**
     * Returns null when no row matches or when the JSON fails to parse.
     */
    public fbUser getUser(int id) {
        fbUser user = null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = get(db, id);
        if (c.getCount() > 0) {
            c.moveToFirst();
            String data = c.getString(c.getColumnIndex(TableUserBuffer.DATA));
            try {
                user = LoganSquare.parse(data, fbUser.class);
            } catch (IOException e) {
            }
        }
        if (c != null) {
            c.close();
        }
        return user;
    }

    /**
     * A null db falls back to the readable database, which lets callers without a handle share
     * this lookup.
     */
    private Cursor get(SQLiteDatabase db, int id) {

        db = (db == null ? getReadableDatabase() : db);
        Cursor c = db.rawQuery("select * from " + TABLE + " where " + ID + " = ?", new String[]{String.valueOf(id)});

        return c;
    }

    /**
     * Reads only the cursor's current row and never moves it. An unpositioned cursor gives null, a
     * NULL data column gives an empty fbUser, and a parse error gives null.
     */
    public static fbUser CursorToUser(Cursor c) {
        fbUser user = null;
        if (!c.isBeforeFirst() && !c.isAfterLast()) {
            String data = c.getString(c.getColumnIndex(TableUserBuffer.DATA));
            try {
                if (data != null) {
                    user = LoganSquare.parse(data, fbUser.class);
                } else {
                    user = new fbUser();
                }

            } catch (IOException e) {

            }
        }
        return user;
    }

}
