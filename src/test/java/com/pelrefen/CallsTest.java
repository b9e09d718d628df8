/*
 * Drives the recent-calls tab with its keypad, the call-log and contact detail screens, and the
 * call-wait screen against OperatorServer and PhoneProvider. Screens read Common's static call
 * settings, so tests set them, and persist them through callSettings, before acting. assertRoutes
 * is shared by three screens through Dialer, each of which turns a number into the intent its
 * screen started. CountingTelecom records answered calls in a static counter that each test using
 * it resets first.
 */
package com.pelrefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.media.AudioManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.pelrefen.autoanswer.AutoAnswerIntentService;
import com.pelrefen.standin.PhoneProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTelecomManager;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

/**
 * Adds CountingTelecom on top of the shadows AppTest configures.
 */
@Config(shadows = CallsTest.CountingTelecom.class)
public class CallsTest extends AppTest {
	private static final String FRIEND = "13900001111";

	/** Counts the calls answered through TelecomManager, which Robolectric does not record. */
	@Implements(TelecomManager.class)
	public static class CountingTelecom extends ShadowTelecomManager {
		/**
		 * Static and never reset by the shadow, so a test must zero it before counting.
		 */
		static int accepted;

		@Implementation
		@Override
		protected void acceptRingingCall() {
			accepted++;
		}
	}

	/**
	 * JUnit makes a new instance per test, so each test's seeded call times are offsets from its
	 * own "now"; a larger offset means an older call.
	 */
	private long now = System.currentTimeMillis();

	private ListView list(LatestActivity latest) {
		return latest.getListView();
	}

	private View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private int iconOf(View row) {
		// Compares by the resource id the icon drawable was created from, which matches against
		// R.drawable constants.
		return shadowOf(((ImageView) row.findViewById(R.id.call_type_icon)).getDrawable()).getCreatedFromResId();
	}

	private static void key(Activity activity, int id, int times) {
		for (int i = 0; i < times; i++) {
			click(activity, id);
		}
	}

	/**
	 * Lets a test call onContextItemSelected without a long press: the menu info carries the row
	 * position as both position and id, with no target view.
	 */
	private static MenuItem contextItem(int id, final int position) {
		return new RoboMenuItem(id) {
			@Override
			public ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		};
	}

