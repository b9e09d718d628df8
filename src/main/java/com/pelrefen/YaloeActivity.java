/*
 * The main tab screen: it builds four tabs switched by radio buttons, forwards a number from a
 * "tel:" intent to CallWaitActivity, and on start runs a chain of XML POST requests that all
 * answer through postExecute. Each submit method sets request_type just before starting its task,
 * and postExecute uses that field alone to pick the parser and the next step: login (1) leads to a
 * forced update download (2), an update prompt or a message fetch (4), and the fetch leads to a
 * second login (5). A timer polls an order's status every ten seconds, with replies routed as type
 * 3. Shared settings live in static fields of Common, and the last created activity is kept in a
 * static instance.
 */
package com.pelrefen;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.Toast;

import com.pelrefen.http.DownloadRequestTask;
import com.pelrefen.http.RequestTask;
import com.pelrefen.http.RequestTaskInterface;
import com.pelrefen.setting.BangDingActivity;
import com.pelrefen.tools.XmlReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own tab-change listener and the callback for every RequestTask and
 * DownloadRequestTask it starts, so all replies meet in one postExecute.
 */
public class YaloeActivity extends TabActivity implements CompoundButton.OnCheckedChangeListener, RequestTaskInterface {
	
	public static final String LAST_KNOWN_VERSION_PREF = "last_known_version";
	private static final String TAG = "YaloeActivity";
	/**
	 * Raised by every submit method and reset by some of them; only the status poll reads it,
	 * stopping once it passes 10.
	 */
	private int repeatCount = 0;
	/**
	 * Text of the last status reply's msg element, shown as a toast when the order poll succeeds;
	 * a local variable of the same name in some dialog methods hides it.
	 */
	private String msg = "";
	/**
	 * Keeps the poll task alive; once it is false, the task cancels itself on its next tick.
	 */
	private boolean isQuery = true;
	/**
	 * Set in onCreate after the exit check; nothing here clears it, so it keeps the most recent
	 * activity.
	 */
	private static YaloeActivity instance;
	private DisplayMetrics displayMetrics;
	private TabHost mHost;
	private Intent mGRSCIntent, mZJTHIntent, mTXLIntent, mMoreIntent;
	private Timer timer = null;
	private TimerTask task = null;
	/**
	 * Text from the message-fetch reply, with each literal backslash-n turned into a line break;
	 * showMessageTip shows it only when it is not empty.
	 */
	private String message = "";
	/**
	 * Sent as msg_version in submitGetMsg; nothing here changes it, and neither does it change
	 * type, which is sent as msg_type.
	 */
	private String version = "1.0";
	private int type = 6;
	/**
	 * The second login posts to this fixed path, while the first login builds its URL from
	 * Common.iServerUrl, which a login reply can replace.
	 */
	public static String iLoginPath = "http://login.example:8888/server/login.do";
	private ProgressDialog progressDialog = null;
	/**
	 * Copied from Common.iUpdateUrl when a download starts, so a later change to Common does not
	 * alter a running download.
	 */
	private String apk_url = "";
	/**
	 * The path the download is written to; the type 2 branch of postExecute checks and installs
	 * this file.
	 */
	private String apk_file = "";
	/**
	 * Written when the download reply arrives and read by the progress thread, so volatile makes
	 * the write visible to that thread.
	 */
	private volatile boolean isDownloadFinish = false;

	/**
	 * The zjth tab button's click runs popup on whatever implementation was last registered.
	 */
	public static interface KeyInterface {
		public void popup();
	}

	public static class KeyCallback {

		/**
		 * Only the last registered callback is kept; registering again replaces it.
		 */
		static KeyInterface callback;

		public static void SetKeyCallback(KeyInterface cb) {
			callback = cb;
		}

		/**
		 * A callback must be registered through SetKeyCallback before the first click on the zjth
		 * button, since this calls it without a null check.
		 */
		public static void KeyRun() {
			callback.popup();
		}
	}

	static final boolean isInstanciated() {
		return instance != null;
	}

