/*
 * Stores users in a local SQLite table keyed by user id. Each row holds three source flags
 * (current location, wanna-go, search), a block value, a status and a seq that fixes display
 * order. The id-list inserts create bare rows with status 0, and getEmptyData returns those ids.
 * The fbUser inserts and updates then store the user's LoganSquare JSON in DATA and set status 1.
 * getAll and getSearch return cursors in seq order, and getUser or CursorToUser turn a row's DATA
 * back into an fbUser.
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

public class TableBrowseUser extends SQLiteOpenHelper {

    // ####################
    // table
    // ####################
    public static final String TABLE = "BrowseUser";
    public static final String ID = "_id";
    public static final String USERNAME = "username";
    public static final String FIRSTNAME = "firstname";
    public static final String LASTNAME = "lastname";
    public static final String LOCATION = "location";
    public static final String INTEREST = "interest";

    /**
     * Each flag holds 0 or 1. The list inserts set exactly one flag and clear the other two, while
     * the single-id insert sets one flag and leaves the others as they were.
     */
    public static final String FLAG_CURRENT_LOCATION= "f_current_location";
    public static final String FLAG_WANNAGO = "f_wannago";
    public static final String FLAG_SEARCH = "f_search";

    public static final String DATA = "data";
    /**
     * Status values used here: 0 for an id-only row without DATA, 1 once DATA holds the user's
     * JSON, 2 after deleteFlag. getAll shows statuses 1 and 2, getSearch shows only 1, and
     * getEmptyData shows only 0.
     */
    public static final String STATUS = "status";
    public static final String BLOCK = "block";
    /**
     * Every read query orders by SEQ ascending. Each newly inserted row takes the current seq,
     * which is then incremented; updates leave a row's seq unchanged.
     */
    public static final String SEQ = "seq";

    /**
     * These codes map to the three flag columns. In the nested-list insert they are also matched
     * by position to the inner lists: index 0 is current location, 1 is wanna-go, 2 is search.
     */
    public static final int USER_TYPE_CURRENT_LOCATION = 1;
    public static final int USER_TYPE_WANNAGO = 2;
    public static final int USER_TYPE_SEARCH = 3;

    // ####################
    // SQL
    // ####################
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "browseuser2.db";

    /**
     * ID is an INTEGER PRIMARY KEY, so the user id doubles as SQLite's rowid, and a second insert
     * of the same id conflicts. Columns not put into a ContentValues stay NULL, such as the names
     * and DATA of id-only rows.
     */
    private static final String SQL_CREATE_ENTRIES = "CREATE TABLE `" + TABLE + "` (" +
            "`" + ID + "` INTEGER," +
            "`" + USERNAME + "` TEXT," +
            "`" + FIRSTNAME + "` TEXT, " +
            "`" + LASTNAME + "` TEXT," +
            "`" + LOCATION + "` TEXT, " +
            "`" + INTEREST + "` TEXT," +
            "`" + FLAG_CURRENT_LOCATION + "` INTEGER," +
            "`" + FLAG_WANNAGO + "` INTEGER, " +
            "`" + FLAG_SEARCH + "` INTEGER, " +
            "`" + DATA + "` TEXT, " +
            "`" + STATUS + "` INTEGER, " +
            SEQ + " INTEGER," +
            "`" + BLOCK + "` INTEGER," +
            "PRIMARY KEY(" + ID + ")" +
            ");";

    /**
     * Next seq to hand out. It is set from getMaxSeq in the constructor and at the start of the
     * batch inserts, then incremented for each row actually inserted.
     */
    int seq;
    Context context;

    // ####################
    // methods
    // ####################
    public TableBrowseUser(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        this.context=context;

        // Reading the max seq here opens the database, and on first use that runs onCreate, which
        // builds the table.
        seq = getMaxSeq();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /*
    ** This method is used to push value into database
    */
    private void insert(SQLiteDatabase db, ContentValues v) {
        // With CONFLICT_IGNORE, inserting an existing id does nothing and leaves the old row as it
        // was. That is why callers check for the row first and update it instead.
        db.insertWithOnConflict(TABLE, null, v, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Upserts one user outside any transaction. An existing row goes through update(db, user),
     * which keeps its seq and flags; a new user gets a full row at the current seq.
     */
    public void insert(fbUser user) {
        SQLiteDatabase db=this.getWritableDatabase();

        Cursor c=get(db, user.getId());
        if(c.getCount()>0) {
            //---- update

            update(db, user);
        }
        else {
            //---- insert

            insert(db, user);
        }

        c.close();
    }

    /**
     * Builds a complete row with status 1 and the serialized user in DATA. If serialization throws
     * IOException, nothing is inserted and seq is not advanced.
     */
    private void insert(SQLiteDatabase db, fbUser user) {
        try {
            ContentValues v = new ContentValues();
            v.put(ID, user.getId());
            v.put(FIRSTNAME, user.getFirstname());
            v.put(LASTNAME, user.getLastname());
            v.put(USERNAME, user.getUsername());
            v.put(LOCATION, user.getCurrent_base().getName());
            v.put(BLOCK, user.getBlock_status());
            v.put(DATA, LoganSquare.serialize(user));
            v.put(STATUS, 1);
            v.put(SEQ, seq);

            insert(db, v);

            seq++;
        } catch (IOException e) {
        }
    }

    /**
     * Returns an int from 0 to nmax inclusive, with the two ends half as likely as the values
     * between. For example, nmax=2 gives 0 for [0,0.5), 1 for [0.5,1.5) and 2 for [1.5,2), so the
     * chances are 1/4, 1/2 and 1/4.
     */
    int rand(int nmax) {
        return (int) Math.round(Math.random() * nmax);
    }

    /**
     * Writes up to three id lists, one per source type, and interleaves their ids in random order,
     * so the seq of each new row follows that shuffle. The caller's inner lists are emptied,
     * because each id is removed once it is written.
     */
    public void insert(ArrayList<ArrayList<Integer>> a_list) {
        seq=getMaxSeq();

        SQLiteDatabase db=this.getWritableDatabase();

        if(a_list!=null && a_list.size()>0) {
            Cursor c;

            db.beginTransaction();

            ArrayList<Integer> types = new ArrayList<Integer>();
            types.add(USER_TYPE_CURRENT_LOCATION);
            types.add(USER_TYPE_WANNAGO);
            types.add(USER_TYPE_SEARCH);

            // Walks backwards so that removing an empty list does not shift the indices still to
            // be visited. types loses the same index, which keeps it aligned with a_list.
            for(int i= a_list.size()-1;i>=0;i--) {
                if(a_list.get(i).size()<=0) {
                    a_list.remove(i);
                    types.remove(i);
                }
            }

            ContentValues v;
            int r1;
            int r2;
            int type;
            while(a_list.size()>0) {
                r1=0;
                r2=0;

                // With one list left, r1 stays 0; otherwise a random list is picked, and then a
                // random id within it.
                if(a_list.size()>1) {
                    r1=rand(a_list.size()-1);
                }

                if(a_list.get(r1).size()>1) {
                    r2=rand(a_list.get(r1).size()-1);
                }

                Integer user=a_list.get(r1).get(r2);
                type=types.get(r1);

                c=get(db, user);

                // An existing row gets this type's flag set and the other two cleared; its status,
                // DATA and seq are kept.
                if(c.getCount()>0) {
                    // update
                    v=new ContentValues();

                    if(type==USER_TYPE_CURRENT_LOCATION) v.put(FLAG_CURRENT_LOCATION, 1); else v.put(FLAG_CURRENT_LOCATION, 0);
                    if(type==USER_TYPE_WANNAGO) v.put(FLAG_WANNAGO, 1); else v.put(FLAG_WANNAGO, 0);
                    if(type==USER_TYPE_SEARCH) v.put(FLAG_SEARCH, 1); else v.put(FLAG_SEARCH, 0);

                    update(db, v, user);
                }
                else {
                    // insert
                    v = new ContentValues();

                    // A new id-only row gets status 0, so getEmptyData will return it, and it
                    // takes the next seq.
                    v.put(ID, user);

                    if (type == USER_TYPE_CURRENT_LOCATION) v.put(FLAG_CURRENT_LOCATION, 1); else v.put(FLAG_CURRENT_LOCATION, 0);
                    if (type == USER_TYPE_WANNAGO) v.put(FLAG_WANNAGO, 1); else v.put(FLAG_WANNAGO, 0);
                    if (type == USER_TYPE_SEARCH) v.put(FLAG_SEARCH, 1); else v.put(FLAG_SEARCH, 0);

                    v.put(STATUS, 0);
                    v.put(BLOCK, 0);
                    v.put(SEQ, seq);

                    insert(db, v);

                    seq++;
                }

                c.close();

                // r2 is an int, so this removes by position. When a list empties, it and its type
                // are dropped together, and the loop ends once every list is gone. Example with
                // all-new ids: lists [[5],[7,8]] might write 7, 5, 8 with seq n, n+1, n+2.
                a_list.get(r1).remove(r2);

                if(a_list.get(r1).size()==0) {
                    a_list.remove(r1);
                    types.remove(r1);
                }
            }

            // All rows of the batch are committed together when the transaction ends.
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Same per-id upsert as the nested-list insert, but for a single type and in list order.
     * Iterating a copy means the caller's list is not modified.
     */
    public void insert(ArrayList<Integer> users, int type) {
        seq=getMaxSeq();

        SQLiteDatabase db=this.getWritableDatabase();

        ArrayList<Integer> n_users = new ArrayList<>(users);

        if(n_users!=null && n_users.size()>0) {
            Cursor c;
            ContentValues v;

            db.beginTransaction();

            for(Integer user: n_users) {
                c = get(db, user);

                if (c.getCount() > 0) {
                    // update
                    v = new ContentValues();

                    if(type==USER_TYPE_CURRENT_LOCATION) v.put(FLAG_CURRENT_LOCATION, 1); else v.put(FLAG_CURRENT_LOCATION, 0);
                    if(type==USER_TYPE_WANNAGO) v.put(FLAG_WANNAGO, 1); else v.put(FLAG_WANNAGO, 0);
                    if(type==USER_TYPE_SEARCH) v.put(FLAG_SEARCH, 1); else v.put(FLAG_SEARCH, 0);

                    update(db, v, user);
                } else {
                    // insert
                    v = new ContentValues();

                    v.put(ID, user);

                    if (type == USER_TYPE_CURRENT_LOCATION) v.put(FLAG_CURRENT_LOCATION, 1); else v.put(FLAG_CURRENT_LOCATION, 0);
                    if (type == USER_TYPE_WANNAGO) v.put(FLAG_WANNAGO, 1); else v.put(FLAG_WANNAGO, 0);
                    if (type == USER_TYPE_SEARCH) v.put(FLAG_SEARCH, 1); else v.put(FLAG_SEARCH, 0);

                    v.put(BLOCK, 0);
                    v.put(STATUS, 0);
                    v.put(SEQ, seq);

                    insert(db, v);

                    seq++;
                }

                c.close();
            }

            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Single-id variant that uses no transaction and does not reload seq; it uses the seq left by
     * the constructor or the last batch. Unlike the list inserts, an existing row only gets this
     * type's flag set to 1 and keeps its other flags. Its status is recomputed from DATA, so a
     * status-2 row goes back to 1 or 0.
     */
    public void insert(int users_id, int type) {

        SQLiteDatabase db=this.getWritableDatabase();

        Cursor c;
        ContentValues v;

        c = get(db, users_id);

        if (c.getCount() > 0) {
            // update
            c.moveToFirst();

            v = new ContentValues();

            if(type==USER_TYPE_CURRENT_LOCATION) v.put(FLAG_CURRENT_LOCATION, 1);
            if(type==USER_TYPE_WANNAGO) v.put(FLAG_WANNAGO, 1);
            if(type==USER_TYPE_SEARCH) v.put(FLAG_SEARCH, 1);

            String data = c.getString(c.getColumnIndex(DATA));
            if (data != null && data.trim().isEmpty() == false) {
                v.put(STATUS, 1);
            } else {
                v.put(STATUS, 0);
            }

            update(db, v, users_id);
        } else {
            // insert
            v = new ContentValues();

            v.put(ID, users_id);

            if (type == USER_TYPE_CURRENT_LOCATION) v.put(FLAG_CURRENT_LOCATION, 1); else v.put(FLAG_CURRENT_LOCATION, 0);
            if (type == USER_TYPE_WANNAGO) v.put(FLAG_WANNAGO, 1); else v.put(FLAG_WANNAGO, 0);
            if (type == USER_TYPE_SEARCH) v.put(FLAG_SEARCH, 1); else v.put(FLAG_SEARCH, 0);

            v.put(BLOCK, 0);
            v.put(STATUS, 0);
            v.put(SEQ, seq);

            insert(db, v);

            seq++;
        }

        c.close();
    }

    /**
     * Upserts full fbUser rows in one transaction. seq is reloaded first so that new rows follow
     * the current maximum.
     */
    public void insert(fbUser[] users) {
        seq=getMaxSeq();

        SQLiteDatabase db=this.getWritableDatabase();

        if(users!=null && users.length>0) {
            Cursor c;

            db.beginTransaction();

            for(fbUser user: users) {
                c = get(db, user.getId());

                if (c.getCount() > 0) {
                    //---- update

                    update(db, user);
                } else {
                    //---- insert

                    insert(db, user);
                }

                c.close();
            }

            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Overwrites all three flags at once; an id with no row updates nothing.
     */
    public void updateFlag(int user_id, boolean isCurrentLocation, boolean isWannaGo, boolean isSearch) {
        SQLiteDatabase db=this.getWritableDatabase();

        ContentValues v=new ContentValues();

        if(isCurrentLocation) v.put(FLAG_CURRENT_LOCATION, 1); else v.put(FLAG_CURRENT_LOCATION, 0);
        if(isWannaGo) v.put(FLAG_WANNAGO, 1); else v.put(FLAG_WANNAGO, 0);
        if(isSearch) v.put(FLAG_SEARCH, 1); else v.put(FLAG_SEARCH, 0);

        db.update(TABLE, v, ID + "= ?", new String[]{String.valueOf(user_id)});
    }

    /**
     * Only refreshes users that are already stored; ids without a row are skipped rather than
     * inserted.
     */
    public void update(fbUser[] users) {
        SQLiteDatabase db=this.getWritableDatabase();

        if(users!=null && users.length>0) {
            Cursor c;

            db.beginTransaction();

            for(fbUser user: users) {
                c = get(db, user.getId());

                if (c.getCount() > 0) {
                    //---- update

                    update(db, user);
                }

                c.close();
            }

            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * SQLiteDatabase.inTransaction only reports a transaction held by the calling thread.
     */
    public boolean isLock() {
        SQLiteDatabase db=this.getWritableDatabase();

        return db.inTransaction();
    }

    public void update(fbUser user) {
        SQLiteDatabase db=this.getWritableDatabase();

        update(db, user);
    }

    /**
     * For a user marked removed: an existing row that already has DATA is kept, with the user's
     * block status set to fbUser.FAVOURITE_OTHER before it is written, while a row without DATA is
     * deleted. In every other case the names, location, block, JSON and status 1 are overwritten,
     * and seq and flags stay as they were. If the id has no row, db.update changes nothing.
     */
    private void update(SQLiteDatabase db, fbUser user) {
        try {
            boolean isDelete=false;
            if (user.isRemoved()) {
                Cursor c = get(user.getId());
                if(c.getCount()>0) {
                    c.moveToFirst();
                    String data = c.getString(c.getColumnIndex(DATA));
                    if(data!=null && data.trim().isEmpty()==false) {
                        user.setBlock_status(fbUser.FAVOURITE_OTHER);
                    }
                    else {
                        isDelete=true;
                    }
                }

                if(c!=null) {
                    c.close();
                }
            }

            if(isDelete) {
                delete(user.getId());
            }
            else {
                ContentValues v = new ContentValues();
                v.put(FIRSTNAME, user.getFirstname());
                v.put(LASTNAME, user.getLastname());
                v.put(USERNAME, user.getUsername());
                v.put(LOCATION, user.getCurrent_base().getName());
                v.put(BLOCK, user.getBlock_status());
                v.put(DATA, LoganSquare.serialize(user));
                v.put(STATUS, 1);

                db.update(TABLE, v, ID + "= ?", new String[]{String.valueOf(user.getId())});
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes only the columns in v, for the row with this id. The caller passes in the database so
     * the write can join a transaction that is already open.
     */
    public void update(SQLiteDatabase db, ContentValues v, int id) {
        db.update(TABLE, v, ID + "= ?", new String[]{String.valueOf(id)});
    }

    public void delete(fbUser user) {
        SQLiteDatabase db=this.getReadableDatabase();
        db.execSQL("delete from " + TABLE + " where " + ID + " = ?", new String[]{String.valueOf(user.getId())});
    }

    /**
     * Soft delete: the row stays with status 2. getAll still returns it, but getSearch and
     * getEmptyData exclude it.
     */
    public void deleteFlag(int user_id) {

        SQLiteDatabase db=this.getWritableDatabase();

        ContentValues v = new ContentValues();

        v.put(STATUS, 2); // delete with status 2

        update(db, v, user_id);
    }

    /**
     * Removes the row outright, with the id bound as a parameter.
     */
    public void delete(int id) {
        SQLiteDatabase db=this.getReadableDatabase();
        db.execSQL("delete from " + TABLE + " where " + ID + " = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Empties the table but keeps its schema; the next batch insert recomputes seq from the empty
     * table.
     */
    public void deleteAll() {
        SQLiteDatabase db=this.getReadableDatabase();
        db.execSQL("delete from " + TABLE + " ");
    }

    /**
     * Cursor over displayable rows: status 1 or 2, block 0, in seq order. Status-0 rows are left
     * out until their DATA is stored. The caller must close the cursor.
     */
    public Cursor getAll() {
        SQLiteDatabase db=this.getReadableDatabase();
        Cursor c=db.rawQuery("select * from " + TABLE + " where " + SEQ + ">=0 and (" + STATUS + "=1 or " + STATUS + "=2) and " + BLOCK + "=0 order by "+SEQ+" asc", null);
        return c;
    }

    /**
     * Returns up to limit ids (30 when limit is zero or negative) of unblocked id-only rows,
     * lowest seq first, or an empty list when there are none.
     */
    public ArrayList<Integer> getEmptyData(int limit) {
        if(limit<=0) limit=30;

        ArrayList<Integer> result = new ArrayList<Integer>();

        SQLiteDatabase db=this.getReadableDatabase();
        Cursor c=db.rawQuery("select " + ID + " from " + TABLE + " where " + STATUS + "=0 and " + BLOCK + "=0 order by " + SEQ + " asc limit " + String.valueOf(limit), null);
        if(c!=null && c.getCount()>0) {
            int index=c.getColumnIndex(ID);
            c.moveToFirst();
            int i=0;
            while(c.isAfterLast()==false) {
                result.add(c.getInt(index));

                i++;

                c.moveToNext();
            }
        }

        if(c!=null) c.close();

        return result;
    }

    /**
     * Returns one more than the largest stored seq, which is the number for the next new row.
     */
    private int getMaxSeq() {
        int i_max=0;

        SQLiteDatabase db=this.getReadableDatabase();
        Cursor c = db.rawQuery("select max(" + SEQ + ") as c from " + TABLE + " ", null);
        if(c.getCount()>0) {
            c.moveToFirst();
            i_max=c.getInt(0)+1;
        }

        c.close();

        return i_max;
    }

    /**
     * True when any row has this id, whatever its status or block value.
     */
    public boolean isUserAvailable(int user_id) {
        boolean isAvailable=false;

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor c = db.rawQuery("select * from " + TABLE + " where " + ID + "=?", new String[]{String.valueOf(user_id)});
        if (c != null) {
            if (c.getCount() > 0) {
                isAvailable = true;
            }
            else {
                isAvailable = false;
            }

            c.close();
        }

        return isAvailable;
    }

    public Cursor get(int id) {
        SQLiteDatabase db=this.getReadableDatabase();
        return get(db, id);
    }

    /**
     * Matches search as a substring in each given column, ORs the matches together and keeps only
     * status-1 rows. Column names are pasted into the SQL, so field must hold column names such as
     * the constants above. The search text is bound as a parameter, but % and _ in it still act as
     * LIKE wildcards. An empty field array drops the WHERE clause and returns every row.
     */
    public Cursor getSearch(String search, String[] field) {
        SQLiteDatabase db=this.getReadableDatabase();

        String where="";
        String[] params = new String[field.length];
        for(int i=0;i<field.length;i++) {
            where+=" or " + field[i] + " like ?";

            params[i]="%"+search+"%";
        }
        // substring(3) strips the leading " or". For {firstname, lastname} the clause becomes "
        // where status=1 and ( firstname like ? or lastname like ?)", and both parameters are
        // "%text%".
        if(where.length()>0) {
            where=" where " + STATUS + "=1 and (" + where.substring(3) + ")";
        }

        Cursor c=db.rawQuery("select * from " + TABLE + where + " order by "+SEQ+" asc", params);
        return c;
    }

    /**
     * Returns null when the id has no row, no DATA yet, or its DATA fails to parse.
     */
    public fbUser getUser(int id) {
        fbUser user = null;

        SQLiteDatabase db=this.getReadableDatabase();

        Cursor c=get(db, id);
        if(c.getCount()>0) {
            c.moveToFirst();
            String data=c.getString(c.getColumnIndex(DATA));
            try {
                if(data!=null) user=LoganSquare.parse(data, fbUser.class);
            } catch (IOException e) {
            }
        }

        if(c!=null) c.close();

        return user;
    }

    /**
     * Shared lookup by id for the methods above; a null db falls back to the readable database.
     * The caller closes the cursor.
     */
    private Cursor get(SQLiteDatabase db, int id) {
        if (db == null) {
            db = getReadableDatabase();
        }

        Cursor c = db.rawQuery("select * from " + TABLE + " where " + ID + " = ?", new String[]{String.valueOf(id)});
        return c;
    }

    /**
     * Decodes the row at the cursor's current position; a cursor before the first row or after the
     * last gives null. Unlike getUser, a row whose DATA is NULL, such as an id-only row, yields a
     * new empty fbUser. Unparsable JSON still gives null.
     */
    public static fbUser CursorToUser(Cursor c) {
        fbUser user = null;

        if (!c.isBeforeFirst() && !c.isAfterLast()) {
            String data = c.getString(c.getColumnIndex(DATA));
            try {
                if (data != null) {
                    user = LoganSquare.parse(data, fbUser.class);
                }
                else {
                    user = new fbUser();
                }
            } catch (IOException e) {
            }
        }

        return user;
    }
}