	private int callLogRows(String number) {
		Cursor c = app.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, "number=?",
				new String[] { number }, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/**
	 * In the routes below, type 1 dials the IP prefix through the system and type 0 requests a
	 * call-back; show 1 puts an 8 before the called number, for example NUMBER->8FRIEND on the
	 * server, while show 0 leaves it out.
	 */
	private void callSettings(int type, String prefix, String divider, int show) {
		Common.iCallType = type;
		Common.iCallIPprf = prefix;
		Common.iCallIPdiv = divider;
		Common.iCallShowNumber = show;
		Common.updateCallSetData(app, Context.MODE_PRIVATE);
	}

	@Test
	public void recentCallsMergePerNumberWithTheNewestTypeAndDropPrivateRows() {
		PhoneProvider.addCall(app, FRIEND, "张三", CallLog.Calls.INCOMING_TYPE, now - 9000, 5);
		// The same number with spaces and a newer time: the two rows merge into "FRIEND(2)" and
		// take this outgoing type.
		PhoneProvider.addCall(app, "139 0000 1111", "张三", CallLog.Calls.OUTGOING_TYPE, now, 10);
		PhoneProvider.addCall(app, "13700002222", null, CallLog.Calls.MISSED_TYPE, now - 5000, 0);
		// A "-2" number stands for a private caller; the list drops it, leaving two rows with the
		// newest first.
		PhoneProvider.addCall(app, "-2", null, CallLog.Calls.INCOMING_TYPE, now - 1000, 0);
		ListView list = list(start(LatestActivity.class));
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(FRIEND + "(2)", text(row(list, 0), R.id.TextNumber));
		assertEquals(R.drawable.ic_call_log_list_outgoing_call, iconOf(row(list, 0)));
		assertEquals("13700002222", text(row(list, 1), R.id.TextName));
		assertEquals(R.drawable.ic_call_log_list_missed_call, iconOf(row(list, 1)));
	}

	@Test
	public void keypadFiltersTheContactsAndClearingRestoresTheLog() {
		PhoneProvider.addContact(app, "张三", FRIEND);
		PhoneProvider.addContact(app, "李四", "136-0000-2222");
		PhoneProvider.addCall(app, "13700002222", null, CallLog.Calls.MISSED_TYPE, now, 0);
		LatestActivity latest = start(LatestActivity.class);
		// 6, 0000 and 2 make "600002", which occurs only in the digits of "136-0000-2222", so
		// exactly one contact row is left.
		key(latest, R.id.popup_key_btn6, 1);
		key(latest, R.id.popup_key_btn0, 4);
		key(latest, R.id.popup_key_btn2, 1);
		assertEquals("600002", text(latest.getWindow().getDecorView(), R.id.latest_sd_text));
		assertEquals(1, list(latest).getAdapter().getCount());
		assertEquals("李四", text(row(list(latest), 0), R.id.TextName));
		// Adding * and # makes "600002*#", which matches nothing.
		key(latest, R.id.popup_key_btn_star, 1);
		key(latest, R.id.popup_key_btn_hash, 1);
		assertEquals(0, list(latest).getAdapter().getCount());
		// Two keypad deletes take off "#" and "*" and six drawer deletes clear "600002", leaving
		// the text empty and the list back on the call log.
		key(latest, R.id.popup_key_btn_del, 2);
		key(latest, R.id.latest_sd_del, 6);
		assertEquals("", text(latest.getWindow().getDecorView(), R.id.latest_sd_text));
		assertEquals("13700002222", text(row(list(latest), 0), R.id.TextName));

		key(latest, R.id.popup_key_btn1, 1);
		row(latest, android.R.id.list, 0);
		Intent detail = startedIntent();
		assertEquals(FRIEND, detail.getStringExtra("number"));
		// inphone 1 marks that the chosen row is a saved contact rather than a log entry.
		assertEquals(1, detail.getIntExtra("inphone", 0));
	}

	@Test
	public void theDrawerOpensAndCloses() {
		LatestActivity latest = start(LatestActivity.class);
		SlidingLayout drawer = (SlidingLayout) latest.findViewById(R.id.latest_sd);
		click(latest, R.id.latest_sd_hide);
		// The drawer slides over time, so the looper clock is advanced past the animation before
		// checking.
		shadowOf(latest.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(drawer.isOpened());
		click(latest, R.id.latest_sd_hide);
		shadowOf(latest.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(drawer.isOpened());
	}

	@Test
	public void theBalanceButtonPutsTheBalanceInTheTitleBar() {
		LatestActivity latest = start(LatestActivity.class);
		click(latest, R.id.index_btn_ly);
		// With no stored account the button shows the binding tip instead of asking the server.
		assertEquals(latest.getString(R.string.app_tip_bangding), toast());
		storeAccount();
		click(latest, R.id.index_btn_ly);
		// The server's balance "25.5" is shown with two decimals plus a unit, and the same
		// two-decimal value is kept in Common.account_balance.
		assertEquals("25.50元", text(latest.getWindow().getDecorView(), R.id.index_btn_tx));
		assertEquals("25.50", Common.account_balance);
	}

	@Test
	public void longPressDeletesTheCallsOfANumberOrClearsTheLog() {
		PhoneProvider.addCall(app, FRIEND, null, CallLog.Calls.INCOMING_TYPE, now, 5);
		PhoneProvider.addCall(app, "139-0000-1111", null, CallLog.Calls.OUTGOING_TYPE, now - 10, 5);
		PhoneProvider.addCall(app, "13700002222", null, CallLog.Calls.MISSED_TYPE, now - 20, 0);
		PhoneProvider.addCall(app, "13600003333", null, CallLog.Calls.MISSED_TYPE, now - 30, 0);
		LatestActivity latest = start(LatestActivity.class);
		latest.onContextItemSelected(contextItem(LatestActivity.MENU_ITEM_DELETE_CALL, 0));
		assertEquals(latest.getString(R.string.callLog_delete_success), toast());
		// Row 0 is the merged FRIEND entry, so deleting it removes both spellings of the number.
		assertEquals(0, callLogRows(FRIEND) + callLogRows("139-0000-1111"));
		assertEquals(2, list(latest).getAdapter().getCount());

		latest.onContextItemSelected(contextItem(LatestActivity.MENU_ITEM_DELETE_ALL, 0));
		// Clearing the whole log waits for the dialog's positive button.
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, list(latest).getAdapter().getCount());
	}

	@Test
	public void addOpensTheContactEditorAndAnEmptyCallShowsItsTip() {
		LatestActivity latest = start(LatestActivity.class);
		click(latest, R.id.popup_key_btn_call);
		// Calling with an empty keypad only toasts; nothing is started.
		assertEquals(latest.getString(R.string.app_msg_phone_number_1), toast());
		key(latest, R.id.popup_key_btn5, 3);
		click(latest, R.id.popup_key_btn_add);
		Intent insert = startedIntent();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals("555", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
	}

	/** Dials through the screen and returns what it started. */
	private interface Dialer {
		/**
		 * Must return the newest started intent, because assertRoutes checks each route from it.
		 */
		Intent dial(String number);
	}

	/** The three routes: service number, IP prefix through the system, call-back. */
	private void assertRoutes(Dialer dialer) {
		// 10086 goes straight to the system dialler even under the default call-back type, since
		// it counts as a system number.
		Intent system = dialer.dial("10086");
		assertEquals(Intent.ACTION_CALL, system.getAction());
		assertEquals("tel:10086", system.getDataString());

		callSettings(1, "125", "*", 1);
		Intent ip = dialer.dial("125*8" + FRIEND + "#9");
		// The # is URL-encoded as %23 and the digit after it is dropped; the 8 before FRIEND stays
		// because show is 1.
		assertEquals("tel:125*8" + FRIEND + "%23", ip.getDataString());
		callSettings(1, "125", "*", 0);
		// With show 0 the "+86" is stripped, the encoded "%2399" again ends as a single %23, and
		// no 8 is added.
		assertEquals("tel:125*" + FRIEND + "%23", dialer.dial("+86" + FRIEND + "%2399").getDataString());

		callSettings(0, "125", "*", 1);
		assertEquals(CallWaitActivity.class.getName(), dialer.dial(FRIEND).getComponent().getClassName());
	}

	@Test
	public void theRecentCallsTabTakesTheThreeCallRoutes() {
		final LatestActivity latest = start(LatestActivity.class);
		assertRoutes(new Dialer() {
			public Intent dial(String number) {
				// Types into the keypad field directly instead of pressing keys.
				type(latest, R.id.latest_sd_text, number);
				click(latest, R.id.popup_key_btn_call);
				return startedIntent();
			}
		});
	}

	@Test
	public void callDetailsTakeTheThreeCallRoutes() {
		final CallLogDetail detail = start(CallLogDetail.class,
				new Intent(app, CallLogDetail.class).putExtra("number", FRIEND));
		final View call = ((LinearLayout) detail.findViewById(R.id.calllogdetail_num_layout))
				.getChildAt(0).findViewById(R.id.calllog_detail_num_call_layout);
		assertRoutes(new Dialer() {
			public Intent dial(String number) {
				// The call button dials Common.iCallNumber, not the number the screen opened with,
				// so each dial sets it first.
				Common.iCallNumber = number;
				call.performClick();
				return startedIntent();
			}
		});
	}

	@Test
	public void contactDetailsTakeTheThreeCallRoutes() {
		// Started without extras; the first child of the numbers layout is itself the clickable
		// call row.
		final ContactDetail detail = start(ContactDetail.class);
		final View call = ((LinearLayout) detail.findViewById(R.id.contact_detail_layout)).getChildAt(0);
		assertRoutes(new Dialer() {
			public Intent dial(String number) {
				Common.iCallNumber = number;
				call.performClick();
				return startedIntent();
			}
		});
	}

	private CallWaitActivity callWait(String number) {
		// Set before start because the screen reads the number when it is created.
		Common.iCallNumber = number;
		return start(CallWaitActivity.class);
	}

	private static void tick(Activity activity, int seconds) {
		// Advances the paused looper's clock, which runs the screen's per-second countdown
		// updates.
		shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void callBackRequestSucceedsLogsTheCallAndCountsDown() {
		storeAccount();
		PhoneProvider.addContact(app, "张三", FRIEND);
		callSettings(0, "", "", 1);
		// The formatted "+86 139-0000-1111" reaches the server as FRIEND with the show-number 8 in
		// front.
		CallWaitActivity wait = callWait("+86 139-0000-1111");
		assertEquals(Collections.singletonList(NUMBER + "->8" + FRIEND), server.calls());
		assertEquals("张三", text(wait.getWindow().getDecorView(), R.id.cw_tv_name1));
		assertEquals(wait.getString(R.string.cw_call_success), text(wait.getWindow().getDecorView(), R.id.cw_status_tip1));
		// A successful call-back also writes one call-log row under the plain number.
		assertEquals(1, callLogRows(FRIEND));
		tick(wait, 1);
		// The countdown starts at 30, so one second in it reads 29; after 30 more it has run out
		// and the screen finishes.
		assertEquals(wait.getString(R.string.call_wait_ok) + "(29)", text(wait.getWindow().getDecorView(), R.id.callwait_wait_tip1));
		tick(wait, 30);
		assertTrue(wait.isFinishing());
	}

	@Test
	public void callBackWithoutAUsableReplyIsSentThreeTimesThenGivesUp() {
		storeAccount();
		// Requests under "/down" get no usable reply from the server.
		Common.iServerUrl = server.url() + "/down";
		CallWaitActivity wait = callWait(FRIEND);
		// Sent three times in all before the screen gives up.
		assertEquals(3, requests("/down/yaloe/call.do"));
		tick(wait, 1);
		assertEquals(wait.getString(R.string.call_wait_fail) + "(29)", text(wait.getWindow().getDecorView(), R.id.callwait_wait_tip1));
		// Five seconds after the failure the screen toasts and finishes, well before the countdown
		// would reach zero.
		tick(wait, 5);
		assertEquals(wait.getString(R.string.call_msg_5), toast());
		assertTrue(wait.isFinishing());
	}

	@Test
	public void aRefusedCallBackIsNotRetried() {
		// Registered with a balance of "0" and no password stored; the server refuses and the
		// screen does not send again.
		Common.iAccount = server.addAccount(NUMBER, PASSWORD, "0");
		Common.iMyPhoneNumber = NUMBER;
		CallWaitActivity wait = callWait(FRIEND);
		assertEquals(1, requests("/yaloe/call.do"));
		assertTrue(server.calls().isEmpty());
		tick(wait, 1);
		assertEquals(wait.getString(R.string.call_wait_fail) + "(29)", text(wait.getWindow().getDecorView(), R.id.callwait_wait_tip1));
	}

	@Test
	public void withoutABoundNumberNoCallBackIsRequested() {
		// No account is stored, so the screen stops at the binding tip.
		CallWaitActivity wait = callWait(FRIEND);
		assertEquals(wait.getString(R.string.app_tip_bangding), toast());
		assertEquals(0, requests("/yaloe/call.do"));
	}

	@Test
	public void theCountdownClosesWhenThePhoneGoesOffHookAndStopsListening() {
		storeAccount();
		Common.iCallNumber = FRIEND;
		ActivityController<CallWaitActivity> page = Robolectric.buildActivity(CallWaitActivity.class).setup();
		CallWaitActivity wait = page.get();
		TelephonyManager phone = (TelephonyManager) wait.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, NUMBER);
		// A ringing phone starts AutoAnswerIntentService.
		assertEquals(AutoAnswerIntentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, NUMBER);
		tick(wait, 1);
		assertTrue(wait.isFinishing());
		// Destroying the activity must unregister its phone-state listener, which leaves the event
		// flags at LISTEN_NONE.
		page.destroy();
		assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(phone).getEventFlags());
	}

	@Test
	public void theInCallScreenAnswersTheCallBackTimesItAndClosesWhenItEnds() throws Exception {
		storeAccount();
		// Keeps the in-call screen open, so an idle state before ringing does not close it.
		Common.iHideCallBack = true;
		CountingTelecom.accepted = 0;
		CallWaitActivity wait = callWait(FRIEND);
		TelephonyManager phone = (TelephonyManager) wait.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		assertFalse(wait.isFinishing());

		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, NUMBER);
		Intent answer = shadowOf(app).getNextStartedService();
		assertEquals(AutoAnswerIntentService.class.getName(), answer.getComponent().getClassName());
		ActivityInfo page = startedIntent().resolveActivityInfo(app.getPackageManager(), 0);
		assertEquals(CallWaitActivity.class.getName(), page.name);
		// Ringing relaunches CallWaitActivity, which has to be single-top so the existing screen
		// is reused.
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, page.launchMode);
		AutoAnswerIntentService service = Robolectric.buildService(AutoAnswerIntentService.class, answer).create().get();
		// onHandleIntent is protected, so it is called by reflection to make the service answer.
		Method handle = AutoAnswerIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service, answer);
		assertEquals(1, CountingTelecom.accepted);

