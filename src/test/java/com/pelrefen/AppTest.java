/*
 * Base for the Robolectric app tests: startStandIns runs before each test and stopServer after it,
 * and the helpers below drive screens the way a user would. Every helper that acts on the UI
 * (start, click, row, press) ends by draining the main looper, so work the app posted back is done
 * before the next assertion. Tests seed PhoneProvider, act through these helpers, and then read
 * the started intents, toasts, dialogs and what OperatorServer recorded.
 */
package com.pelrefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrefen.standin.OperatorServer;
import com.pelrefen.standin.PhoneProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.TimerTask;

/**
 * Runs the app under Robolectric against the stand-in server and phone providers: each test gets a
 * fresh server, empty providers and Common as a new process has it, pointed at that server. Plain
 * HTTP to other hosts (the number-location lookup) goes through the server as a proxy.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { TabShadows.RealActivityGroup.class, TabShadows.RealTabActivity.class,
		TabShadows.RealTabHost.class, TabShadows.RealTabSpec.class, TabShadows.NoSdkSandbox.class })
public abstract class AppTest {
	// Phone number and password that storeAccount registers; tests expect server.calls() entries
	// to begin with NUMBER.
	protected static final String NUMBER = "13812345678";
	protected static final String PASSWORD = "pw1234";
	protected OperatorServer server;
	protected Application app;

	@Before
	public void startStandIns() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The port below is read back from server.url(), so the proxy always points at whatever
		// port this server ended up on.
		server = new OperatorServer(0);
		server.start();
		Robolectric.setupContentProvider(PhoneProvider.class, "com.android.contacts");
		Robolectric.setupContentProvider(PhoneProvider.class, "call_log");
		Robolectric.setupContentProvider(PhoneProvider.class, "sms");
		// Runs each AsyncTask's background step on the calling thread, so server round trips
		// finish inside a click; results the task posts to the main looper still need idle().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// freshProcess has to run before the server URL and login path are set, because it clears
		// the static fields; it leaves iServerUrl alone, which is assigned on the next line.
		freshProcess();
		Common.iServerUrl = server.url();
		// Persists Common's current values, including this server's URL, to the settings file.
		Common.updateSettingFile(app, Context.MODE_PRIVATE);
		YaloeActivity.iLoginPath = server.url() + "/server/login.do";
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.url().replaceAll(".*:", "")));
	}

	@After
	public void stopServer() {
		server.stop();
		// Cleared so that later tests in the same JVM do not send plain HTTP to a stopped server's
		// port.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Common's settings as a newly started process has them. */
	protected static void freshProcess() {
		Common.iAccount = "";
		Common.iPassword = "";
		Common.iMyPhoneNumber = "";
		Common.iCallType = 0;
		Common.iCallIPprf = "";
		Common.iCallIPdiv = "";
		Common.iCallShowNumber = 0;
		Common.iCallNumber = "";
		Common.iCallName = "";
		Common.iTempCallPhoneNumber = "";
		Common.iUpdateUrl = "";
		Common.iUpdateType = "";
		Common.iChongZhiOrderId = "";
		Common.account_balance = "0";
		Common.iHideCallBack = false;
		Common.iShowAnswerCount = false;
		Common.iAutoAnswerFlag = 0;
		Common.iShowGroupCall = 2;
		Common.iShowWebSiteFlag = 1;
		Common.deleteCalllogFlag = false;
		Common.insertCalllogFlag = false;
		Common.iSelectCallFlag = 2;
		Common.iShowAgentDialog = false;
		Common.iAgentId = "";
		Common.iImsi = "";
		Common.iCallUrl = "";
		Common.iIapid = 0;
		Common.smsvalidate = 1;
	}

	/** An account registered on the server and stored in setting.dat, as after a login. */
	protected void storeAccount() {
		// The balance "25.5" is what the balance test expects to see as "25.50".
		Common.iAccount = server.addAccount(NUMBER, PASSWORD, "25.5");
		Common.iMyPhoneNumber = NUMBER;
		Common.iPassword = PASSWORD;
		Common.updateSettingFile(app, Context.MODE_PRIVATE);
	}

	/** How often the server was asked for this path (recent-calls tabs of earlier tests may still query). */
	protected int requests(String path) {
		// Counts exact matches in the server's request list, so "/down/yaloe/call.do" and
		// "/yaloe/call.do" are counted separately.
		return Collections.frequency(server.requests(), path);
	}

	// Builds a PackageInfo for the app's own package that carries one Signature made from the
	// given string.
	protected PackageInfo signedBy(String signature) {
		PackageInfo info = new PackageInfo();
		info.packageName = app.getPackageName();
		info.signatures = new Signature[] { new Signature(signature) };
		return info;
	}

	/** The main screen's order poll, taken off its timer so that the test runs it. */
	protected static TimerTask orderPoll(YaloeActivity main) throws Exception {
		// Reads the private "task" field by reflection, so renaming that field breaks every
		// caller.
		Field field = YaloeActivity.class.getDeclaredField("task");
		field.setAccessible(true);
		TimerTask poll = (TimerTask) field.get(main);
		// Cancelling stops the Timer from running the task again, while run() can still be called
		// directly, which leaves the poll under the test's control.
		poll.cancel();
		return poll;
	}

	protected static void idle() {
		// Runs only tasks that are already due on the paused main looper; delayed ones need
		// idleFor, as the drawer and countdown tests use.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected <T extends Activity> T start(Class<T> cls) {
		return start(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	protected <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup() takes the activity through create, start, resume and visible; idle then delivers
		// whatever those steps posted.
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return activity;
	}

	/** The activity the app started last, which must be of this class, brought up. */
	protected <T extends Activity> T next(Class<T> cls) {
		Intent intent = startedIntent();
		// Fails if the newest started activity is of another class.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return start(cls, intent);
	}

	protected Intent startedIntent() {
		Intent intent = null;
		// Drains the whole queue of started activities and keeps the last one, so older intents
		// are discarded and a second call fails unless something new was started in between.
		for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
			intent = i;
		}
		assertNotNull("no activity started", intent);
		return intent;
	}

	// Sets the text without key events, so only the field's text watchers see the change.
	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	protected static void row(Activity activity, int listId, int position) {
		ListView list = (ListView) activity.findViewById(listId);
		// Builds a fresh row view (null convertView) and passes position as both the position and
		// the id to the list's item click listener.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static String toast() {
		// Latest toast shown in this test; stale text from an earlier action stays until a new
		// toast replaces it.
		return ShadowToast.getTextOfLatestToast();
	}

	protected static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static void press(AlertDialog dialog, int which) {
		// which is one of the DialogInterface.BUTTON_* constants; idle lets the dialog's handler
		// finish before assertions.
		dialog.getButton(which).performClick();
		idle();
	}
}
