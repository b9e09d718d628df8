/*
 * Drives the account screens end to end against OperatorServer: login, registration with an SMS
 * code, password recovery and change, number binding, log-out, and the start-up handling of
 * notices, updates, dial intents and exit. Each test first seeds the server (addAccount, setText,
 * offerUpdate) or the stored account. It then walks the activities by typing and clicking, and
 * checks toasts, dialogs, the next started activity, the settings file and the requests the server
 * saw. Setting Common.iServerUrl to url() plus "/down" makes the protocol calls match none of the
 * server's routes, so each gets a 404; the failure paths are reached this way.
 */
package com.pelrefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;

import com.pelrefen.setting.AccountManagerActivity;
import com.pelrefen.setting.BangDingActivity;
import com.pelrefen.setting.ChangePasswordActivity;
import com.pelrefen.setting.FindPasswordActivity;
import com.pelrefen.setting.MyRegisterActivity;
import com.pelrefen.setting.ValidatecodeActivity;
import com.pelrefen.standin.PhoneProvider;

import org.junit.Test;

import java.io.File;
import java.util.Collections;

public class SignInTest extends AppTest {

	/**
	 * Only reaches the login screen while no account is stored; StartTest shows that a stored
	 * account leads from the welcome screen to the tabs instead.
	 */
	private LoginActivity login() {
		start(WelcomeActivity.class);
		return next(LoginActivity.class);
	}

	private void login(LoginActivity login, String number, String password) {
		type(login, R.id.welcome_logon, number);
		type(login, R.id.welcome_logon_pwd, password);
		click(login, R.id.welcome_manual_login_btn);
	}

	/**
	 * Reads the whole settings file as text; tests look for the stored entry as a substring shaped
	 * like phonenumber=<n>,account=<id>,password=<p>.
	 */
	private String settings() {
		return FilesUtil.readFiles(app, Common.FILENAMEDAT);
	}

	@Test
	public void loginChecksTheFieldsAndTheServerAnswerThenStoresTheAccount() {
		// The account is active before the app asks, and its id is the one the stored entry must
		// carry at the end.
		String account = server.addAccount(NUMBER, PASSWORD, "10");
		LoginActivity login = login();
		login(login, "", PASSWORD);
		assertEquals(login.getString(R.string.bangding_7), toast());
		login(login, NUMBER, "");
		assertEquals(login.getString(R.string.bangding_8), toast());
		// For an active number with the wrong password, bangdinghaoma answers code -1, which must
		// show as bangding_11.
		login(login, NUMBER, "wrong");
		assertEquals(login.getString(R.string.bangding_11), toast());
		// 13900000000 has no account on the server, so bangdinghaoma takes its not-known branch;
		// the expected toast is bangding_15.
		login(login, "13900000000", PASSWORD);
		assertEquals(login.getString(R.string.bangding_15), toast());
		login(login, NUMBER, PASSWORD);
		assertTrue(login.isFinishing());
		// Number, server id and password are stored in this order, separated by commas.
		assertTrue(settings().contains("phonenumber=" + NUMBER + ",account=" + account + ",password=" + PASSWORD));
		next(YaloeActivity.class);
	}

	@Test
	public void loginWithoutAUsableReplyIsSentThreeTimes() {
		LoginActivity login = login();
		// From here every request goes to /down/..., which matches none of the server's routes and
		// gets a 404 with no body.
		Common.iServerUrl = server.url() + "/down";
		login(login, NUMBER, PASSWORD);
		// One click must produce exactly three requests to this path before bangding_10 is shown.
		assertEquals(3, requests("/down/yaloe/bangdinghaoma.do"));
		assertEquals(login.getString(R.string.bangding_10), toast());
	}