		Chronometer timer = (Chronometer) wait.findViewById(R.id.cw_callTimer);
		// Base before the call is answered; going off hook resets it to the current clock, so
		// after a 5 s tick it moves by at least 5000 ms.
		long created = timer.getBase();
		tick(wait, 5);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, NUMBER);
		// Going off hook clears the auto-answer flag.
		assertEquals(0, Common.iAutoAnswerFlag);
		assertTrue(timer.getBase() - created >= 5000);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		assertTrue(wait.isFinishing());
	}

	@Test
	public void speakerAndMuteFollowTheAudioManager() {
		storeAccount();
		Common.iHideCallBack = true;
		CallWaitActivity wait = callWait(FRIEND);
		AudioManager audio = (AudioManager) wait.getSystemService(Context.AUDIO_SERVICE);
		// Each button toggles the AudioManager setting and its own selected state together.
		click(wait, R.id.cw_btn_mt);
		assertTrue(audio.isSpeakerphoneOn());
		assertTrue(wait.findViewById(R.id.cw_btn_mt).isSelected());
		click(wait, R.id.cw_btn_mt);
		assertFalse(audio.isSpeakerphoneOn());
		click(wait, R.id.cw_btn_voice);
		assertTrue(audio.isMicrophoneMute());
		assertTrue(wait.findViewById(R.id.cw_btn_voice).isSelected());
	}

	private CallLogDetail detailFromRecentCalls() {
		LatestActivity latest = start(LatestActivity.class);
		// Opens the first row of the recent-calls tab, then brings up the detail screen that the
		// row started.
		row(latest, android.R.id.list, 0);
		return next(CallLogDetail.class);
	}

	@Test
	public void callDetailsListTheCallsAndTheContactsNumbersWithTheirLocation() {
		PhoneProvider.addContact(app, "张三", FRIEND, "13300002222");
		// 65 seconds is shown with the seconds unit, while the 0-second call is shown with the
		// not-connected label.
		PhoneProvider.addCall(app, FRIEND, "张三", CallLog.Calls.INCOMING_TYPE, now, 65);
		PhoneProvider.addCall(app, FRIEND, "张三", CallLog.Calls.OUTGOING_TYPE, now - 5000, 0);
		CallLogDetail detail = detailFromRecentCalls();
		View screen = detail.getWindow().getDecorView();
		assertEquals("张三", text(screen, R.id.callogdetail_name));
		assertEquals("2", text(screen, R.id.callogdetail_times));
		ListView calls = (ListView) detail.findViewById(R.id.calllogdetail_list);
		assertEquals("65" + detail.getString(R.string.calllogdetail_sec),
				text(calls.getAdapter().getView(0, null, calls), R.id.calllogdetail_item_duration));
		assertEquals(detail.getString(R.string.calllog_call_wjt),
				text(calls.getAdapter().getView(1, null, calls), R.id.calllogdetail_item_duration));
		LinearLayout numbers = (LinearLayout) detail.findViewById(R.id.calllogdetail_num_layout);
		assertEquals(2, numbers.getChildCount());
		assertEquals(detail.getString(R.string.phone_type_mobile), text(numbers.getChildAt(1), R.id.contact_detail_number_type));
		// Locations come from the number-location lookup, which AppTest's proxy settings route to
		// OperatorServer.
		assertEquals("中国移动", text(numbers.getChildAt(0), R.id.calllog_detail_number_location));
		assertEquals("中国电信", text(numbers.getChildAt(1), R.id.calllog_detail_number_location));
	}

	@Test
	public void callDetailsDeleteTheLogOfTheNumber() {
		PhoneProvider.addCall(app, FRIEND, null, CallLog.Calls.MISSED_TYPE, now, 0);
		CallLogDetail detail = detailFromRecentCalls();
		click(detail, R.id.calllogdetail_button_del);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(detail.isFinishing());
		assertEquals(0, callLogRows(FRIEND));
		// Deleting from the detail screen also sets Common.deleteCalllogFlag.
		assertTrue(Common.deleteCalllogFlag);
	}

	@Test
	public void callDetailsAddAStrangerOrEditAContact() {
		PhoneProvider.addCall(app, FRIEND, null, CallLog.Calls.MISSED_TYPE, now, 0);
		CallLogDetail stranger = detailFromRecentCalls();
		assertEquals(stranger.getString(R.string.calllog_detail_add), text(stranger.getWindow().getDecorView(), R.id.calllogdetail_edit_add_text));
		click(stranger, R.id.calllogdetail_edit_add);
		Intent insert = startedIntent();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals(FRIEND, insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));

		long id = PhoneProvider.addContact(app, "张三", FRIEND);
		Common.iCallName = "张三";
		CallLogDetail contact = start(CallLogDetail.class,
				new Intent(app, CallLogDetail.class).putExtra("number", FRIEND).putExtra("inphone", 1));
		click(contact, R.id.calllogdetail_edit_add);
		Intent edit = startedIntent();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		// PhoneProvider's lookup key is the id's string, so the URI is built from the id twice.
		assertEquals(ContactsContract.Contacts.getLookupUri(id, String.valueOf(id)), edit.getData());
	}

	/** Taps the invite button, checks the composer's text, returns from it and returns the screen. */
	private void invite(Activity screen, int button, String number, String expected) {
		click(screen, button);
		// The screen starts the SMS composer for a result; the intent is taken from the for-result
		// queue, not from startedIntent.
		ShadowActivity.IntentForResult sms = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals("smsto:" + number, sms.intent.getDataString());
		assertEquals(expected, sms.intent.getStringExtra("sms_body"));
		// Returns a cancelled result and idles so the screen's result handling, which reports the
		// invite, runs before the next check.
		shadowOf(screen).receiveResult(sms.intent, Activity.RESULT_CANCELED, null);
		idle();
	}

	@Test
	public void callDetailsInviteBySmsWithTheServerCachedOrBuiltInTextThenReport() {
		storeAccount();
		// The server text holds a literal backslash-n, which the screen turns into a real line
		// break.
		server.setText(11, "3", "来用回拨\\n送话费");
		PhoneProvider.addCall(app, FRIEND, null, CallLog.Calls.MISSED_TYPE, now, 0);
		CallLogDetail detail = detailFromRecentCalls();
		invite(detail, R.id.calllogdetail_sms_button, FRIEND, "来用回拨\n送话费");
		assertEquals(Collections.singletonList(FRIEND), server.commends());

		Common.iServerUrl = server.url() + "/down";
		// With the server down the screen still uses the text it cached earlier.
		invite(detail, R.id.calllogdetail_sms_button, FRIEND, "来用回拨\n送话费");
		// Deleting the msg_db database removes that cache, so a new screen falls back to the
		// built-in invite text.
		app.deleteDatabase("msg_db");
		CallLogDetail fresh = start(CallLogDetail.class, new Intent(app, CallLogDetail.class).putExtra("number", FRIEND));
		invite(fresh, R.id.calllogdetail_sms_button, FRIEND, fresh.getString(R.string.invite_sms_conent));
	}

	private ContactDetail contactFromTheTab() {
		storeAccount();
		YaloeActivity main = start(YaloeActivity.class);
		click(main, R.id.main_tab_txl);
		// The contacts tab runs as a child activity, fetched from the main screen's
		// LocalActivityManager by its tag.
		ContactsActivity contacts = (ContactsActivity) main.getLocalActivityManager().getActivity("mtxl_tab");
		row(contacts, android.R.id.list, 0);
		// Clicking a contact row puts the contact's name in Common.iCallName before the detail
		// opens.
		assertEquals("张三", Common.iCallName);
		return next(ContactDetail.class);
	}

	@Test
	public void theContactsTabOpensAContactWithItsNumbersByType() {
		PhoneProvider.addContact(app, "李四", "13600002222");
		long id = PhoneProvider.addContact(app, "张三", "010-62345678", FRIEND);
		// Marks the landline as a home number; data2 is the phone type column.
		app.getContentResolver().update(ContactsContract.Data.CONTENT_URI, typeHome(), "data1=?", new String[] { "010-62345678" });
		ContactDetail detail = contactFromTheTab();
		LinearLayout numbers = (LinearLayout) detail.findViewById(R.id.contact_detail_layout);
		// The home landline is listed before the mobile number.
		assertEquals(Arrays.asList(detail.getString(R.string.phone_type_home), detail.getString(R.string.phone_type_mobile)),
				Arrays.asList(text(numbers.getChildAt(0), R.id.contact_detail_number_type), text(numbers.getChildAt(1), R.id.contact_detail_number_type)));
		numbers.getChildAt(1).performClick();
		idle();
		next(CallWaitActivity.class);
		// The default show-number setting is 0, so no 8 comes before FRIEND.
		assertEquals(Collections.singletonList(NUMBER + "->" + FRIEND), server.calls());

		click(detail, R.id.title_btn4);
		assertEquals(ContactsContract.Contacts.getLookupUri(id, String.valueOf(id)), startedIntent().getData());
	}

	private android.content.ContentValues typeHome() {
		android.content.ContentValues values = new android.content.ContentValues();
		values.put("data2", ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
		return values;
	}

	@Test
	public void contactDetailsDeleteTheContact() {
		PhoneProvider.addContact(app, "李四", "13600002222");
		PhoneProvider.addContact(app, "张三", FRIEND);
		ContactDetail detail = contactFromTheTab();
		click(detail, R.id.contact_detail_del_button);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(detail.isFinishing());
		assertEquals("", com.pelrefen.contacts.ContactTool.getContactName(app, FRIEND));
		// The contact is gone now, so a second delete from the same screen fails with a toast.
		click(detail, R.id.contact_detail_del_button);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(detail.getString(R.string.contact_detail_del_failed), toast());
	}

	@Test
	public void contactDetailsInviteTheMobileNumberWithTheServerCachedOrBuiltInTextThenReport() {
		PhoneProvider.addContact(app, "张三", "010-62345678", FRIEND);
		ContactDetail detail = contactFromTheTab();
		// No text was set on the server, so this expects the text OperatorServer supplies by
		// default.
		invite(detail, R.id.contact_detail_sms_button, FRIEND, "邀请你使用回拨电话，注册即送话费。");
		assertEquals(Collections.singletonList(FRIEND), server.commends());
		Common.iServerUrl = server.url() + "/down";
		// With the server down, a new screen still uses the cached text.
		invite(start(ContactDetail.class), R.id.contact_detail_sms_button, FRIEND, "邀请你使用回拨电话，注册即送话费。");
		app.deleteDatabase("msg_db");
		ContactDetail fresh = start(ContactDetail.class);
		invite(fresh, R.id.contact_detail_sms_button, FRIEND, fresh.getString(R.string.invite_sms_conent));
	}
}
