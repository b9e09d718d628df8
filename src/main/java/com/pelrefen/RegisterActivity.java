/*
 * Collects a phone number and password, checks them locally, and posts a bind request as XML to
 * the server; the reply arrives asynchronously in postExecute. A bind reply of 1 leads to one of
 * two paths. If an SMS code is required, it hands the account, number, password and validatecode
 * to ValidateActivity; otherwise it sends a validate request directly. A validate reply of 0 saves
 * the credentials into Common and opens YaloeActivity. The request_type field records which
 * request is outstanding, so it is set before each send and read by postExecute to pick the
 * parser. Each request kind is sent at most three times per button press, counted by submitCount
 * and submitValidateCount.
 */
package com.pelrefen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pelrefen.http.RequestTask;
import com.pelrefen.http.RequestTaskInterface;
import com.pelrefen.tools.XmlReader;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**   
 * 类名称：RegisterActivity 本机绑定  
 *    
 */
public class RegisterActivity extends Activity implements RequestTaskInterface {

	EditText numberText, passwordText;
	/**
	 * Created only on the first bind attempt of a button press; retries keep the same dialog, and
	 * each final branch of postExecute dismisses it.
	 */
	ProgressDialog progressDialog = null;

	private Button register_btn;
	private String m_Code = "";
	private String code = "";

	/**
	 * Counts bind requests sent since submitLogin last reset it; postExecute resends a bind only
	 * while this is below 3.
	 */
	private int submitCount = 0; // 绑定提交次数

	/**
	 * Only submitValidate increments this, and submitLogin resets it to 0, so it counts the
	 * validate requests sent since the button was last pressed.
	 */
	private int submitValidateCount = 0; // 验证提交次数

	/**
	 * Filled only from the number element of a bind reply; it stays empty if the reply has none
	 * and is then sent as the validate request's account.
	 */
	private String mAccount = "";
	private String mNumber = "";
	/**
	 * Holds the typed password, but parserXmlBangding replaces it with the reply's password
	 * element when present, and that value is what gets forwarded and saved.
	 */
	private String mPassword = "";
	/**
	 * Set only by parserXmlBangding and never cleared, so a value of "1" from an earlier reply
	 * still sends the user to SMS validation on a later press.
	 */
	private String validatecode = "";

