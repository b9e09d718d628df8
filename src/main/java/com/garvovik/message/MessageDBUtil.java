/*
 * Saves Message objects as rows of a local SQLite table. Each Insert call opens the private
 * database file, makes sure the table exists, copies the ten fields into one row and closes the
 * database again. Nothing reads the table here.
 */
package com.garvovik.message;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.garvovik.parse.test.Message;

/**
 * Stores the messages fetched from the server in the app's "message.db".
 */
public class MessageDBUtil {
	public static final String DB_NAME = "message.db";
	/**
	 * Used only to open the database file; it is kept for the object's whole lifetime.
	 */
	private Context context;

	public MessageDBUtil(Context context) {
		this.context = context;
	}

	public void Insert(Message message) {
		SQLiteDatabase db = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
		// IF NOT EXISTS lets every call run this, so the first insert creates the table and later
		// calls leave it as it is.
		db.execSQL("CREATE TABLE IF NOT EXISTS message (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " title TEXT, content TEXT, msgversion TEXT, datetime TEXT, type TEXT,"
				+ " instroduction TEXT, icon TEXT, img TEXT, url TEXT, state INTEGER)");
		ContentValues values = new ContentValues();
		values.put("title", message.getTitle());
		values.put("content", message.getContent());
		values.put("msgversion", message.getMsgversion());
		values.put("datetime", message.getDatetime());
		values.put("type", message.getType());
		values.put("instroduction", message.getInstroduction());
		values.put("icon", message.getIcon());
		values.put("img", message.getImg());
		values.put("url", message.getUrl());
		values.put("state", message.getState());
		// Every call adds a new row with a fresh _id, even for a message that is already stored.
		// The returned row id is not used.
		db.insert("message", null, values);
		db.close();
	}
}
