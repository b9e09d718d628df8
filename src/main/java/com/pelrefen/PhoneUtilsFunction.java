/*
 * Edits the system call log through its content provider. One method adds an outgoing entry, one
 * removes the entries of a number, and one clears everything. Each one needs the platform's
 * call-log permissions.
 */
package com.pelrefen;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

import com.pelrefen.contacts.ContactTool;

/**
 * Call-log changes made by the dialer.
 */
public class PhoneUtilsFunction {

	/**
	 * Logs an outgoing call to the number that was called back.
	 */
	public static void insertRecentContact(Context context, String number) {
		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.NUMBER, number);
		// The name comes from ContactTool.getContactName; with no matching contact it is "", not
		// null.
		values.put(CallLog.Calls.CACHED_NAME, ContactTool.getContactName(context, number));
		values.put(CallLog.Calls.DATE, System.currentTimeMillis());
		// Duration 0 and NEW 0 log the entry as an outgoing call that took no time and is not
		// flagged as new.
		values.put(CallLog.Calls.DURATION, 0);
		values.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
		values.put(CallLog.Calls.NEW, 0);
		context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
	}

	/**
	 * Deletes the calls of a number, comparing numbers without blanks and '-' (Common.replaceBlank)
	 * as the recent-calls list shows them; true when rows went.
	 */
	public static boolean deleteCallLogByNumber(Context context, String number) {
		ContentResolver resolver = context.getContentResolver();
		String target = Common.replaceBlank(number);
		// All rows are read and compared in Java because stored numbers may carry blanks or dashes
		// that an SQL equality would miss. For example, a stored "12 34-56" and a target "123456"
		// both reduce to "123456" and match.
		Cursor cursor = resolver.query(CallLog.Calls.CONTENT_URI,
				new String[] { CallLog.Calls._ID, CallLog.Calls.NUMBER }, null, null, null);
		if (cursor == null) {
			return false;
		}
		int deleted = 0;
		while (cursor.moveToNext()) {
			String stored = cursor.getString(1);
			if (stored != null && target.equals(Common.replaceBlank(stored))) {
				// Each matching row is removed by its _id. delete returns the count of rows
				// removed, so deleted ends as the total removed.
				deleted += resolver.delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID + "=?",
						new String[] { cursor.getString(0) });
			}
		}
		cursor.close();
		return deleted > 0;
	}

	/**
	 * Deletes the whole call log; true when rows went.
	 */
	public static boolean clearCallLog(Context context) {
		return context.getContentResolver().delete(CallLog.Calls.CONTENT_URI, null, null) > 0;
	}
}