	// 1-绑定号码，2-验证
	private int request_type = 1;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome_manual_register);

		// A caller can pass a number in the "key" bundle; when non-empty it takes precedence over
		// Common.iNativePhoneNumber for prefilling the field.
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getBundleExtra("key");
			if (bundle != null) {
				mNumber = bundle.getString("phonenumber");

			}
		}

		numberText = (EditText) findViewById(R.id.welcome_manual_number_etv);
		if (mNumber != null && mNumber.length() > 0) {
			numberText.setText(mNumber);
		} else if (Common.iNativePhoneNumber != null
				&& Common.iNativePhoneNumber.length() > 0) {
			numberText.setText(Common.iNativePhoneNumber);
		}
		passwordText = (EditText) findViewById(R.id.welcome_manual_password_etv);

		register_btn = (Button) findViewById(R.id.welcome_manual_register_btn);
		register_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 手动绑定登陆
				submitLogin();

			}
		});

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	// 绑定号码
	private void submitLogin() {

		// 判断输入手机号码
		mNumber = numberText.getText().toString();
		// Each failed input check shows a toast and returns before any counter changes or any
		// request is sent.
		if (mNumber.length() == 0) {
			// 请输入手机号码
			String tip = getString(R.string.bangding_7);
			Toast.makeText(this.getApplicationContext(), tip,
					Toast.LENGTH_SHORT).show();
			return;
		}

		// 判断输入密码
		mPassword = passwordText.getText().toString();
		if (mPassword.length() == 0) {
			// 请输入密码
			String tip = getString(R.string.bangding_8);
			Toast.makeText(this.getApplicationContext(), tip,
					Toast.LENGTH_SHORT).show();
			return;
		}

		// 优先连接服务器
		submitCount = 0;
		// Resetting both counters here gives each button press a fresh budget of three bind sends
		// and three validate sends.
		submitValidateCount = 0;
		// 输入本机号码11位，以1开头
		if (mNumber.length() == 11 && mNumber.charAt(0) == '1') {
			// Only an 11-character number whose first character is '1' is submitted; a
			// 10-character entry, for example, gets the bangding_71 toast instead.
			submitBangding(mNumber, mPassword, true);
		} else {
			// 号码不规范，不进行绑定
			String tip = getString(R.string.bangding_71);
			Toast.makeText(this.getApplicationContext(), tip,
					Toast.LENGTH_SHORT).show();
			return;
		}

	}

	// 提交到服务器，绑定
	private void submitBangding(String number, String password,
			boolean showIndicator) {

		String title = getString(R.string.app_progress_title);
		String tip = getString(R.string.app_progress_tip);
		// Retries pass false, so the dialog from the first attempt stays the only one on screen;
		// setCancelable(true) after show lets the user close it with back.
		if (showIndicator) {
			progressDialog = ProgressDialog.show(this, title, tip, true, false);
			progressDialog.setCancelable(true);
		}

		// Must be set before execute, because postExecute reads it to decide whether the reply is
		// a bind or a validate response.
		request_type = 1;

		// invoke the webservice
		String webUrl = Common.iServerUrl + Common.iBangdinghaomaPath();
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xml.append("<request>");
		// User input goes through escapeXml so characters such as '<' or '&' cannot break the
		// request document.
		xml.append("<msisdn>" + escapeXml(number) + "</msisdn>");
		xml.append("<password>" + escapeXml(password) + "</password>");
		// The validate element is always 1 here, while smsvalidate carries the global Common
		// setting.
		xml.append("<smsvalidate>" + Common.smsvalidate + "</smsvalidate>");
		xml.append("<validate>1</validate>");
		xml.append("</request>");

		RequestTask requestTask = new RequestTask(this, webUrl,
				xml.toString(), "POST", this);
		requestTask.execute(webUrl);

		// Counted after execute is started; the first attempt brings it to 1, which postExecute
		// compares against 3.
		submitCount++;

	}

	// 提交返回处理
	@Override
	public void postExecute(String Result) {

		if (request_type == 1) {

			// Bind outcomes are as follows. 1 is success, and 0 or -1 are shown as a server error.
			// Anything else, including -100 for a reply without a code and -101 for an empty
			// reply, is retried.
			int ret = this.parserXmlBangding(Result);
			// 服务器返回错误，提示用户
			if (ret == 0 || ret == -1) {

				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				String tip = getString(R.string.register_info_14);
				Toast.makeText(this.getApplicationContext(), tip,
						Toast.LENGTH_SHORT).show();
				return;

			}

			// 绑定成功
			if (ret == 1) {

				// 需要短信验证码时，进入短信验证界面
				if ((validatecode != null && validatecode.equals("1"))
						|| Common.smsvalidate == 1) {
					// SMS validation is chosen when the reply's validatecode is "1" or
					// Common.smsvalidate is 1; the dialog is closed first because this activity
					// finishes.
					if (progressDialog != null) {
						progressDialog.dismiss();
					}

					// ValidateActivity reads account, number and password from this "key" bundle;
					// mAccount and mPassword may already have been replaced by the bind reply.
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("account", mAccount);
					bundle.putString("number", mNumber);
					bundle.putString("password", mPassword);
					bundle.putString("validatecode", validatecode);
					intent.putExtra("key", bundle);
					intent.setClass(this, ValidateActivity.class);
					this.startActivity(intent);
					finish();
				} else {
					// 不需要短信验证码，直接提交验证
					submitValidate(mAccount, mNumber, mPassword, "", true);

				}
			} else { // 绑定返回其他错误，重试3次
				// Worked count: the first send leaves submitCount at 1, and retries raise it to 2
				// and then 3. A third unexpected reply shows register_info_15, so at most three
				// bind requests go out per press.
				if (submitCount < 3) {
					submitBangding(mNumber, mPassword, false);
				} else // 提示用户返回错误
				{
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					String tip = getString(R.string.register_info_15);
					Toast.makeText(this.getApplicationContext(), tip,
							Toast.LENGTH_SHORT).show();

				}
			}

		} else if (request_type == 2) // 验证
		{
			// Only a reply code of exactly "0" counts as validated; an empty reply gives -2, and
			// every non-zero result goes to the retry branch.
			int ret = this.parserXml(Result);
			if (ret == 0) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}

				// 保存本机信息
				Common.iMyPhoneNumber = mNumber;
				Common.iAccount = mAccount;
				Common.iPassword = mPassword;
				// The Common fields are assigned first, since updateSettingFile is passed only the
				// context and mode.
				Common.updateSettingFile(this, MODE_PRIVATE);
				// 登陆进入
				Intent intent = new Intent();
				intent.setClass(this, YaloeActivity.class);
				this.startActivity(intent);

				finish();
			} else {
				// 重试3次
				if (submitValidateCount < 3) {
					// This retries while fewer than three validate requests have been sent since
					// the button was pressed. The validate request sends an empty validatecode.
					submitValidate(mAccount, mNumber, mPassword, "", false);
				} else // 提示用户返回错误
				{
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					String tip = getString(R.string.register_info_15);
					Toast.makeText(this.getApplicationContext(), tip,
							Toast.LENGTH_SHORT).show();

				}
			}

		}
	}

	/**
	 * Parses a bind reply shaped as Root containing ret, with code, number, password and
	 * validatecode children. It returns the integer in code, -100 if no code was read, or -101 for
	 * a null or empty reply. The number, password and validatecode elements overwrite mAccount,
	 * mPassword and validatecode as side effects.
	 */
	private int parserXmlBangding(String xml) {

		int index = -100;
		if (xml == null || xml.length() <= 0) {
			index = -101;
			return index;
		}

		ByteArrayInputStream inputStream = null;
		InputStreamReader inputStreamReader = null;
		try {
			inputStream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			inputStreamReader = new InputStreamReader(inputStream, "UTF-8");

			XmlReader parser = new XmlReader(inputStreamReader);

			parser.next();
			parser.require(XmlPullParser.START_TAG, "Root");

			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				String tagname = parser.getName();
				if ("ret".equals(tagname)) {
					parser.require(XmlPullParser.START_TAG, tagname);

					while (parser.next() == XmlPullParser.START_TAG) {
						String name = parser.getName();
						if ("code".equalsIgnoreCase(name)) {
							parser.require(XmlPullParser.START_TAG, name);
							parser.next();
							String ret = parser.readText();
							// A literal "null" text is treated like an absent value, leaving index
							// and the fields unchanged.
							if (ret.length() > 0 && !ret.equals("null")) {
								// A non-numeric code throws NumberFormatException, which the catch
								// below swallows, so index keeps its prior value, usually -100.
								index = Integer.parseInt(ret);
							}
							parser.require(XmlPullParser.END_TAG, name);
						} else if ("number".equalsIgnoreCase(name)) {
							parser.require(XmlPullParser.START_TAG, name);
							parser.next();
							String ret = parser.readText();
							if (ret.length() > 0 && !ret.equals("null")) {
								mAccount = ret;
							}
							parser.require(XmlPullParser.END_TAG, name);
						} else if ("password".equalsIgnoreCase(name)) {
							parser.require(XmlPullParser.START_TAG, name);
							parser.next();
							String ret = parser.readText();
							if (ret.length() > 0 && !ret.equals("null")) {
								mPassword = ret;
							} 
							parser.require(XmlPullParser.END_TAG, name);
						} else if ("validatecode".equalsIgnoreCase(name)) {
							parser.require(XmlPullParser.START_TAG, name);
							parser.next();
							String ret = parser.readText();
							if (ret.length() > 0 && !ret.equals("null")) {
								validatecode = ret;
							}
							parser.require(XmlPullParser.END_TAG, name);
						}
					}
					parser.require(XmlPullParser.END_TAG, tagname);
				}
			}// endwhile
			parser.require(XmlPullParser.END_DOCUMENT, null);
			inputStreamReader.close();
		} catch (Exception e) {
			// Any parse or read failure ends parsing here; index and any fields already assigned
			// keep what was read before the failure.
			e.printStackTrace();
		} finally {
			try {
				if (inputStreamReader != null) {
					inputStreamReader.close();
				}
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
			}
		}

		return index;

	}

	// 提交，绑定成功，进行验证
	private void submitValidate(String number, String phonenumber,
			String password, String code, boolean showIndicator) {

		// No dialog is created here; the one from the bind step stays on screen until the validate
		// branch of postExecute dismisses it.
		request_type = 2;
		// invoke the webservice
		String webUrl = Common.iServerUrl + Common.iValidatePhoneNumberPath();

		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xml.append("<request>");
		xml.append("<account>" + escapeXml(number) + "</account>");
		xml.append("<msisdn>" + escapeXml(phonenumber) + "</msisdn>");
		xml.append("<password>" + escapeXml(password) + "</password>");
		xml.append("<smsvalidate>" + Common.smsvalidate + "</smsvalidate>");
		// From this activity the code is always empty, since an SMS code is only entered in
		// ValidateActivity.
		xml.append("<validatecode>" + escapeXml(code) + "</validatecode>");
		xml.append("</request>");

		RequestTask requestTask = new RequestTask(this, webUrl,
				xml.toString(), "POST", this);
		requestTask.execute(webUrl);

		// Like submitCount, this is incremented after sending, so the third failed validate reply
		// stops the retries.
		submitValidateCount++;

	}

	/**
	 * Parses a validate reply, returning 0 only when ret/code is exactly "0". Any other code, or
	 * no code at all, gives -1, and a null or empty reply gives -2. The number element is read and
	 * ignored.
	 */
	private int parserXml(String xml) {

		int index = -1;
		if (xml == null || xml.length() <= 0) {
			index = -2;
			return index;
		}

		ByteArrayInputStream inputStream = null;
		InputStreamReader inputStreamReader = null;
		try {
			inputStream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			inputStreamReader = new InputStreamReader(inputStream, "UTF-8");

			XmlReader parser = new XmlReader(inputStreamReader);

			parser.next();
			parser.require(XmlPullParser.START_TAG, "Root");

			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				String tagname = parser.getName();
				if ("ret".equals(tagname)) {
					parser.require(XmlPullParser.START_TAG, tagname);

					while (parser.next() == XmlPullParser.START_TAG) {
						String name = parser.getName();
						if ("code".equalsIgnoreCase(name)) {
							parser.require(XmlPullParser.START_TAG, name);
							parser.next();
							String ret = parser.readText();
							if (ret.length() > 0 && !ret.equals("null")) {
								if (ret.equals("0")) // 返回成功
								{
									index = 0;
								} else {
									index = -1;
								}
							}
							parser.require(XmlPullParser.END_TAG, name);
						} else if ("number".equalsIgnoreCase(name)) {
							parser.require(XmlPullParser.START_TAG, name);
							parser.next();
							// 号码字段目前不使用
							parser.readText();
							parser.require(XmlPullParser.END_TAG, name);
						}
					}
					parser.require(XmlPullParser.END_TAG, tagname);
				}
			}// endwhile
			parser.require(XmlPullParser.END_DOCUMENT, null);
			inputStreamReader.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (inputStreamReader != null) {
					inputStreamReader.close();
				}
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
			}
		}

		return index;
	}

	// 转义XML特殊字符
	private static String escapeXml(String text) {
		// A null value returns null, and string concatenation then writes it as the text "null".
		// The "&" is replaced first so the entities added afterwards are not escaped again:
		// "a<b&c" becomes "a&lt;b&amp;c".
		if (text == null) {
			return null;
		}
		return text.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

}
