package com.belvinex.musical.lytik.tokvideo.downloaderapp.tiktokdb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One table of text columns in a database file of its own. The autoincrement _id orders rows by
 * age, so lists come newest first. Values read back are never null: a missing one reads as "".
 */
abstract class TiktokDB extends SQLiteOpenHelper
{
    private final String table;
    private final String[] columns;

    TiktokDB(Context context, String table, String... columns)
    {
        super(context, table + ".db", null, 1);
        this.table = table;
        this.columns = columns;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table).append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (String column : columns) sql.append(", ").append(column).append(" TEXT");
        db.execSQL(sql.append(")").toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    /**
     * Values in column order; columns left out stay empty. True when the row was stored.
     */
    boolean insert(String... values)
    {
        ContentValues contentValues = new ContentValues();
        for (int i = 0; i < values.length; i++) contentValues.put(columns[i], values[i]);
        return getWritableDatabase().insert(table, null, contentValues) != -1;
    }

    void update(String key, String value, ContentValues contentValues)
    {
        getWritableDatabase().update(table, contentValues, key + " = ?", new String[]{value});
    }

    ArrayList<HashMap<String, String>> rows(String selection, String... args)
    {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(table, columns, selection, args, null, null, "_id DESC");
        try {
            while (cursor.moveToNext()) {
                HashMap<String, String> map = new HashMap<>();
                for (int i = 0; i < columns.length; i++) map.put(columns[i], cursor.isNull(i) ? "" : cursor.getString(i));
                list.add(map);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    boolean has(String key, String value)
    {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), table, key + " = ?", new String[]{value}) > 0;
    }

    /**
     * Deletes the rows whose key column holds value, or every row when key is null.
     */
    void remove(String key, String value)
    {
        getWritableDatabase().delete(table, key == null ? null : key + " = ?", key == null ? null : new String[]{value});
    }

    public int count()
    {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), table);
    }
}
