/*
 * Runs one answer request on the IntentService's worker thread; the service stops itself once the
 * intent is handled.
 */
package com.pelrefen.autoanswer;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.telecom.TelecomManager;

/**
 * Answers the ringing call: CallWaitActivity starts it when the expected call-back rings.
 */
public class AutoAnswerIntentService extends IntentService {

	public AutoAnswerIntentService() {
		super("AutoAnswerIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		TelecomManager telecom = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
		try {
			// Without the answer-calls permission this throws SecurityException. The exception is
			// printed and the call is not answered.
			telecom.acceptRingingCall();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}
}
