/*
 * Stand-in for the phone's own contacts, call log and SMS providers, which Robolectric lacks: one
 * SQLite-backed ContentProvider that tests and the start register under the authorities
 * "com.android.contacts", "call_log" and "sms".
 */
package com.pelrefen.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

public class PhoneProvider extends ContentProvider {
	/** Aggregate contact ids, numbered apart from the raw contacts' own ids as on a phone. */
	private static long nextContactId = 1001;
	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		// A null database name keeps every row in memory for this provider's lifetime only, unlike
		// the phone's providers, which keep their rows on storage.
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE people (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, display_name TEXT)");
				db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
						+ " data1 TEXT, data2 INTEGER)");
				db.execSQL("CREATE VIEW contacts AS SELECT contact_id AS _id, display_name, display_name AS sort_key,"
						+ " contact_id AS lookup, 0 AS photo_id, EXISTS (SELECT 1 FROM data WHERE contact_id = people.contact_id)"
						+ " AS has_phone_number FROM people");
				db.execSQL("CREATE VIEW phones AS SELECT data._id AS _id, data.contact_id AS contact_id, display_name,"
						+ " display_name AS sort_key, 0 AS photo_id, data1, data2 FROM data"
						+ " JOIN people ON people.contact_id = data.contact_id");
				db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER,"
						+ " duration INTEGER DEFAULT 0, type INTEGER, name TEXT, \"new\" INTEGER DEFAULT 1)");
				db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, body TEXT,"
						+ " type INTEGER DEFAULT 1, read INTEGER DEFAULT 0, date INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/** The table or view behind a URI: contacts, data/phones, raw_contacts, call_log/calls, sms. */
	private String table(Uri uri, boolean writing) {
		String authority = uri.getAuthority();
		if ("sms".equals(authority)) {
			return "sms";
		}
		if ("call_log".equals(authority)) {
			return "calls";
		}
		List<String> path = uri.getPathSegments();
		if (path.get(0).equals("data")) {
			return path.size() > 1 && path.get(1).equals("phones") && !writing ? "phones" : "data";
		}
		return writing ? "people" : "contacts";
	}

	/** Adds "_id = <last segment>" when the URI ends in a row id. */
	private String where(Uri uri, String selection) {
		String last = uri.getLastPathSegment();
		if (last == null || !TextUtils.isDigitsOnly(last)) {
			return selection;
		}
		String byId = "_id = " + DatabaseUtils.sqlEscapeString(last);
		return TextUtils.isEmpty(selection) ? byId : "(" + selection + ") AND " + byId;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return helper.getReadableDatabase().query(table(uri, false), projection, where(uri, selection),
				selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = helper.getWritableDatabase().insert(table(uri, true), null, values);
		changed(uri);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		int count = db.delete(table(uri, true), where(uri, selection), selectionArgs);
		db.delete("data", "contact_id NOT IN (SELECT contact_id FROM people)", null);
		changed(uri);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().update(table(uri, true), values, where(uri, selection),
				selectionArgs);
		changed(uri);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// Gives null for every URI, unlike the platform providers, which report a MIME type for
		// each URI.
		return null;
	}

	private void changed(Uri uri) {
		Context context = getContext();
		context.getContentResolver().notifyChange(uri, null);
	}

	/** Adds a contact with its numbers (type Phone.TYPE_MOBILE = 2) and returns its (aggregate) id. */
	public static long addContact(Context context, String name, String... numbers) {
		ContentValues person = new ContentValues();
		long id = nextContactId++;
		person.put("contact_id", id);
		person.put("display_name", name);
		context.getContentResolver().insert(Uri.parse("content://com.android.contacts/raw_contacts"), person);
		for (String number : numbers) {
			ContentValues phone = new ContentValues();
			phone.put("contact_id", id);
			phone.put("data1", number);
			phone.put("data2", 2);
			context.getContentResolver().insert(Uri.parse("content://com.android.contacts/data"), phone);
		}
		return id;
	}

	/** Adds a call-log row: type 1 incoming, 2 outgoing, 3 missed. */
	public static void addCall(Context context, String number, String name, int type, long date, int duration) {
		ContentValues call = new ContentValues();
		call.put("number", number);
		call.put("name", name);
		call.put("type", type);
		call.put("date", date);
		call.put("duration", duration);
		context.getContentResolver().insert(Uri.parse("content://call_log/calls"), call);
	}

	/** Delivers an SMS to the inbox. */
	public static void receiveSms(Context context, String from, String body) {
		ContentValues sms = new ContentValues();
		sms.put("address", from);
		sms.put("body", body);
		sms.put("date", System.currentTimeMillis());
		context.getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
	}
}
