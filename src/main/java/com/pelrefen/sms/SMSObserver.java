/*
 * Each onChange call queries only rows newer than the last id seen and moves lastId forward, so
 * one observer reports each message at most once. Passing the handler to the super constructor
 * makes onChange run on that handler's thread.
 */
package com.pelrefen.sms;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneNumberUtils;

/**
 * Watches the SMS store: each new unread inbox message from the given number (from anyone while
 * it is empty) whose body holds the given code goes to the handler as Message.obj, a MessageItem.
 */
public class SMSObserver extends ContentObserver {
	private ContentResolver resolver;
	private Handler handler;
	private String number;
	private String code;
	/**
	 * Starts at 0, so the first change reports every matching unread inbox message that is already
	 * stored.
	 */
	private long lastId = 0;

	public SMSObserver(ContentResolver resolver, Handler handler, String number, String code) {
		super(handler);
		this.resolver = resolver;
		this.handler = handler;
		this.number = number;
		this.code = code;
	}

	@Override
	public void onChange(boolean selfChange) {
		Cursor cursor = resolver.query(SMS.CONTENT_URI, new String[] { "_id", "address", "body" },
				"type=1 AND read=0 AND _id>?", new String[] { String.valueOf(lastId) }, "_id");
		if (cursor == null) {
			return;
		}
		while (cursor.moveToNext()) {
			lastId = cursor.getLong(0);
			String address = cursor.getString(1);
			String body = cursor.getString(2);
			boolean fromNumber = number == null || number.length() == 0
					|| PhoneNumberUtils.compare(number, address);
			// code must not be null, since contains throws on a null argument.
			if (fromNumber && body != null && body.contains(code)) {
				Message msg = handler.obtainMessage();
				msg.obj = new MessageItem(lastId, body);
				handler.sendMessage(msg);
			}
		}
		cursor.close();
	}
}
