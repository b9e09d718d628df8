/*
 * Keeps server texts in one SQLite table keyed by an integer type. getCursor reads the version and
 * text of a type, delete removes it and insert adds it. Because type is the primary key, replacing
 * a type means calling delete before insert; otherwise insert returns -1.
 */
package com.pelrefen.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Cache of the texts fetched from the server: one row per message type with its version and text.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String TABLE = "msg";

	public DatabaseHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file is first created.
		db.execSQL("CREATE TABLE " + TABLE + " (type INTEGER PRIMARY KEY, version TEXT, string TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Returns zero or one row, with version in column 0 and string in column 1. The caller must
	 * close the cursor.
	 */
	public Cursor getCursor(int type) {
		return getReadableDatabase().query(TABLE, new String[] { "version", "string" }, "type=?",
				new String[] { String.valueOf(type) }, null, null, null);
	}

	public void delete(int type) {
		getWritableDatabase().delete(TABLE, "type=?", new String[] { String.valueOf(type) });
	}

	public Long insert(int type, String version, String msg) {
		ContentValues values = new ContentValues();
		values.put("type", type);
		values.put("version", version);
		values.put("string", msg);
		return getWritableDatabase().insert(TABLE, null, values);
	}
}
