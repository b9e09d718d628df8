/*
 * Checks both start-up paths from the welcome screen: with no stored account it reaches an empty
 * login screen, and with one it reaches the tabs, whose recent-calls list groups the seeded call
 * log.
 */
package com.pelrefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.pelrefen.standin.PhoneProvider;

import org.junit.Test;

public class StartTest extends AppTest {

	@Test
	public void newUserReachesTheLoginScreen() {
		start(WelcomeActivity.class);
		LoginActivity login = next(LoginActivity.class);
		assertEquals("", text(login.getWindow().getDecorView(), R.id.welcome_logon));
	}

	@Test
	public void storedAccountReachesTheTabsWithTheRecentCalls() {
		storeAccount();
		long now = System.currentTimeMillis();
		PhoneProvider.addContact(app, "张三", "13900001111");
		// Three call rows give two list rows. The number written with dashes joins the plain one,
		// as 13900001111(2), and the missed call from an unnamed number shows its number in the
		// name field.
		PhoneProvider.addCall(app, "13900001111", "张三", 1, now - 60000, 30);
		PhoneProvider.addCall(app, "139-0000-1111", "张三", 2, now, 10);
		PhoneProvider.addCall(app, "13700002222", null, 3, now - 1000, 0);
		freshProcess();

		start(WelcomeActivity.class);
		YaloeActivity main = next(YaloeActivity.class);
		LatestActivity latest = (LatestActivity) main.getLocalActivityManager().getActivity("mzjth_tab");
		ListView list = latest.getListView();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("张三", text(list.getAdapter().getView(0, null, list), R.id.TextName));
		assertEquals("13900001111(2)", text(list.getAdapter().getView(0, null, list), R.id.TextNumber));
		assertEquals("13700002222", text(list.getAdapter().getView(1, null, list), R.id.TextName));
		assertTrue(server.requests().contains("/yaloe/login.do"));
	}
}
