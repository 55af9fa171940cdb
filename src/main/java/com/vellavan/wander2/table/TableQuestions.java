/*
 * Stores questions, each with four answer texts, a date and a reply, in their own SQLite file, and
 * reads them back as Question objects. Incoming lists are merged one transaction per list:
 * insert(ArrayList) adds only ids not yet stored, so saved replies are kept, and answer(ArrayList)
 * writes replies only onto ids already stored. The static convert rebuilds a Question from the
 * current cursor row, and getLastQuestion and getTodayQuestion use it; getTodayQuestion falls back
 * to getLastQuestion when no question is dated on or before today.
 */
package com.vellavan.wander2.table;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.vellavan.wander2.Function;
import com.vellavan.wander2.model.Question;
import com.vellavan.wander2.model.QuestionAnswer;

import java.util.ArrayList;
import java.util.Date;

public class TableQuestions extends SQLiteOpenHelper {

    // Database Version
    public static final int DATABASE_VERSION = 1;

    public static final String DATABASE_NAME = "question.db";
    public static final String TABLE = "question";

    Context context;


    public static final String ID = BaseColumns._ID;

    public static final String QUESTION = "question";
    public static final String ANSWER1 = "answer1";
    public static final String ANSWER2 = "answer2";
    public static final String ANSWER3 = "answer3";
    public static final String ANSWER4 = "answer4";

    public static final String DATE = "date";
    /**
     * REPLY holds the chosen answer as an integer and REPLY_DATE its timestamp text; a first
     * insert writes 0 and an empty string.
     */
    public static final String REPLY = "reply";
    public static final String REPLY_DATE = "reply_date";

