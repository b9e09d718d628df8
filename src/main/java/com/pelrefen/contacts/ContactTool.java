/*
 * Maps a phone number to a contact name by scanning all phone rows of the contacts provider.
 */
package com.pelrefen.contacts;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;

/**
 * Looks contacts up in the phone's address book.
 */
public class ContactTool {

	/**
	 * Returns the display name of the contact holding this number (compared as the platform
	 * compares phone numbers), or "".
	 */
	public static String getContactName(Context context, String number) {
		String name = "";
		if (number == null) {
			return name;
		}
		// Every phone row is read because PhoneNumberUtils.compare matches numbers that are
		// written differently, which a selection on the stored text would not. The first match
		// wins and ends the loop.
		Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI,
				new String[] { Phone.DISPLAY_NAME, Phone.NUMBER }, null, null, null);
		if (cursor == null) {
			return name;
		}
		while (cursor.moveToNext()) {
			if (PhoneNumberUtils.compare(number, cursor.getString(1))) {
				name = cursor.getString(0);
				break;
			}
		}
		cursor.close();
		return name;
	}
}