	@Test
	public void registerRefusesABadNumberThenValidatesTheTextedCode() {
		LoginActivity login = login();
		// A ten-digit number beginning with 2 is typed on the login screen and must be carried
		// into the register screen.
		type(login, R.id.welcome_logon, "2381234567");
		login.findViewById(R.id.welcome_register).performClick();
		RegisterActivity register = next(RegisterActivity.class);
		assertEquals("2381234567", text(register.getWindow().getDecorView(), R.id.welcome_manual_number_etv));
		type(register, R.id.welcome_manual_password_etv, PASSWORD);
		click(register, R.id.welcome_manual_register_btn);
		assertEquals(register.getString(R.string.bangding_71), toast());

		// The register screen is reused after the refusal, with the number retyped in place.
		type(register, R.id.welcome_manual_number_etv, NUMBER);
		click(register, R.id.welcome_manual_register_btn);
		ValidateActivity validate = next(ValidateActivity.class);
		// Types a code that surely differs from the texted one: if the last SMS was 000000 it
		// types 111111, otherwise 000000. The server's validate then sees a non-empty code that
		// does not match and answers -1.
		type(validate, R.id.welcome_validatevode, "000000".equals(server.lastSms(NUMBER)) ? "111111" : "000000");
		click(validate, R.id.welcome_manual_validatevode_btn);
		assertEquals(validate.getString(R.string.app_sms_code_fail), toast());
		// The right code is the one the server kept in smsSent when bangdinghaoma was asked for an
		// SMS code.
		type(validate, R.id.welcome_validatevode, server.lastSms(NUMBER));
		click(validate, R.id.welcome_manual_validatevode_btn);
		assertTrue(validate.isFinishing());
		assertTrue(settings().contains("phonenumber=" + NUMBER));
		// addAccount goes through account(number), which returns the existing entry for a known
		// number, so it yields the id created at registration; Common.iAccount must equal it.
		assertEquals(Common.iAccount, server.addAccount(NUMBER, PASSWORD, "0"));
		next(YaloeActivity.class);
	}

	/**
	 * Proves ownership of the number as the screen expects. The app texts a code, the same text is
	 * put into the inbox as if it came back from NUMBER, and the code part must then appear in
	 * findpassword_edit2. Example: if findpassword_8 is n characters long, everything after the
	 * first n characters of the sent text is the expected field value.
	 */
	private FindPasswordActivity checkOwnNumber(FindPasswordActivity find) {
		click(find, R.id.findpasswod_code);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		String sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText();
		assertTrue(sent.startsWith(find.getString(R.string.findpassword_8)));
		PhoneProvider.receiveSms(app, NUMBER, sent);
		idle();
		assertEquals(sent.substring(find.getString(R.string.findpassword_8).length()),
				text(find.getWindow().getDecorView(), R.id.findpassword_edit2));
		return find;
	}

