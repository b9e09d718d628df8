/*
 * Robolectric tests for the More tab and the screens it opens, run against the local server held
 * in the inherited server field. Each test starts a screen with the inherited start helper and
 * drives it with row, click, type and dialog presses. It then checks the intent that was started,
 * the toast shown, what the server recorded, or what was written to the message database and the
 * call-setting files. Several steps change static Common fields in place, so later steps in the
 * same test depend on values set earlier. freshProcess is called before a screen is reopened to
 * check what it reads back from storage.
 */
package com.pelrefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;

import com.android.internal.telephony.ISms;
import com.pelrefen.setting.AboutActivity;
import com.pelrefen.setting.AccountManagerActivity;
import com.pelrefen.setting.BalanceActivity;
import com.pelrefen.setting.BangDingActivity;
import com.pelrefen.setting.CallSettingActivity;
import com.pelrefen.setting.CallSettingActivity2;
import com.pelrefen.setting.ChargeIntroActivity;
import com.pelrefen.setting.ChongzhiIntroActivity;
import com.pelrefen.setting.CommendActivity;
import com.pelrefen.setting.CommendNowActivity;
import com.pelrefen.setting.HelpActivity;
import com.pelrefen.setting.NewFavourableActivity;
import com.pelrefen.standin.PhoneProvider;
import com.pelrefen.tools.DatabaseHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;

public class MoreTest extends AppTest {

