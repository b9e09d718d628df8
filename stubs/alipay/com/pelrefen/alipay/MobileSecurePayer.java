/*
 * Stand-in for the Alipay payment client (billing, which is not rebuilt here): every payment ends
 * unpaid (status 6001, cancelled) unless a test's own call sets another status.
 */
package com.pelrefen.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

public class MobileSecurePayer {
	private static String status = "6001";

	/** For tests only: the status the next payments end with. */
	public static void setResultStatus(String resultStatus) {
		status = resultStatus;
	}

	public boolean pay(String orderInfo, Handler handler, int what, Activity activity) {
		Message msg = handler.obtainMessage(what);
		msg.obj = "resultStatus={" + status + "};memo={};result={" + orderInfo + "}";
		handler.sendMessage(msg);
		return true;
	}
}
