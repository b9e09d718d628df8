/*
 * Points at the platform's SMS content provider, which SMSObserver queries.
 */
package com.pelrefen.sms;

import android.net.Uri;

/**
 * The phone's SMS store.
 */
public class SMS {
	public static final Uri CONTENT_URI = Uri.parse("content://sms");
}