	/**
	 * Throws until onCreate has passed the exit check and stored the activity.
	 */
	public static final YaloeActivity instance() {
		if (instance == null)
			throw new RuntimeException("YaloeActivity not instantiated yet");
		return instance;
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An intent that carries the exit flag closes the activity before any layout or state is
		// set, so instance stays as it was.
		if (getIntent().getIntExtra("flag", 0) == SysUtil.EXIT_APPLICATION) {
			finish();
			return;
		}
		setContentView(R.layout.main);

		// Stored before initView so that code started during setup can reach the activity through
		// instance().
		instance = this;
		Log.d(TAG, "onCreate()....");
		initView();
		
		// A non-null result means the activity was opened for a "tel:" number.
		String aPhoneNumber = getPhoneNumber();
		if (aPhoneNumber != null) {
			// Settings are loaded again here only when the own number is still empty; call
			// settings are always reloaded.
			if (Common.iMyPhoneNumber == null || Common.iMyPhoneNumber.length() == 0) {
				Common.InitSettingsFile(this, MODE_PRIVATE);
			}
			Common.InitCallSetData(this, MODE_PRIVATE);
			// The number is parked in Common so the block below, and onResume, can hand it on.
			Common.iTempCallPhoneNumber = aPhoneNumber;
		}
		// A pending number goes to CallWaitActivity and is cleared at once, so onResume does not
		// start the same call again; on this path the agent prompt and the login chain are
		// skipped.
		if (Common.iTempCallPhoneNumber != null && Common.iTempCallPhoneNumber.length() > 0) {
			Intent callingIntent = new Intent(this, CallWaitActivity.class);
			Common.iCallNumber = Common.iTempCallPhoneNumber;
			Common.iSubmitCall = 1;
			Common.iTempCallPhoneNumber = "";
			startActivity(callingIntent);
		} else {
			// The agent prompt wins when it is enabled and the stored id is empty; otherwise the
			// binding prompt appears if no own number is stored.
			if (Common.iShowAgentDialog && Common.iAgentId != null && Common.iAgentId.length() == 0) {
				showAgentDialog();
			} else {
				if (Common.iMyPhoneNumber.length() == 0) {
					showBangdingTip();
				}
			}
			// The request chain starts only when both an account and an own number are present.
			if (Common.iAccount != null && Common.iAccount.length() > 0) {
				if (Common.iMyPhoneNumber != null && Common.iMyPhoneNumber.length() > 0) {
					submitLogin();
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "onStart()....");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.d(TAG, "onRestart()....");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume()....");
		// Handles a number parked in Common while the activity was in the background, the same way
		// as onCreate, clearing it so it is used once.
		if (Common.iTempCallPhoneNumber != null && Common.iTempCallPhoneNumber.length() > 0) {
			Intent callingIntent = new Intent(this, CallWaitActivity.class);
			Common.iCallNumber = Common.iTempCallPhoneNumber;
			Common.iSubmitCall = 1;
			Common.iTempCallPhoneNumber = "";
			startActivity(callingIntent);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause()....");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "onStop()....");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy()....");
		// Cancelling the timer also ends any status poll scheduled on it.
		if (timer != null) {
			timer.cancel();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d(TAG, "onNewIntent()....");
	}

	/**
	 * 初始化界面
	 */
	private void initView() {
		
		// A daemon timer, created once per activity; startQueryChongZhiStatus needs it to be
		// non-null.
		timer = new Timer(true);
		displayMetrics = new DisplayMetrics();
		// The screen size is copied into Common for use elsewhere.
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		Common.iWidthPixels = displayMetrics.widthPixels;
		Common.iheightPixels = displayMetrics.heightPixels;
		
		mGRSCIntent = new Intent(this, ChongZhiListActivity.class);
		mZJTHIntent = new Intent(this, LatestActivity.class);
		mTXLIntent = new Intent(this, ContactsActivity.class);
		mMoreIntent = new Intent(this, MoreActivity.class);

		((RadioButton) findViewById(R.id.main_tab_grsc)).setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.main_tab_zjth)).setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.main_tab_txl)).setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.main_tab_more)).setOnCheckedChangeListener(this);

		// The tab tags set here must match those that onCheckedChanged switches to.
		mHost = getTabHost();
		mHost.addTab(buildTabSpec("mgrsc_tab", R.string.bar_grsc,R.drawable.grsc, mGRSCIntent));
		mHost.addTab(buildTabSpec("mzjth_tab", R.string.bar_zjth,R.drawable.zjth, mZJTHIntent));
		mHost.addTab(buildTabSpec("mtxl_tab", R.string.bar_txl,R.drawable.txl, mTXLIntent));
		mHost.addTab(buildTabSpec("more_tab", R.string.bar_more,R.drawable.more, mMoreIntent));

		// The zjth tab is shown first, and its button is checked to match.
		mHost.setCurrentTabByTag("mzjth_tab");
		((RadioButton) findViewById(R.id.main_tab_zjth)).setChecked(true);
		
		((RadioButton) findViewById(R.id.main_tab_zjth)).setOnClickListener(new View.OnClickListener() {
			
			// Clicking the zjth button raises the registered popup callback in addition to any tab
			// change.
			public void onClick(View v) {
				KeyCallback.KeyRun();
			}
		});
		
		// Settings and call settings are loaded on every creation, before onCreate reads Common.
		Common.androidOsInfo();
		Common.InitSettingsFile(this, MODE_PRIVATE);
		Common.InitCallSetData(this, MODE_PRIVATE);
	}

	// 绑定坐席
	protected void showAgentDialog() {
		// The entered text is stored as Common.iAgentId and saved, even when it is empty; Cancel
		// changes nothing, so the prompt can appear again next time.
		String aTip = getString(R.string.tip_msg_agent);
		String aOkText = getString(R.string.app_ok);
		String aCancelText = getString(R.string.app_cancel);
		final EditText editTextName = new EditText(this);
		new AlertDialog.Builder(this).setTitle(aTip)
				.setIcon(android.R.drawable.ic_dialog_info).setView(
						editTextName).setPositiveButton(aOkText,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								String aText = editTextName.getText()
										.toString();
								if (aText == null) {
									aText = "";
								}
								Common.iAgentId = aText;
								Common.updateSettingFile(YaloeActivity.this, MODE_PRIVATE);
							}
						}).setNegativeButton(aCancelText,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {

							}
						}).show();
	}

	// 绑定关联手机
	private void showBangdingTip() {
		// OK opens BangDingActivity to bind a phone; any failure while building the dialog is
		// printed and not passed on.
		try {
			String aTipText = getString(R.string.app_tip);
			String aOkText = getString(R.string.app_ok);
			String aCancelText = getString(R.string.app_cancel);
			String msg = getString(R.string.app_update_tip3);
			new AlertDialog.Builder(this).setTitle(aTipText).setMessage(msg).setPositiveButton(aOkText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Intent intent = new Intent();
					intent.setClass(YaloeActivity.this, BangDingActivity.class);
					YaloeActivity.this.startActivity(intent);
				}
			}).setNegativeButton(aCancelText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 请求信息框
	private void showMessageTip() {
		// Shows the text last parsed into the message field and nothing when it is empty; the
		// field is not cleared, so a later call would show the same text.
		try {
			String aTipText = getString(R.string.app_tip);
			String aOkText = getString(R.string.app_ok);
			String msg = message;
			if (msg != null && msg.length() > 0) {
				new AlertDialog.Builder(this).setTitle(aTipText).setMessage(msg).setPositiveButton(aOkText, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Used before checking one button, so only one of the four stays checked.
	 */
	private void setRadioButtonCheckedToFalse() {
		((RadioButton) findViewById(R.id.main_tab_grsc)).setChecked(false);
		((RadioButton) findViewById(R.id.main_tab_zjth)).setChecked(false);
		((RadioButton) findViewById(R.id.main_tab_txl)).setChecked(false);
		((RadioButton) findViewById(R.id.main_tab_more)).setChecked(false);
	}

	/**
	 * Only checked events act: the calls that clear the other buttons arrive with isChecked false
	 * and are ignored, and calls on the button that is already notifying do not re-enter, since
	 * CompoundButton suppresses its listener while it is broadcasting.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
		if (isChecked) {
			setRadioButtonCheckedToFalse();
			switch (buttonView.getId()) {
			case R.id.main_tab_grsc:
				mHost.setCurrentTabByTag("mgrsc_tab");
				((RadioButton) findViewById(R.id.main_tab_grsc)).setChecked(true);
				break;
			case R.id.main_tab_zjth:
				mHost.setCurrentTabByTag("mzjth_tab");
				((RadioButton) findViewById(R.id.main_tab_zjth)).setChecked(true);
				break;
			case R.id.main_tab_txl:
				mHost.setCurrentTabByTag("mtxl_tab");
				((RadioButton) findViewById(R.id.main_tab_txl)).setChecked(true);
				break;
			case R.id.main_tab_more:
				mHost.setCurrentTabByTag("more_tab");
				((RadioButton) findViewById(R.id.main_tab_more)).setChecked(true);
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Each tab shows a label from a string resource and a drawable icon, and hosts the activity of
	 * the given intent.
	 */
	private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int icon,
			Intent content) {
		return mHost.newTabSpec(tag).setIndicator(getString(resLabel),
				getResources().getDrawable(icon)).setContent(content);
	}

	/**
	 * 开启充值状态查询线程
	 */
	public void startQueryChongZhiStatus() {
		// Counters and the last message are reset, and any earlier task is cancelled, so only one
		// poll runs at a time.
		isQuery = true;
		repeatCount = 0;
		msg = "";
		if (timer != null && task != null) {
			task.cancel();
		}

		// Each tick checks isQuery first, so the poll stops one tick after a success or after the
		// retry limit.
		task = new TimerTask() {

			@Override
			public void run() {
				try {
					if (!isQuery) {
						task.cancel();
					} else {
						submitQueryStatus();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		// The first poll runs after 10 seconds and then every 10 seconds.
		timer.schedule(task, 10000, 10000);
	}

	private void submitQueryStatus() {
		// Posts the current Common.iChongZhiOrderId to the status path under Common.iServerUrl.
		String path = Common.iServerUrl + Common.iQueryChongZhiStatusPath();
		String qData = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<request>"
				+ "<orderid>"
				+ Common.iChongZhiOrderId
				+ "</orderid>"
				+ "</request>";
		// The poll runs on the timer's thread beside the other requests: its reply is handled as
		// type 3 and leaves the type of a pending request as it was.
		RequestTask task = new RequestTask(new RequestTaskInterface() {
			public void postExecute(String Result) {
				int pending = request_type;
				request_type = 3;
				YaloeActivity.this.postExecute(Result);
				request_type = pending;
			}
		}, path, qData, "POST", this);
		task.execute(path);
		// Counted at send time; with no other requests in between, the limit in postExecute is
		// reached on the reply to the eleventh poll, about 110 seconds after the start.
		repeatCount++;
		msg = "";
	}

	/**
	 * Returns -10000 for an empty reply or one without a code, -1 when code is the text "-10000",
	 * and 1 for any other code that is not empty and not "null"; for example,
	 * <Root><code>0</code><msg>ok</msg></Root> gives 1 and sets msg to "ok". A parse error is
	 * printed, and the status found so far is returned.
	 */
	private int parserXmlQueryStatus(String aContent) {
		int aStatus = -10000;
		if (aContent == null || aContent.length() == 0) {
			return aStatus;
		}
		ByteArrayInputStream byteArrayInputStream = null;
		InputStreamReader inputStreamReader = null;
		try {
			byteArrayInputStream = new ByteArrayInputStream(aContent
					.getBytes("UTF-8"));
			inputStreamReader = new InputStreamReader(byteArrayInputStream,
					"UTF-8");
			XmlReader parser = new XmlReader(inputStreamReader);
			parser.next();
			parser.require(XmlReader.START_TAG, "Root");
			// Walks every event to the end of the document, so code and msg are found at any depth
			// below Root.
			while (parser.next() != XmlReader.END_DOCUMENT) {
				String name = parser.getName();
				if ("code".equals(name)) {
					parser.require(XmlReader.START_TAG, name);
					parser.next();
					String text = parser.readText();
					if (text.length() > 0 && !text.equals("null")) {
						if (text.equals("-10000")) {
							aStatus = -1;
						} else {
							aStatus = 1;
						}
					}
					parser.require(XmlReader.END_TAG, name);
				} else if ("msg".equals(name)) {
					parser.require(XmlReader.START_TAG, name);
					parser.next();
					String text = parser.readText();
					if (text.length() > 0 && !text.equals("null")) {
						msg = text;
					}
					parser.require(XmlReader.END_TAG, name);
				}
			}
			parser.require(XmlReader.END_DOCUMENT, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (inputStreamReader != null) {
					inputStreamReader.close();
					inputStreamReader = null;
				}
				if (byteArrayInputStream != null) {
					byteArrayInputStream.close();
					byteArrayInputStream = null;
				}
			} catch (IOException e) {
			}
		}
		return aStatus;
	}

	/**
	 * request_type is set to 4 before the task starts, so the reply goes to the message branch of
	 * postExecute.
	 */
	private void submitGetMsg() {

		String path = Common.iServerUrl + Common.iGetMsgPath();
		String qData = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<request>"
				+ "<msg_type>"
				+ type
				+ "</msg_type>"
				+ "<msg_version>" + version + "</msg_version>"
				+ "</request>";
		request_type = 4;
		RequestTask task = new RequestTask(this, path, qData, "POST", this);
		task.execute(path);
		repeatCount++;
	}

	/**
	 * Expects ret as the first child of Root. Returns -101 for an empty reply, -100 when no code
	 * is found, 0 for the code "0" and -1 for any other code; postExecute ignores the result and
	 * uses only the message field it fills.
	 */
	private int parserXmlMsg(String aContent) {
		int aStatus = -100;
		if (aContent == null || aContent.length() == 0) {
			aStatus = -101;
			return aStatus;
		}
		ByteArrayInputStream byteArrayInputStream = null;
		InputStreamReader inputStreamReader = null;
		try {
			byteArrayInputStream = new ByteArrayInputStream(aContent
					.getBytes("UTF-8"));
			inputStreamReader = new InputStreamReader(byteArrayInputStream,
					"UTF-8");
			XmlReader parser = new XmlReader(inputStreamReader);
			parser.next();
			parser.require(XmlReader.START_TAG, "Root");
			parser.next();
			parser.require(XmlReader.START_TAG, "ret");
			while (parser.next() != XmlReader.END_DOCUMENT) {
				String name = parser.getName();
				if ("code".equals(name)) {
					parser.require(XmlReader.START_TAG, name);
					parser.next();
					String text = parser.readText();
					if (text.length() > 0 && !text.equals("null")) {
						if (text.equals("0")) {
							aStatus = 0;
						} else {
							aStatus = -1;
						}
					}
					parser.require(XmlReader.END_TAG, name);
				} else if ("msg".equals(name)) {
					parser.require(XmlReader.START_TAG, name);
					parser.next();
					String text = parser.readText();
					if (text.length() > 0 && !text.equals("null")) {
						message = text.replace("\\n", "\n");
					}
					parser.require(XmlReader.END_TAG, name);
				} else if ("msg_version".equals(name)) {
					parser.require(XmlReader.START_TAG, name);
					parser.next();
					// msg_version is read and dropped, so version stays as it was.
					parser.readText();
					parser.require(XmlReader.END_TAG, name);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (inputStreamReader != null) {
					inputStreamReader.close();
					inputStreamReader = null;
				}
				if (byteArrayInputStream != null) {
					byteArrayInputStream.close();
					byteArrayInputStream = null;
				}
			} catch (IOException e) {
			}
		}
		return aStatus;
	}

	/**
	 * Sends the stored account, own number and password to the login path under Common.iServerUrl;
	 * request_type 1 routes the reply to the login branch.
	 */
	private void submitLogin() {

		String path = Common.iServerUrl + Common.iLoginPath();
		String qData = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<request>"
				+ "<account>"
				+ Common.iAccount
				+ "</account>"
				+ "<msisdn>"
				+ Common.iMyPhoneNumber
				+ "</msisdn>"
				+ "<password>"
				+ Common.iPassword
				+ "</password>"
				+ "</request>";
		request_type = 1;
		RequestTask task = new RequestTask(this, path, qData, "POST", this);
		task.execute(path);
		repeatCount++;
	}

	/**
	 * Returns the code inside ret as an integer: -101 for an empty reply, -100 when no usable code
	 * is found. A code that is not a number makes parseInt throw; that is printed, and -100 is
	 * returned unless a code was set before. host, updateUrl and updateType overwrite Common only
	 * when their text is not empty and not "null", so earlier values otherwise stay.
	 */
	private int parserXmlLogin(String aContent) {
		int aStatus = -100;
		if (aContent == null || aContent.length() == 0) {
			aStatus = -101;
			return aStatus;
		}
		ByteArrayInputStream byteArrayInputStream = null;
		InputStreamReader inputStreamReader = null;
		try {
			byteArrayInputStream = new ByteArrayInputStream(aContent.getBytes("UTF-8"));
			inputStreamReader = new InputStreamReader(byteArrayInputStream, "UTF-8");
			XmlReader parser = new XmlReader(inputStreamReader);
			parser.next();
			parser.require(XmlReader.START_TAG, "Root");
			while (parser.next() != XmlReader.END_DOCUMENT) {
				String name = parser.getName();
				if ("ret".equals(name)) {
					parser.require(XmlReader.START_TAG, name);
					while(parser.next() == XmlReader.START_TAG) {
						String name2 = parser.getName();
						if ("code".equalsIgnoreCase(name2)) { // <code>0</code>
							parser.require(XmlReader.START_TAG, name2);
							parser.next();
							String text = parser.readText();
							if (text.length() > 0 && !text.equals("null")) {
								aStatus = Integer.parseInt(text);
							}
							parser.require(XmlReader.END_TAG, name2);
						} else if ("account".equalsIgnoreCase(name2)) {
							parser.require(XmlReader.START_TAG, name2);
							parser.next();
							parser.readText();
							parser.require(XmlReader.END_TAG, name2);
						} else if ("number".equalsIgnoreCase(name2)) {
							parser.require(XmlReader.START_TAG, name2);
							parser.next();
							parser.readText();
							parser.require(XmlReader.END_TAG, name2);
						}
					}
					parser.require(XmlReader.END_TAG, name);
				} else if ("host".equals(name)) {
					parser.require(XmlReader.START_TAG, name);
					parser.next();
					String text = parser.readText();
					if (text.length() > 0 && !text.equals("null")) {
						if (text.indexOf("http://") != -1) {
							Common.iServerUrl = text;
						} else {
							Common.iServerUrl = "http://" + text;
						}
					}
					parser.require(XmlReader.END_TAG, name);
				} else if ("updateUrl".equals(name)) {
					parser.require(XmlReader.START_TAG, name);
					parser.next();
					String text = parser.readText();
					if (text.length() > 0 && !text.equals("null")) {
						Common.iUpdateUrl = text;
					}
					parser.require(XmlReader.END_TAG, name);
				} else if ("updateType".equals(name)) {
					parser.require(XmlReader.START_TAG, name);
					parser.next();
					String text = parser.readText();
					if (text.length() > 0 && !text.equals("null")) {
						Common.iUpdateType = text;
					}
					parser.require(XmlReader.END_TAG, name);
				} else if ("msg".equals(name)) {
					parser.require(XmlReader.START_TAG, name);
					parser.next();
					parser.readText();
					parser.require(XmlReader.END_TAG, name);
				}
			}
			parser.require(XmlReader.END_DOCUMENT, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (inputStreamReader != null) {
					inputStreamReader.close();
					inputStreamReader = null;
				}
				if (byteArrayInputStream != null) {
					byteArrayInputStream.close();
					byteArrayInputStream = null;
				}
			} catch (IOException e) {
			}
		}
		return aStatus;
	}

	/**
	 * The only routing key for postExecute; the status poll sets it to 3 just around its own
	 * reply.
	 */
	int request_type = 1; // 1 表示登陆信息, 2 表示更新程序, 3 表示查询订单, 4
							// 表示获取提示信息, 5 第二次登陆信息

	/**
	 * 接收数据
	 */
	public void postExecute(String Result) {

		if (request_type == 1) {
			int aStatus = parserXmlLogin(Result);
			// An empty reply (-101) or one without a code (-100) skips the update check and goes
			// straight to the message fetch.
			if (aStatus == -100 || aStatus == -101) {
				repeatCount = 0;
				submitGetMsg();
			} else {
				// Any parsed code saves settings; then updateType "1" with a URL downloads at
				// once, "2" asks first, and anything else goes on to the message fetch. The update
				// paths do not go on to the fetch.
				Common.updateSettingFile(this, MODE_PRIVATE);
				if (Common.iUpdateType.equals("1") && Common.iUpdateUrl.length() > 0) {
					submitDownloadAPK();
				} else if (Common.iUpdateType.equals("2") && Common.iUpdateUrl.length() > 0) {
					showTipUpdate();
				} else {
					repeatCount = 0;
					submitGetMsg();
				}
			}
		} else if (request_type == 2) {
			// Setting the flag ends the progress thread's loop.
			isDownloadFinish = true;
			progressDialog.dismiss();
			// The downloaded file is kept only if MoreActivity.hasSameSignature accepts it;
			// otherwise it is deleted and nothing is installed.
			if (!MoreActivity.hasSameSignature(this, apk_file)) {
				new File(apk_file).delete();
				return;
			}
			// Opens the package installer on the file through the APK MIME type.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(apk_file)),"application/vnd.android.package-archive");
			startActivity(intent);
		} else if (request_type == 3) {
			int aStatus = parserXmlQueryStatus(Result);
			// Success stops the poll and shows the reply's msg, if any; otherwise the poll stops
			// once repeatCount exceeds 10.
			if (aStatus == 1) {
				isQuery = false;
				if (msg != null && msg.length() > 0) {
					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
				}
			} else {
				if (repeatCount > 10) {
					isQuery = false;
				}
			}
		} else if (request_type == 4) {
			// The message is shown, if any, and the count is reset before the second login.
			parserXmlMsg(Result);
			showMessageTip();
			repeatCount = 0;
			submitLogin2();
		} else if (request_type == 5) {
			int aStatus = parserXmlLogin2(Result);
			// Settings are saved only for code 0; other codes end the chain with nothing saved.
			if (aStatus == 0) { // 登陆成功
				Common.updateSettingFile(this, MODE_PRIVATE);
			}
		}
	}

	/**
	 * OK starts the download; Cancel ends the chain with no message fetch.
	 */
	private void showTipUpdate() {
		String aTipText = getString(R.string.app_tip);
		String aOkText = getString(R.string.app_ok);
		String aCancelText = getString(R.string.app_cancel);
		String msg = getString(R.string.app_update_new);

		new AlertDialog.Builder(this).setTitle(aTipText).setMessage(msg).setPositiveButton(
				aOkText, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						submitDownloadAPK();
					}
				}).setNegativeButton(aCancelText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {}
		}).show();
	}

	/**
	 * Resets the shared download counters and sets request_type 2 before the task starts, so its
	 * completion lands in the install branch of postExecute.
	 */
	private void submitDownloadAPK() {
		String aTipText = getString(R.string.app_progress_title);
		String msg = getString(R.string.app_update_tip2);

		Common.iDownloadFileSize = 0;
		Common.iDownloadFileCurrentSize = 0;
		apk_url = Common.iUpdateUrl;
		isDownloadFinish = false;
		request_type = 2;

		// 下载进度框
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle(aTipText);
		progressDialog.setMessage(msg);
		progressDialog.setProgress(100);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(true);
		progressDialog.show();

		// The progress thread updates the dialog every 200 ms while the file size is known; before
		// that, it only checks the finish flag. An exception ends it and cancels the dialog.
		new Thread() {

			@Override
			public void run() {
				boolean isRun = true;
				while (isRun) {
					try {
						if (Common.iDownloadFileSize > 0) {
							double pre = (Common.iDownloadFileCurrentSize / Common.iDownloadFileSize) * 100;
							progressDialog.setProgress((int) pre);
							if (pre >= 100 || isDownloadFinish) {
								isRun = false;
							} else {
								Thread.sleep(200);
							}
						} else if (isDownloadFinish) {
							isRun = false;
						}
					} catch (Exception e) {
						e.printStackTrace();
						isRun = false;
						progressDialog.cancel();
					}

				}
			}

		}.start();

		File apkFile;
		String sdState = Environment.getExternalStorageState();
		// The file goes to the root of external storage when it is mounted, and otherwise to the
		// app's "abc" directory, opened world-readable; each download overwrites Update.apk.
		if (sdState.equals(Environment.MEDIA_MOUNTED)) {

			apkFile = new File(Environment.getExternalStorageDirectory(), "Update.apk");
		} else {

			File file = getDir("abc", MODE_WORLD_READABLE);
			apkFile = new File(file.getPath() + "/" + "Update.apk");
		}
		apk_file = apkFile.getPath();
		// This activity is passed as the callback, so completion returns through postExecute with
		// request_type 2.
		DownloadRequestTask task = new DownloadRequestTask(this,
				apk_file, this, apk_url, "", "GET");
		task.execute(apk_url);
	}

	/**
	 * The same request body as submitLogin, posted to the fixed iLoginPath; request_type 5 routes
	 * the reply to the second-login branch.
	 */
	private void submitLogin2() {

		String path = iLoginPath;
		String qData = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" 
				+ "<request>" 
				+ "<account>"
				+ Common.iAccount 
				+ "</account>"
				+ "<msisdn>" 
				+ Common.iMyPhoneNumber 
				+ "</msisdn>"
				+ "<password>" 
				+ Common.iPassword 
				+ "</password>" 
				+ "</request>";
		request_type = 5;
		RequestTask task = new RequestTask(this, path, qData, "POST", this);
		task.execute(path);
		repeatCount++;
	}

	/**
	 * Parses like parserXmlLogin, but ret children are limited to code and number, and updateType
	 * is read and dropped, so Common.iUpdateType is left as the first login set it; host and
	 * updateUrl still overwrite Common.
	 */
	private int parserXmlLogin2(String aContent) {
		int aStatus = -100;
		if (aContent == null || aContent.length() == 0) {
			aStatus = -101;
			return aStatus;
		}
		ByteArrayInputStream byteArrayInputStream = null;
		InputStreamReader inputStreamReader = null;
		try {
			byteArrayInputStream = new ByteArrayInputStream(aContent
					.getBytes("UTF-8"));
			inputStreamReader = new InputStreamReader(byteArrayInputStream,
					"UTF-8");
			XmlReader parser = new XmlReader(inputStreamReader);
			parser.next();
			parser.require(XmlReader.START_TAG, "Root");
			while (parser.next() != XmlReader.END_DOCUMENT) {
				String name = parser.getName();
				if ("ret".equals(name)) {
					parser.require(XmlReader.START_TAG, name);
					while(parser.next() == XmlReader.START_TAG) {
						String name2 = parser.getName();
						if ("code".equalsIgnoreCase(name2)) { // <code>0</code>
							parser.require(XmlReader.START_TAG, name2);
							parser.next();
							String text = parser.readText();
							if (text.length() > 0 && !text.equals("null")) {
								aStatus = Integer.parseInt(text);
							}
							parser.require(XmlReader.END_TAG, name2);
						} else if ("number".equalsIgnoreCase(name2)) {
							parser.require(XmlReader.START_TAG, name2);
							parser.next();
							parser.readText();
							parser.require(XmlReader.END_TAG, name2);
						}
					}
					parser.require(XmlReader.END_TAG, name);
				} else if ("host".equals(name)) {
					parser.require(XmlReader.START_TAG, name);
					parser.next();
					String text = parser.readText();
					if (text.length() > 0 && !text.equals("null")) {
						if (text.indexOf("http://") != -1) {
							Common.iServerUrl = text;
						} else {
							Common.iServerUrl = "http://" + text;
						}
					}
					parser.require(XmlReader.END_TAG, name);
				} else if ("updateUrl".equals(name)) {
					parser.require(XmlReader.START_TAG, name);
					parser.next();
					String text = parser.readText();
					if (text.length() > 0 && !text.equals("null")) {
						Common.iUpdateUrl = text;
					}
					parser.require(XmlReader.END_TAG, name);
				} else if ("updateType".equals(name)) {
					parser.require(XmlReader.START_TAG, name);
					parser.next();
					parser.readText();
					parser.require(XmlReader.END_TAG, name);
				}
			}
			parser.require(XmlReader.END_DOCUMENT, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (inputStreamReader != null) {
					inputStreamReader.close();
					inputStreamReader = null;
				}
				if (byteArrayInputStream != null) {
					byteArrayInputStream.close();
					byteArrayInputStream = null;
				}
			} catch (IOException e) {
			}
		}
		return aStatus;

	}

	/**
	 * Returns the scheme-specific part of a "tel:" data URI, so "tel:12345" gives "12345"; an
	 * intent without data or with another scheme gives null.
	 */
	private String getPhoneNumber() {
		String aPhoneNumber = null;
		if (getIntent() != null) {
			Uri aUri = getIntent().getData();
			if (aUri != null) {
				String aHeader = aUri.getScheme();
				if ("tel".equals(aHeader)) {
					aPhoneNumber = getIntent().getData().getSchemeSpecificPart();
				}
			}
		}
		return aPhoneNumber;
	}

}
