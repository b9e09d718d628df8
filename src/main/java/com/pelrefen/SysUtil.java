/*
 * Requests a full exit: exit sets the static bExit flag and starts YaloeActivity with
 * FLAG_ACTIVITY_CLEAR_TOP, which removes the activities above it, passing EXIT_APPLICATION in the
 * "flag" extra.
 */
package com.pelrefen;

import android.content.Context;
import android.content.Intent;

public class SysUtil {
	private Context mContext = null;
	public static final int EXIT_APPLICATION = 1;
	public static boolean bExit = false;
	
	public SysUtil(Context context) {
		this.mContext = context;
	}
	
	public void exit() {
		bExit = true;
		final Intent mIntent = new Intent();

		mIntent.setClass(mContext, YaloeActivity.class);
		mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mIntent.putExtra("flag", EXIT_APPLICATION);
		mContext.startActivity(mIntent);
	}
}