    // Pour l'installation de la base
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE `" + TABLE + "` (" +
                    "`"+ID+"` INTEGER PRIMARY KEY," +
                    "`"+QUESTION+"` TEXT," +
                    "`"+ANSWER1+"` TEXT," +
                    "`"+ANSWER2+"` TEXT," +
                    "`"+ANSWER3+"` TEXT," +
                    "`"+ANSWER4+"` TEXT," +
                    "`"+DATE+"` TEXT," +
                    "`"+REPLY+"` INTEGER," +
                    "`"+REPLY_DATE+"` TEXT" +
                    ");";

    public TableQuestions(Context context) {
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
     * A null db opens the writable database here; a handle passed in is used as is, so the write
     * joins the caller's open transaction. CONFLICT_REPLACE drops any row with the same _id and
     * writes this one in its place.
     */
    public void insert(SQLiteDatabase db, ContentValues values){
        if(db == null) db = this.getWritableDatabase();
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private void update(SQLiteDatabase db, int id, ContentValues values){
        if(db == null) db = this.getWritableDatabase();
        db.update(TABLE,values,ID+"= ?", new String[]{String.valueOf(id)});
    }


    /**
     * Uses the question's own id as _id and resets the reply columns, so because the insert
     * replaces on conflict, calling this for a stored id discards its saved reply.
     */
    public void insert(SQLiteDatabase db, Question question){
        ContentValues v = new ContentValues();
        v.put(ID, question.getId());
        v.put(QUESTION, question.getQuestion());
        v.put(ANSWER1, question.getAnswer1());
        v.put(ANSWER2, question.getAnswer2());
        v.put(ANSWER3, question.getAnswer3());
        v.put(ANSWER4, question.getAnswer4());
        v.put(DATE, question.getDate());
        v.put(REPLY, 0);
        v.put(REPLY_DATE, "");
        insert(db, v);
    }

    /**
     * Leaves REPLY and REPLY_DATE out of the values, so a reply already given survives a change to
     * the text, answers or date.
     */
    public void update(SQLiteDatabase db, Question question){
        ContentValues v = new ContentValues();
        v.put(QUESTION, question.getQuestion());
        v.put(ANSWER1, question.getAnswer1());
        v.put(ANSWER2, question.getAnswer2());
        v.put(ANSWER3, question.getAnswer3());
        v.put(ANSWER4, question.getAnswer4());
        v.put(DATE, question.getDate());
        update(db, question.getId(), v);
    }

    /**
     * A null or empty list does nothing. A question is inserted only when its id is absent; with
     * ids 3 and 5 stored, a list of 3, 4 and 5 inserts only 4.
     */
    public void insert(ArrayList<Question> questions){
        if(questions != null && questions.size() > 0){
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            for (Question q : questions) {
                Cursor c = getID(q.getId());
                if(c.getCount() == 0){
                    insert(db, q);
                }
                c.close();
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Replies are matched on question id inside one transaction, and answers whose id has no
     * stored question are dropped.
     */
    public void answer(ArrayList<QuestionAnswer> answer){
        if(answer != null && answer.size() > 0){
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            for (QuestionAnswer q : answer) {
                Cursor c = getID(q.getQuestion_id());
                if(c.getCount() > 0){
                    ContentValues v = new ContentValues();
                    v.put(REPLY,q.getAnswer());
                    v.put(REPLY_DATE,q.getTimestamp());
                    update(db, q.getQuestion_id(), v);
                }
                c.close();
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Writes only the reply columns; a null question does nothing, and an unknown id updates no
     * row.
     */
    public void answer(Question question){
        if(question != null){
            SQLiteDatabase db = getWritableDatabase();
            ContentValues v = new ContentValues();
            v.put(REPLY,question.getAnswer());
            v.put(REPLY_DATE,question.getTimestamp());
            update(db, question.getId(), v);
        }
    }



    public void delete(int id){
        SQLiteDatabase db = this.getReadableDatabase();
        db.execSQL("delete from "+TABLE+" where "+ID+" = ?",new String[]{String.valueOf(id)});
    }
    public void deleteAll(){
        SQLiteDatabase db = this.getReadableDatabase();
        db.execSQL("delete from "+TABLE);
    }


    /**
     * Returns an open cursor with zero or one row, which the caller must close.
     */
    public Cursor getID(int id){
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor c = db.rawQuery("select * from " + TABLE + " where "+ID+"=? ", new String[]{String.valueOf(id)});
        return c;
    }

    public Cursor getAll() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("select * from "+TABLE+" order by "+DATE+" desc", null);
        return c;
    }

    /**
     * On an empty table the cursor never reaches a row, so convert returns null and so does this.
     */
    public Question getLastQuestion() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery("select * from " + TABLE + " order by "+DATE+" desc limit 1", null);
        c.moveToFirst();
        Question question = convert(c);
        c.close();
        return question;
    }

    /**
     * DATE is TEXT, so both the <= test and the ordering follow string order. With stored dates A
     * < B < C as strings and today's string between B and C, B is returned.
     */
    public Question getTodayQuestion() {
        String today = Function.DateToStringMySql(new Date());
        SQLiteDatabase db = this.getReadableDatabase();
        Question question;
        Cursor c = db.rawQuery("select * from " + TABLE + " where `"+DATE+"`<=? order by "+DATE+" desc limit 1",new String[]{today});
        if(c.getCount() > 0) {
            c.moveToFirst();
            question = convert(c);
        }else{
            question = getLastQuestion();
        }
        c.close();
        return question;
    }

    /**
     * A null cursor, or one before the first or after the last row, gives null. Columns are found
     * by name, so any select * cursor on this table works.
     */
    public static Question convert(Cursor c) {
        Question question = null;
        if (c != null && !c.isAfterLast() && !c.isBeforeFirst()) {
            question = new Question();
            question.setId(c.getInt(c.getColumnIndex(ID)));
            question.setQuestion(c.getString(c.getColumnIndex(QUESTION)));

            question.setAnswer1(c.getString(c.getColumnIndex(ANSWER1)));
            question.setAnswer2(c.getString(c.getColumnIndex(ANSWER2)));
            question.setAnswer3(c.getString(c.getColumnIndex(ANSWER3)));
            question.setAnswer4(c.getString(c.getColumnIndex(ANSWER4)));

            question.setDate(c.getString(c.getColumnIndex(DATE)));
            question.setAnswer(c.getInt(c.getColumnIndex(REPLY)));
            question.setTimestamp(c.getString(c.getColumnIndex(REPLY_DATE)));
        }
        return question;
    }


}