	@Test
	public void findPasswordFromTheLoginScreenNeedsTheOwnNumberCheck() {
		server.addAccount(NUMBER, PASSWORD, "0");
		LoginActivity login = login();
		type(login, R.id.welcome_logon, NUMBER);
		login.findViewById(R.id.welcome_forget).performClick();
		FindPasswordActivity find = next(FindPasswordActivity.class);
		assertEquals(NUMBER, text(find.getWindow().getDecorView(), R.id.findpassword_edit1));
		// Submitting before the own-number check is refused with findpassword_11.
		click(find, R.id.title_btn4);
		assertEquals(find.getString(R.string.findpassword_11), toast());

		checkOwnNumber(find);
		// Even after a passed check, a different number is refused again, so the check holds only
		// for the number it was made with; retyping NUMBER is accepted.
		type(find, R.id.findpassword_edit1, "13900000000");
		click(find, R.id.title_btn4);
		assertEquals(find.getString(R.string.findpassword_11), toast());
		type(find, R.id.findpassword_edit1, NUMBER);
		click(find, R.id.title_btn4);
		// findpwd returns the password of a known account, and the dialog must show findpassword_9
		// followed by it.
		assertEquals(find.getString(R.string.findpassword_9) + PASSWORD,
				shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void findPasswordFromTheAccountMenuChecksTheStoredNumber() {
		storeAccount();
		AccountManagerActivity menu = start(AccountManagerActivity.class);
		// Row 1 of the account list opens recovery for the stored number, so no number is typed
		// here.
		row(menu, R.id.account_list1, 1);
		FindPasswordActivity find = checkOwnNumber(next(FindPasswordActivity.class));
		// The ownership check has already passed, so only the recovery request itself now fails;
		// it gives findpassword_10.
		Common.iServerUrl = server.url() + "/down";
		click(find, R.id.title_btn4);
		assertEquals(find.getString(R.string.findpassword_10), toast());
	}

	@Test
	public void bindANumberFromTheMoreTab() {
		MoreActivity more = start(MoreActivity.class);
		// Row 1 of the second list on the More tab opens the bind screen.
		row(more, R.id.more_list2, 1);
		BangDingActivity bind = next(BangDingActivity.class);
		type(bind, R.id.bangding_edit1, NUMBER);
		type(bind, R.id.bangding_edit2, PASSWORD);
		click(bind, R.id.title_btn4);
		ValidatecodeActivity validate = next(ValidatecodeActivity.class);
		// The server sets lastSms only in bangdinghaoma's not-known branch, when the request
		// carries smsvalidate 1. This flow therefore depends on the bind request asking for an SMS
		// code.
		type(validate, R.id.validatecode_edit1, server.lastSms(NUMBER));
		click(validate, R.id.validatecode_btn_Ok);
		assertEquals(validate.getString(R.string.app_sms_code_success), toast());
		assertTrue(validate.isFinishing());
		// Common.iAccount must be the server's id for the new number, and the stored entry must
		// pair it with the typed password.
		assertTrue(settings().contains("phonenumber=" + NUMBER + ",account=" + Common.iAccount + ",password=" + PASSWORD));
	}

	@Test
	public void bindAKnownNumberWithItsPasswordStoresItAtOnce() {
		String account = server.addAccount(NUMBER, PASSWORD, "0");
		BangDingActivity bind = start(BangDingActivity.class);
		type(bind, R.id.bangding_edit1, NUMBER);
		// For an active account bangdinghaoma answers -1 on a wrong password, and code 0 with the
		// id on the right one, so no validate screen follows.
		type(bind, R.id.bangding_edit2, "wrong");
		click(bind, R.id.title_btn4);
		assertEquals(bind.getString(R.string.bangding_11), toast());
		type(bind, R.id.bangding_edit2, PASSWORD);
		click(bind, R.id.title_btn4);
		assertEquals(bind.getString(R.string.register_info_21), toast());
		assertEquals(account, Common.iAccount);
	}

	@Test
	public void myRegisterTakesTheSameFlow() {
		MyRegisterActivity register = start(MyRegisterActivity.class);
		type(register, R.id.myrigister_edit1, NUMBER);
		type(register, R.id.myrigister_edit2, PASSWORD);
		click(register, R.id.title_btn4);
		ValidatecodeActivity validate = next(ValidatecodeActivity.class);
		type(validate, R.id.validatecode_edit1, server.lastSms(NUMBER));
		click(validate, R.id.validatecode_btn_Ok);
		assertEquals(PASSWORD, Common.iPassword);
		assertTrue(settings().contains("phonenumber=" + NUMBER));

		// When the request's smsvalidate is not 1, bangdinghaoma leaves the account's code empty,
		// and validate accepts an empty code only in that case. The second registration therefore
		// needs no SMS.
		Common.smsvalidate = 0;
		MyRegisterActivity direct = start(MyRegisterActivity.class);
		type(direct, R.id.myrigister_edit1, "13900000000");
		type(direct, R.id.myrigister_edit2, PASSWORD);
		direct.findViewById(R.id.title_btn4).performClick();
		Common.iServerUrl = server.url() + "/down";
		// Runs main-looper tasks one at a time until the first validate request has hit the /down
		// path and got its 404. The URL is then restored so that a later attempt can reach
		// /yaloe/validate.do.
		while (requests("/down/yaloe/validate.do") == 0) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		Common.iServerUrl = server.url();
		idle();
		// The last validate request that reached the server must name the account id the app now
		// holds.
		assertEquals(Common.iAccount, server.lastRequest("/yaloe/validate.do").get("account"));
		assertTrue(settings().contains("phonenumber=13900000000"));
	}

	@Test
	public void changePasswordRefusesADifferingConfirmThenStoresTheNewOne() {
		storeAccount();
		AccountManagerActivity menu = start(AccountManagerActivity.class);
		row(menu, R.id.account_list1, 0);
		ChangePasswordActivity change = next(ChangePasswordActivity.class);
		type(change, R.id.changepassword_edit1, PASSWORD);
		// The characters < & > test escaping. The server's parser reads a field only if its text
		// contains no raw '<', and it turns entities back into characters. server.password
		// therefore equals the typed text only when the app encoded it.
		type(change, R.id.changepassword_edit2, "new<&>1");
		type(change, R.id.changepassword_edit3, "new<&>2");
		click(change, R.id.title_btn4);
		// A confirmation that differs from the new password must be refused with changepassword_7.
		assertEquals(change.getString(R.string.changepassword_7), toast());
		type(change, R.id.changepassword_edit3, "new<&>1");
		click(change, R.id.title_btn4);
		assertEquals(change.getString(R.string.changepassword_8), toast());
		assertEquals("new<&>1", server.password(NUMBER));
		assertTrue(settings().contains("password=new<&>1"));
	}

	@Test
	public void changePasswordWithAWrongOldPasswordFails() {
		storeAccount();
		ChangePasswordActivity change = start(ChangePasswordActivity.class);
		type(change, R.id.changepassword_edit1, "wrong");
		type(change, R.id.changepassword_edit2, "abc");
		type(change, R.id.changepassword_edit3, "abc");
		click(change, R.id.title_btn4);
		// changepassword answers -1 unless the old password matches, and the server's password
		// must stay unchanged.
		assertEquals(change.getString(R.string.changepassword_9), toast());
		assertEquals(PASSWORD, server.password(NUMBER));
	}

	@Test
	public void logOutClearsTheStoredAccount() {
		storeAccount();
		AccountManagerActivity menu = start(AccountManagerActivity.class);
		// Row 2 is log-out. After confirming, the stored entry must remain with all three fields
		// empty rather than be removed.
		row(menu, R.id.account_list1, 2);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(settings().contains("phonenumber=,account=,password=,"));
	}

	@Test
	public void startUpLogsInShowsTheNoticeAndLogsInAgain() {
		storeAccount();
		// Notice type 6 at version 2, with a literal backslash-n in its text. getMsg returns it
		// only when the msg_version the app sends differs from 2.
		server.setText(6, "2", "系统维护\\n今晚22点");
		freshProcess();
		start(WelcomeActivity.class);
		next(YaloeActivity.class);
		// The escaped \n from the server must reach the dialog as a real line break.
		assertEquals("系统维护\n今晚22点", shadowOf(dialog()).getMessage().toString());
		// Start-up must make exactly one login request to /server/login.do.
		assertEquals(1, requests("/server/login.do"));
	}

	/** The app and the update at Update.apk signed with these keys. */
	private File signUpdate(String appKey, String apkKey) {
		File apk = new File(app.getDir("abc", Context.MODE_WORLD_READABLE), "Update.apk");
		// The installed package gets the signatures for appKey, and the archive at the APK's path
		// gets those for apkKey, so a test can make them match or differ.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				signedBy(appKey).signatures;
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), signedBy(apkKey));
		return apk;
	}

