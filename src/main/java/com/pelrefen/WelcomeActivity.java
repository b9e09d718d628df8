/*
 * Chooses the first screen at app start. The settings must be loaded before the account check,
 * because that check reads Common.iAccount as InitSettingsFile leaves it.
 */
package com.pelrefen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher: loads setting.dat, then opens the login screen for a new user or the main tabs when
 * an account is stored.
 */
public class WelcomeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Common.InitSettingsFile(this, MODE_PRIVATE);
		Intent intent = new Intent();
		if (Common.iAccount != null && Common.iAccount.length() > 0) {
			intent.setClass(this, YaloeActivity.class);
		} else {
			intent.setClass(this, LoginActivity.class);
		}
		startActivity(intent);
		// finish drops this screen, so Back from the next screen leaves the app instead of
		// returning here.
		finish();
	}
}
