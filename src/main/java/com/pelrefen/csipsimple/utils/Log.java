/*
 * Passes debug and info messages straight to android.util.Log with the same tag and text.
 */
package com.pelrefen.csipsimple.utils;

/**
 * Logging front over android.util.Log.
 */
public class Log {

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}
}