	@Test
	public void startUpAsksBeforeDownloadingAnOfferedUpdate() throws Exception {
		storeAccount();
		// From now on the login reply carries an updateUrl to /download/update.apk and updateType
		// 2.
		server.offerUpdate(new byte[] { 1, 2, 3 }, "2");
		signUpdate("0a0b", "0a0b");
		YaloeActivity main = start(YaloeActivity.class);
		AlertDialog ask = dialog();
		assertEquals(main.getString(R.string.app_update_new), shadowOf(ask).getMessage().toString());
		main.startQueryChongZhiStatus();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs only one queued main-looper task before the order poll is run directly; the
		// remaining work waits for idle().
		shadowOf(Looper.getMainLooper()).runOneTask();
		orderPoll(main).run();
		idle();
		Intent install = startedIntent();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The download must have fetched the APK from the server's download path.
		assertTrue(server.requests().contains("/download/update.apk"));
	}

	@Test
	public void startUpDownloadsAnUpdateOfTypeOneAtOnce() throws Exception {
		storeAccount();
		server.offerUpdate(new byte[] { 1, 2, 3 }, "1");
		File apk = signUpdate("0a0b", "0a0b");
		start(YaloeActivity.class);
		assertEquals(Intent.ACTION_VIEW, startedIntent().getAction());
		// The offered APK is 3 bytes long, so the downloaded size must end at 3.0.
		assertEquals(3.0, Common.iDownloadFileCurrentSize, 0);

		// With differing keys, the same start must delete the downloaded file and start no
		// activity.
		signUpdate("0a0b", "0c0d");
		start(YaloeActivity.class);
		assertFalse(apk.exists());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void withoutABoundNumberStartUpOffersToBindOne() {
		YaloeActivity main = start(YaloeActivity.class);
		// Without a bound number, start-up shows app_update_tip3, and its positive button opens
		// the bind screen.
		assertEquals(main.getString(R.string.app_update_tip3), shadowOf(dialog()).getMessage().toString());
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		next(BangDingActivity.class);
	}

	@Test
	public void aTelIntentStartsTheCall() {
		storeAccount();
		freshProcess();
		start(YaloeActivity.class, new Intent(Intent.ACTION_CALL, Uri.parse("tel:13900001111")));
		next(CallWaitActivity.class);
		// The server records the number it holds for the requesting account, then the request's
		// callnumber, and only for an active account with a positive balance.
		assertEquals(Collections.singletonList("13812345678->13900001111"), server.calls());
	}

	@Test
	public void exitClosesTheMainScreen() {
		storeAccount();
		YaloeActivity main = start(YaloeActivity.class);
		new SysUtil(main).exit();
		Intent intent = startedIntent();
		// The exit intent must carry FLAG_ACTIVITY_CLEAR_TOP, and delivering it to a new main
		// screen must make that screen finish.
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		YaloeActivity again = start(YaloeActivity.class, intent);
		assertTrue(again.isFinishing());
	}
}
