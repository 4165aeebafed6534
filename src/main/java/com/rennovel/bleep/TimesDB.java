/*
 * Stores integer codes in one SQLite table, one row each with an autoincrement id. The helper
 * creates the table on first use, and open must run before any query, insert or delete, because db
 * stays null until then.
 */
package com.rennovel.bleep;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TimesDB {

    private static final String TABLE = "times";

    private final SQLiteOpenHelper helper;
    private SQLiteDatabase db;

    public TimesDB(Context context) {
        helper = new SQLiteOpenHelper(context, "times.db", null, 1) {

            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER NOT NULL)");
            }

            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public void open() {
        db = helper.getWritableDatabase();
    }

    public void close() {
        helper.close();
    }

    public Cursor fetchAllTimes() {
        // Ordered by _id, so the oldest row comes first.
        return db.query(TABLE, null, null, null, null, null, "_id");
    }

    public void createTime(int time) {
        ContentValues values = new ContentValues();
        values.put("time", time);
        db.insert(TABLE, null, values);
    }

    public void deleteBusy() {
        // Keeps only the row with the lowest _id. On an empty table MIN is NULL, the comparison is
        // never true, and nothing is deleted.
        db.delete(TABLE, "_id > (SELECT MIN(_id) FROM " + TABLE + ")", null);
    }

    public void deleteALL() {
        db.delete(TABLE, null, null);
    }
}
