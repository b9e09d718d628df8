/*
 * Declares three static methods implemented in native code, plus a private callback that prints
 * and error-logs a message with its level number.
 */
package com.pelrefen.natives;

import android.util.Log;

public class Natives {
	public static native int LibMain(String[] args);

	public static native String getServerUrl();

	public static native String getMcid();

	private static void OnMessage(String msg, int curRunnerStatusID) {
		System.out.println("OnMessage Text:" + msg + " level="
				+ curRunnerStatusID);
		Log.e("OnMessage", msg + " level=" + curRunnerStatusID);

	}

}
