/*
 * Keeps a list of distinct text entries in a local SQLite table and returns them oldest first. The
 * nested SQLiteOpenHelper creates the table, an autoincrement _id plus a name column, when the
 * database is first opened, and each public method gets its database from that helper on every
 * call. Lookups pass the name as a bound argument, and readNames copies a one-column cursor into a
 * list and then closes it.
 */
package com.talvidor.crmv.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 服务器地址历史记录，按添加顺序保存
 */
public class RecordsDao {

    private static final String DB_NAME = "records.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "records";

    private RecordsHelper helper;

    public RecordsDao(Context context) {
        helper = new RecordsHelper(context);
    }

    /**
     * 添加记录，已有的不重复添加
     */
    public void addRecords(String record) {
        // Duplicates are kept out here rather than by the table, which has no unique constraint on
        // name.
        if (isHasRecord(record)) {
            return;
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", record);
        db.insert(TABLE, null, values);
    }

    public boolean isHasRecord(String record) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select _id from " + TABLE + " where name = ?", new String[]{record});
        try {
            // moveToFirst is true only if a row matched, so no column has to be read.
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    public List<String> getRecordsList() {
        SQLiteDatabase db = helper.getReadableDatabase();
        // Ordering by the autoincrement _id gives insertion order.
        Cursor cursor = db.rawQuery("select name from " + TABLE + " order by _id", null);
        return readNames(cursor);
    }

    /**
     * 模糊查询包含 record 的记录
     */
    public List<String> querySimlarRecord(String record) {
        SQLiteDatabase db = helper.getReadableDatabase();
        // The text is wrapped in % on both sides, so 12 matches any name containing 12; a % or _
        // inside it also acts as a LIKE wildcard.
        Cursor cursor = db.rawQuery("select name from " + TABLE + " where name like ? order by _id",
                new String[]{"%" + record + "%"});
        return readNames(cursor);
    }

    public void delRecords(String record) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // Deletes every row whose name equals the argument exactly; an unknown name deletes
        // nothing.
        db.delete(TABLE, "name = ?", new String[]{record});
    }

    public void deleteAllRecords() {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete(TABLE, null, null);
    }

    private List<String> readNames(Cursor cursor) {
        List<String> list = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    private static class RecordsHelper extends SQLiteOpenHelper {

        RecordsHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table " + TABLE + " (_id integer primary key autoincrement, name varchar(200))");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