	/** Gives SmsManager.divideMessage the phone's SMS service, which Robolectric lacks (null: none). */
	private static void smsService(boolean present) throws Exception {
		Field service = TelephonyManager.class.getDeclaredField("sISms");
		service.setAccessible(true);
		// The proxy answers every ISms call with 1 for an int return type, false for a boolean one
		// and null otherwise. Passing false writes null back, which is why the caller resets it in
		// a finally block so later tests start without the service.
		service.set(null, !present ? null : Proxy.newProxyInstance(ISms.class.getClassLoader(),
				new Class<?>[] { ISms.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						return method.getReturnType() == int.class ? (Object) 1
								: method.getReturnType() == boolean.class ? (Object) false : null;
					}
				}));
	}

	/**
	 * Clicks the given row, then compares the class name in the most recently started intent with
	 * target, so only an intent with an explicit component can pass.
	 */
	private void assertOpens(Activity screen, int list, int row, Class<?> target) {
		row(screen, list, row);
		assertEquals(target.getName(), startedIntent().getComponent().getClassName());
	}

	@Test
	public void theMoreTabsRowsOpenWhatTheyName() {
		storeAccount();
		MoreActivity more = start(MoreActivity.class);
		assertOpens(more, R.id.more_list1, 0, NewFavourableActivity.class);
		assertOpens(more, R.id.more_list1, 1, CommendActivity.class);
		assertOpens(more, R.id.more_list2, 0, BalanceActivity.class);
		assertOpens(more, R.id.more_list2, 1, BangDingActivity.class);
		assertOpens(more, R.id.more_list2, 2, AccountManagerActivity.class);
		assertOpens(more, R.id.more_list3, 0, CallSettingActivity2.class);
		// The screen is already running when the flag changes, yet row 0 of the third list must
		// now open CallSettingActivity, so the flag is expected to be read at click time.
		Common.iShowGroupCall = 1;
		assertOpens(more, R.id.more_list3, 0, CallSettingActivity.class);
		assertOpens(more, R.id.more_list5, 0, ChargeIntroActivity.class);
		// Row 2 opens a web address rather than an activity, so only the intent's data is compared
		// with app_wap_url.
		row(more, R.id.more_list5, 2);
		assertEquals(more.getString(R.string.app_wap_url), startedIntent().getDataString());
		assertOpens(more, R.id.more_list5, 3, AboutActivity.class);
		assertOpens(more, R.id.more_list5, 4, HelpActivity.class);
		// The service button dials: the intent data is tel: followed by Common.serviceTel.
		click(more, R.id.index_btn_ly);
		assertEquals("tel:" + Common.serviceTel, startedIntent().getDataString());

		// With iShowWebSiteFlag 0, a newly started screen drops the web-site row. The fifth list
		// then holds 4 rows instead of 5, so About and Help move up from rows 3 and 4 to rows 2
		// and 3.
		Common.iShowWebSiteFlag = 0;
		MoreActivity shortList = start(MoreActivity.class);
		assertEquals(4, ((ListView) shortList.findViewById(R.id.more_list5)).getAdapter().getCount());
		assertOpens(shortList, R.id.more_list5, 2, AboutActivity.class);
		assertOpens(shortList, R.id.more_list5, 3, HelpActivity.class);
	}

	@Test
	public void newMoreRowsOpenWhatTheyNameAndItsNotesOpenHelp() {
		storeAccount();
		NewMoreActivity more = start(NewMoreActivity.class);
		// rows and targets are parallel arrays: the view at index i must open the class at index
		// i.
		int[] rows = { R.id.setting_zixun_youhui, R.id.setting_zixun_tuijian, R.id.setting_dianhua_cxye,
				R.id.setting_dianhua_zhgl, R.id.setting_dianhua_bdsz, R.id.setting_qita_xgsm };
		Class<?>[] targets = { NewFavourableActivity.class, CommendActivity.class, BalanceActivity.class,
				AccountManagerActivity.class, CallSettingActivity.class, HelpActivity.class };
		for (int i = 0; i < rows.length; i++) {
			click(more, rows[i]);
			assertEquals(targets[i].getName(), startedIntent().getComponent().getClassName());
		}
		click(more, R.id.setting_qita_guanwang);
		assertEquals(more.getString(R.string.app_wap_url), startedIntent().getDataString());
		// The update row shows app_update_tip1, the same toast as when the server offers no
		// update.
		click(more, R.id.setting_qita_zxsj);
		assertEquals(more.getString(R.string.app_update_tip1), toast());
	}

	/**
	 * Opens msg_db and returns the first cached row for the message type as its first two columns
	 * joined by a colon, version then text, for example 2:text. Returns null when nothing is
	 * cached for that type.
	 */
	private String cached(int type) {
		DatabaseHelper db = new DatabaseHelper(app, "msg_db", null, 1);
		Cursor c = db.getCursor(type);
		String row = c.moveToFirst() ? c.getString(0) + ":" + c.getString(1) : null;
		db.close();
		return row;
	}

	@Test
	public void eachTextScreenCachesTheServersTextAndAsksWithItsVersion() throws Exception {
		Class<?>[] screens = { NewFavourableActivity.class, CommendActivity.class, ChargeIntroActivity.class,
				ChongzhiIntroActivity.class, AboutActivity.class, HelpActivity.class };
		// screens, types and views are parallel: screen i is fed message type types[i] by the
		// server and shows it in views[i].
		int[] types = { 7, 8, 2, 1, 5, 4 };
		int[] views = { R.id.newfavourable_msg, R.id.commend_msg, R.id.chargeintro_msg, R.id.chongzhi_msg,
				R.id.about_msg, R.id.help_msg };
		for (int i = 0; i < screens.length; i++) {
			String name = screens[i].getSimpleName();
			// The server sends a literal backslash-n, and the screen must turn it into a real line
			// break both on screen and in the cache.
			server.setText(types[i], "2", "第一行\\n第二行");
			Activity first = start(screens[i].asSubclass(Activity.class));
			// On the first start nothing is cached, so a progress dialog must have been shown and
			// already dismissed once the reply arrived.
			Dialog spinner = ShadowDialog.getLatestDialog();
			assertTrue(name, spinner instanceof ProgressDialog && !spinner.isShowing());
			assertEquals(name, "第一行\n第二行", text(first.getWindow().getDecorView(), views[i]));
			assertEquals(name, "2:第一行\n第二行", cached(types[i]));

			// Resetting the dialog record lets the second start prove that no progress dialog
			// appears when a cached text exists. That request must carry the cached version 2 as
			// msg_version.
			ShadowDialog.reset();
			Activity again = start(screens[i].asSubclass(Activity.class));
			assertEquals(name, null, ShadowDialog.getLatestDialog());
			assertEquals(name, "2", server.lastRequest("/yaloe/getMsg.do").get("msg_version"));
			assertEquals(name, "第一行\n第二行", text(again.getWindow().getDecorView(), views[i]));

			// A higher version from the server replaces both the shown text and the cached row,
			// here 3:新的说明.
			server.setText(types[i], "3", "新的说明");
			Activity newer = start(screens[i].asSubclass(Activity.class));
			assertEquals(name, "新的说明", text(newer.getWindow().getDecorView(), views[i]));
			assertEquals(name, "3:新的说明", cached(types[i]));
		}
		// title_btn4 reloads type 1 from the server in the already open screen, without restarting
		// it.
		ChongzhiIntroActivity intro = start(ChongzhiIntroActivity.class);
		server.setText(1, "4", "刷新后的说明");
		click(intro, R.id.title_btn4);
		assertEquals("刷新后的说明", text(intro.getWindow().getDecorView(), R.id.chongzhi_msg));

		// A second server answers every path with a code element that has newlines around the 0.
		// Every text screen and CommendNowActivity must start against it without throwing, which
		// is all this part checks. Port 0 lets the system pick a free port, and the server is
		// stopped in finally.
		HttpServer spaced = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		spaced.createContext("/", exchange -> {
			byte[] reply = "<Root><ret><code>\n0\n</code><msg>x</msg></ret></Root>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		spaced.start();
		Common.iServerUrl = "http://127.0.0.1:" + spaced.getAddress().getPort();
		try {
			for (Class<?> screen : screens) {
				start(screen.asSubclass(Activity.class));
			}
			start(CommendNowActivity.class);
		} finally {
			spaced.stop(0);
		}
	}

	@Test
	public void commendNowPicksAContactSendsTheInviteAndReportsIt() throws Exception {
		storeAccount();
		long id = PhoneProvider.addContact(app, "张三", "13900001111");
		CommendActivity commend = start(CommendActivity.class);
		click(commend, R.id.title_btn4);
		// The invite text arrives from the server as message type 9 with version 1 and is cached
		// like the other texts.
		CommendNowActivity now = next(CommendNowActivity.class);
		assertEquals("我在用回拨电话，通话清晰又省钱，快来试试！", text(now.getWindow().getDecorView(), R.id.comend_now_edit2));
		assertEquals("1:我在用回拨电话，通话清晰又省钱，快来试试！", cached(9));

		// Sending before a number is picked shows commend_now_1 and reports nothing to the server.
		click(now, R.id.title_btn4);
		assertEquals(now.getString(R.string.commend_now_1), toast());
		assertTrue(server.commends().isEmpty());

		click(now, R.id.commend_now_address);
		ShadowActivity.IntentForResult pick = shadowOf(now).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// Returning a contact URI as the pick result fills the number field with that contact's
		// phone number.
		shadowOf(now).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id)));
		assertEquals("13900001111", text(now.getWindow().getDecorView(), R.id.comend_now_edit1));

		// A 200-character message is split by divideMessage. The test expects two parts, the last
		// one being the text from index 153 on, that is 47 characters, so the server hears nothing
		// until both parts report back.
		String longText = new String(new char[200]).replace('\0', 'x');
		type(now, R.id.comend_now_edit2, longText);
		smsService(true);
		try {
			click(now, R.id.title_btn4);
		} finally {
			smsService(false);
		}
		assertEquals(now.getString(R.string.app_commend_11), toast());
		assertEquals(longText.substring(153), shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		assertTrue(server.commends().isEmpty());
		// One ordered broadcast with RESULT_OK per part: only after the second one is the number
		// reported to the server, once.
		for (int part = 0; part < 2; part++) {
			app.sendOrderedBroadcast(new Intent("SENT_SMS_ACTION"), null, null, null, Activity.RESULT_OK, null, null);
			idle();
		}
		assertEquals(Collections.singletonList("13900001111"), server.commends());

		// A broadcast sent without RESULT_OK is expected to count as a failed send. The screen
		// then opens the SMS composer for the number and shows app_commend_8.
		app.sendBroadcast(new Intent("SENT_SMS_ACTION"));
		idle();
		ShadowActivity.IntentForResult composer = shadowOf(now).getNextStartedActivityForResult();
		assertEquals("smsto:13900001111", composer.intent.getDataString());
		assertEquals(now.getString(R.string.app_commend_8), toast());
		// A second failure must not open the composer again, so no remaining started activity may
		// be ACTION_SENDTO.
		app.sendBroadcast(new Intent("SENT_SMS_ACTION"));
		idle();
		for (ShadowActivity.IntentForResult started = shadowOf(now).getNextStartedActivityForResult(); started != null;
				started = shadowOf(now).getNextStartedActivityForResult()) {
			assertFalse(Intent.ACTION_SENDTO.equals(started.intent.getAction()));
		}
	}

	/**
	 * Gives the path where the test expects the downloaded update: Yaloe.apk on external storage
	 * when it is mounted, otherwise in the app directory abc.
	 */
	private File apkFile(Context context) {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return new File(Environment.getExternalStorageDirectory(), "Yaloe.apk");
		}
		return new File(context.getDir("abc", Context.MODE_WORLD_READABLE), "Yaloe.apk");
	}

	@Test
	public void updateInstallsOnlyAnApkSignedLikeTheApp() {
		MoreActivity more = start(MoreActivity.class);
		row(more, R.id.more_list5, 1);
		assertEquals(more.getString(R.string.app_update_tip1), toast());

		// The server offers a 4-byte file as version 2. The app's own signatures and the archive's
		// signer are both set to signedBy("0a0b"), so the download must be installed: an intent
		// with the package-archive MIME type is started, and the file holds the 4 bytes.
		server.offerUpdate(new byte[] { 1, 2, 3, 4 }, "2");
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				signedBy("0a0b").signatures;
		File apk = apkFile(more);
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), signedBy("0a0b"));
		row(more, R.id.more_list5, 1);
		Intent install = startedIntent();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(4, apk.length());

		// When the archive reports a different signer, the file must be deleted and no activity
		// started.
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), signedBy("0c0d"));
		row(more, R.id.more_list5, 1);
		assertFalse(apk.exists());
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}

	/**
	 * Builds the item's view from the dialog's adapter and clicks it with position and id both
	 * equal to item.
	 */
	private void tap(AlertDialog dialog, int item) {
		ListView items = dialog.getListView();
		items.performItemClick(items.getAdapter().getView(item, null, items), item, item);
	}

	private void choose(AlertDialog dialog, int item) {
		tap(dialog, item);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	/** Taps an item, leaves the dialog with back, opens it again and presses OK at once. */
	private void tapLeaveThenOk(Activity settings, int row) {
		row(settings, R.id.callsetting_list1, row);
		tap(dialog(), 0);
		// Cancelling discards the tapped item, so OK on the reopened dialog must keep the choice
		// stored before. Callers then assert that stored value.
		dialog().cancel();
		row(settings, R.id.callsetting_list1, row);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
	}

	/**
	 * Reads the CALLDATA file, which holds the call settings as key=value pairs separated by |.
	 */
	private String callSettings() {
		return FilesUtil.readFiles(app, Common.CALLDATA);
	}

	@Test
	public void callSettingsStoreOnOkOnlyAndPreselectTheStoredChoice() {
		CallSettingActivity settings = start(CallSettingActivity.class);
		row(settings, R.id.callsetting_list1, 0);
		EditText prefix = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.call_dialog_ipprf);
		prefix.setText("17951");
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.call_dialog_ipdiv)).setText("*");
		// After Cancel the file holds call type 0, an empty IP prefix and separator and SHOW 0, so
		// the typed 17951 and * were not kept.
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals("callsettype=0|IPprf=|IPdiv=|SHOW=0", callSettings());
		row(settings, R.id.callsetting_list1, 0);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.call_dialog_ipprf)).setText("17951");
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.call_dialog_ipdiv)).setText("*");
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		// Item 1 in rows 1 and 2 sets callsettype 1 and SHOW 1. The call type is also written to
		// FILENAMEDAT as calltype=1,.
		row(settings, R.id.callsetting_list1, 1);
		choose(dialog(), 1);
		row(settings, R.id.callsetting_list1, 2);
		choose(dialog(), 1);
		assertEquals("callsettype=1|IPprf=17951|IPdiv=*|SHOW=1", callSettings());
		assertTrue(FilesUtil.readFiles(app, Common.FILENAMEDAT).contains("calltype=1,"));

		freshProcess();
		CallSettingActivity again = start(CallSettingActivity.class);
		row(again, R.id.callsetting_list1, 1);
		// After freshProcess the dialog must preselect the stored item 1, read back from the file.
		assertEquals(1, dialog().getListView().getCheckedItemPosition());
		tapLeaveThenOk(again, 1);
		assertEquals(1, Common.iCallType);
		row(again, R.id.callsetting_list1, 0);
		assertEquals("17951", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.call_dialog_ipprf));
	}

	@Test
	public void theSecondCallSettingsMapTheirChoicesToCallTypesZeroAndTwo() {
		// In this screen, item 1 of the first row maps to call type 2 and item 0 to call type 0,
		// so the file reads callsettype=2 after choosing item 1.
		CallSettingActivity2 settings = start(CallSettingActivity2.class);
		row(settings, R.id.callsetting_list1, 0);
		choose(dialog(), 1);
		row(settings, R.id.callsetting_list1, 1);
		choose(dialog(), 1);
		assertEquals("callsettype=2|IPprf=|IPdiv=|SHOW=1", callSettings());
		freshProcess();
		CallSettingActivity2 again = start(CallSettingActivity2.class);
		row(again, R.id.callsetting_list1, 0);
		assertEquals(1, dialog().getListView().getCheckedItemPosition());
		choose(dialog(), 0);
		assertEquals(0, Common.iCallType);
		tapLeaveThenOk(again, 1);
		assertEquals(1, Common.iCallShowNumber);
	}
}
