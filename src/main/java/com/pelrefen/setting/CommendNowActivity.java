/*
 * Lets the user send an invitation text message to a phone number, typed in or picked from the
 * contacts, and then report that invite to the server. On creation it shows the invitation text
 * cached in a local database for message type 9, or a progress dialog when nothing is cached, and
 * asks the server for the latest text. The reply is parsed and stored. OK sends the SMS through
 * SmsManager and registers a receiver for the sent results. A successful result posts the commend
 * request; the first failure hands the message to the system messaging app instead.
 */
package com.pelrefen.setting;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrefen.Common;
import com.pelrefen.R;
import com.pelrefen.http.RequestTask;
import com.pelrefen.http.RequestTaskInterface;
import com.pelrefen.tools.DatabaseHelper;
import com.pelrefen.tools.XmlReader;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class CommendNowActivity extends Activity implements RequestTaskInterface {
	private TextView mTitleView;
	private Button btn_AddressBook;
	private EditText editView1;
	private EditText editView2;
	private Button title_btn_back;
	private Button title_btn_ok;
	/**
	 * Invitation text to send; the click handler and the fallback path both fall back to the
	 * invite_sms_conent string when the box is empty.
	 */
	private String introMsg = "";
	private final int REQUEST_CONTACT = 1;
	private final int REQUEST_SMS = 2;
	private String contactId = "";
	private String m_PhoneNumber = "";
	/**
	 * Failed-part counter; the fallback to the system messaging app runs only when it equals
	 * exactly one, and returning from that app resets it to zero.
	 */
	private int mSendSMSErrorCount = 0;
	/**
	 * Tracks whether smsRet is registered, so onDestroy unregisters it only when registerReceiver
	 * was called.
	 */
	private boolean isRegisterSMS = false;

	private ProgressDialog progressDialog = null;
	/**
	 * Default message version, overwritten by getLocalMsg with the cached row's version and then
	 * sent in the GetMsg request.
	 */
	private String version = "1.0";
	/**
	 * Message type key used both for the database row and for the msg_type element of the server
	 * request.
	 */
	private int type = 9;
	/**
	 * Chooses how postExecute treats a reply: 1 parses and stores a message, any other value goes
	 * to parserXml.
	 */
	private int iRequestType = 1;
	/** Set by OK when an invite goes out; the first part reported sent clears it. */
	private boolean commendPending = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.commend_now);
		mTitleView = (TextView) this.findViewById(R.id.app_title_center);
		mTitleView.setText(R.string.app_commend_1);

		editView1 = (EditText) findViewById(R.id.comend_now_edit1);
		editView2 = (EditText) findViewById(R.id.comend_now_edit2);

		// getLocalMsg runs before GetMsg so the request carries the cached version; a null result
		// means no row, so a progress dialog is shown until the reply arrives.
		String csLocalMsg = getLocalMsg();
		if (csLocalMsg != null) {
			editView2.setText(csLocalMsg);
			introMsg = csLocalMsg;
		} else {
			progressDialog = ProgressDialog.show(this, null, getString(R.string.app_more_progress_tip), true);
		}

		GetMsg(); // 获取服务器消息

		btn_AddressBook = (Button) findViewById(R.id.commend_now_address);
		btn_AddressBook.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
				startActivityForResult(intent, REQUEST_CONTACT);
			}
		});

		title_btn_back = (Button) this.findViewById(R.id.title_btn1);
		title_btn_back.setVisibility(1);
		title_btn_back.setText(R.string.app_back_tip);
		title_btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		title_btn_ok = (Button) this.findViewById(R.id.title_btn4);
		title_btn_ok.setVisibility(1);
		title_btn_ok.setText(R.string.app_commend_3);
		title_btn_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_PhoneNumber = editView1.getText().toString();
				introMsg = editView2.getText().toString();
				if ((introMsg == null) || (introMsg.length() == 0)) {
					introMsg = getString(R.string.invite_sms_conent);
				}
				sendSMS(m_PhoneNumber, introMsg);

				// The flag is set after sendSMS returns, but sent broadcasts reach onReceive later
				// on the main thread, so it is already true when the first result comes in; an
				// empty number leaves it false.
				commendPending = m_PhoneNumber.length() > 0;
			}
		});
	}

	private void sendSMS(String phoneNumber, String message) {
		String SENT_SMS_ACTION = "SENT_SMS_ACTION";
		String DELIVERED_SMS_ACTION = "DELIVERED_SMS_ACTION";

		// The field is checked, not the parameter; they hold the same value when called from the
		// OK button, and an empty number only shows a toast, with no receiver registered.
		if (m_PhoneNumber.length() == 0) {
			Toast.makeText(this, this.getString(R.string.commend_now_1), Toast.LENGTH_LONG).show();
		} else {
			SmsManager sms = SmsManager.getDefault();

			Intent sentIntent = new Intent(SENT_SMS_ACTION);
			// The same sent PendingIntent is passed for every part, so smsRet is called once per
			// part sent.
			PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, sentIntent, 0);
			Intent deliverIntent = new Intent(DELIVERED_SMS_ACTION);
			PendingIntent deliverPI = PendingIntent.getBroadcast(this, 0,
					deliverIntent, 0);

			registerReceiver(smsRet, new IntentFilter(SENT_SMS_ACTION));
			isRegisterSMS = true;

			// Texts longer than 70 characters are split by divideMessage and each part is sent
			// separately; shorter ones go as one message.
			if(message.length() > 70){
				ArrayList<String> msgList = sms.divideMessage(message);
				for (String text : msgList) {
					sms.sendTextMessage(phoneNumber, null, text, sentPI, deliverPI);
				}
			} else {
				sms.sendTextMessage(phoneNumber, null, message, sentPI, deliverPI);
			}

			final String SENT_SMS_BULK = getApplicationContext().getString(R.string.app_commend_11);
			Toast.makeText(getBaseContext(), SENT_SMS_BULK, Toast.LENGTH_SHORT).show();
		}
	}

	private BroadcastReceiver smsRet = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// RESULT_OK may submit the commend, but only while commendPending is still set; any
			// other result code counts as an error.
			switch (getResultCode()) {
			case Activity.RESULT_OK:
				if (commendPending) {
					commendPending = false;
					submitCommend();
				}

				final String SENT_SMS_BULK0 = getApplicationContext().getString(R.string.app_commend_7);
				Toast.makeText(getBaseContext(), SENT_SMS_BULK0, Toast.LENGTH_SHORT).show();

				break;
			default:
				mSendSMSErrorCount ++;
				final String SENT_SMS_BULK = getApplicationContext().getString(R.string.app_commend_8);
				Toast.makeText(getBaseContext(), SENT_SMS_BULK, Toast.LENGTH_SHORT).show();
				break;
			}
			
			// This runs after either branch, so only the failure that takes the counter from zero
			// to one opens the system messaging app; a second or third failure (2, 3) does not.
			if(mSendSMSErrorCount == 1){
				//调用系统发送
				m_PhoneNumber = editView1.getText().toString();
				introMsg = editView2.getText().toString();
				if ((introMsg == null) || (introMsg.length() == 0)) {
					introMsg = getString(R.string.invite_sms_conent);
				}
				sendSMSFromSystem(m_PhoneNumber, introMsg);
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (smsRet != null) {
			// Unregistering a receiver that was never registered throws IllegalArgumentException,
			// hence the flag check.
			if (isRegisterSMS) {
				unregisterReceiver(smsRet);
				isRegisterSMS = false;
			}
		}
	}

	/**
	 * 调用系统短信发送
	 * @param phoneNumber
	 * @param message
	 */
	private void sendSMSFromSystem(String phoneNumber,String message) {
		// The smsto URI and the sms_body extra prefill the recipient and text in the messaging
		// app. It is started for a result so that onActivityResult can reset the error counter.
		Uri smsToUri = Uri.parse("smsto:" + phoneNumber);
		Intent intent = new Intent( Intent.ACTION_SENDTO, smsToUri );
		intent.putExtra( "sms_body", message );
		startActivityForResult( intent, REQUEST_SMS );
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CONTACT) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				Uri contactData = data.getData();
				// The last path segment of the picked contact URI is the contact id, which is
				// matched against Phone.CONTACT_ID in getPhoneNumber2x.
				contactId = contactData.getLastPathSegment();
				m_PhoneNumber = getPhoneNumber2x(contactId);
				if (m_PhoneNumber != null) {
					editView1.setText(m_PhoneNumber);
				}
			}
		} else if (requestCode == REQUEST_SMS) {
			// Coming back from the system messaging app resets the counter, so a later failed send
			// can open the fallback again.
			mSendSMSErrorCount = 0;
		}
	}

	private String getPhoneNumber2x(String contactId) {
		String phoneNumber = "";
		Cursor curPhones = null;
		try {
			curPhones = getContentResolver()
					.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							null,
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID
									+ " = ?", new String[] { contactId }, null);
			
			// When a contact has several numbers, the loop keeps overwriting, so the last row
			// wins.
			if (curPhones.moveToFirst()) {
				do {
					String sPhone = curPhones.getString(curPhones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					phoneNumber = sPhone;
				} while (curPhones.moveToNext());
			}
		} catch (Exception ex) {
			// Any query failure yields an empty string, and the cursor is still closed in finally.
			phoneNumber = "";
			ex.printStackTrace();
		} finally{
			if(curPhones != null){
				curPhones.close();
				curPhones = null;
			}
		}
		return phoneNumber;
	}

	public void insertContract2x()
	{
		// 使用intent调用系统方法
		Intent intent = new Intent(Intent.ACTION_INSERT,
				ContactsContract.Contacts.CONTENT_URI
				);
		// Opens the system add-contact screen prefilled with a name from resources and a fixed
		// number; nothing is inserted until the user saves it there.
		intent.putExtra(ContactsContract.Intents.Insert.NAME, getString(R.string.commend_now_2)); // 设置联系人的名字
		intent.putExtra(ContactsContract.Intents.Insert.PHONE, "12345678"); // 设置联系人的电话号码
		startActivity(intent); // 利用intent启动添加联系人
	}

	@Override
	public void postExecute(String Result) {
		// iRequestType is read when the response arrives: GetMsg sets it before executing, and
		// submitCommend's reply sets it for its own handling only.
		if (iRequestType == 1) {
			// The dialog exists only when no cached text was found at creation, so the null check
			// covers the cached case.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			InputStream is = null;
			InputStreamReader ins = null;

			String msg_version = "1.0";
			String msg = "";
			int ret = -1;

			if ((Result != null) && (Result.length() > 0)) {
				try {
					is = new ByteArrayInputStream(Result.getBytes("UTF-8"));
					ins = new InputStreamReader(is, "UTF-8");

					XmlReader reader = new XmlReader(ins);

					// The reply must begin with a Root element whose first child is ret; after
					// that, code, msg and msg_version are picked up wherever they appear. Example:
					// <Root><ret><code>0</code><msg>Hi\nthere</msg><msg_version>1.1</msg_version></ret></Root>
					// gives ret 0, version 1.1, and a two-line message.
					reader.next();
					reader.require(XmlPullParser.START_TAG, "Root");
					reader.next();
					reader.require(XmlPullParser.START_TAG, "ret");

					while (reader.next() != XmlPullParser.END_DOCUMENT) {
						String tagname = reader.getName();
						if ("code".equals(tagname)) {
							reader.require(XmlPullParser.START_TAG, tagname);
							reader.next();
							String tagcode = reader.readText();
							// A code that is empty or the literal text "null" leaves ret at -1, so
							// nothing is stored.
							if ((tagcode.length() > 0) && !tagcode.equals("null")) {
								ret = Integer.parseInt(tagcode);
							}
							reader.require(XmlPullParser.END_TAG, tagname);
						} else if ("msg".equals(tagname)) {
							reader.require(XmlPullParser.START_TAG, tagname);
							reader.next();
							String tagstr = reader.readText();
							if ((tagstr.length() > 0) && !tagstr.equals("null")) {
								// The server sends line breaks as a backslash followed by n; they
								// are turned into real newlines here.
								msg = tagstr.replace("\\n", "\n");
							}
							reader.require(XmlPullParser.END_TAG, tagname);
						} else if ("msg_version".equals(tagname)) {
							reader.require(XmlPullParser.START_TAG, tagname);
							reader.next();
							String tagstr = reader.readText();
							if ((tagstr.length() > 0) && !tagstr.equals("null")) {
								msg_version = tagstr;
							}
							reader.require(XmlPullParser.END_TAG, tagname);
						}
					}

					// Only code 0 replaces the cached row for this type and the shown text; any
					// other code keeps the cached text on screen.
					if (ret == 0) {
						DatabaseHelper dbHelper = new DatabaseHelper(this,"msg_db", null, 1);
						dbHelper.delete(this.type);
	
						dbHelper.insert(type, msg_version, msg);
						editView2.setText(msg);
						dbHelper.close();
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} finally {
					try {
						if (ins != null) {
							ins.close();
						}
						if (is != null) {
							is.close();
						}
					} catch (IOException e) {
					}
				}
			}
		} else {
			parserXml(Result);
		}
	}

	private void submitCommend() {
		// Null account fields become empty strings, so the request always contains all four
		// elements.
		final String account = (Common.iAccount == null) ? "" : Common.iAccount;
		final String msisdn = (Common.iMyPhoneNumber == null) ? "" : Common.iMyPhoneNumber;
		final String commendnumber = (m_PhoneNumber == null) ? "" : m_PhoneNumber;
		final String password = (Common.iPassword == null) ? "" : Common.iPassword;
		String url = Common.iServerUrl + Common.iCommendFirendPath();

		String postData = "";
		postData = postData + "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
		postData = postData + "<request>";
		// htmlEncode escapes characters such as < and &, so a value like a&b goes out as a&amp;b
		// and cannot break the XML.
		postData = postData + "<account>" + TextUtils.htmlEncode(account) + "</account>";
		postData = postData + "<msisdn>" + TextUtils.htmlEncode(msisdn) + "</msisdn>";
		postData = postData + "<password>" + TextUtils.htmlEncode(password) + "</password>";
		postData = postData + "<commendnumber>" + TextUtils.htmlEncode(commendnumber) + "</commendnumber>";
		postData = postData + "</request>";

		// A message request may still be pending, so its type is kept for its reply.
		RequestTask tRequestTask = new RequestTask(new RequestTaskInterface() {
			public void postExecute(String Result) {
				int pending = iRequestType;
				iRequestType = 2;
				CommendNowActivity.this.postExecute(Result);
				iRequestType = pending;
			}
		}, url, postData, "POST", this);
		tRequestTask.execute(url);
	}

	private int parserXml(String content){
		int ret = -1;
		if ((content != null) && (content.length() > 0)) {
			InputStream is = null;
			InputStreamReader ins = null;
			try {
				is = new ByteArrayInputStream(content.getBytes("UTF-8"));
				ins = new InputStreamReader(is, "UTF-8");

				XmlReader reader = new XmlReader(ins);

				reader.next();
				reader.require(XmlPullParser.START_TAG, "Root");

				while (reader.next() != XmlPullParser.END_DOCUMENT) {
					String tagname = reader.getName();
					if ("ret".equals(tagname)) {
						reader.require(XmlPullParser.START_TAG, tagname);

						// Reads the children of ret while the next event is a start tag; only code
						// is used, and ret becomes 0 only for the exact text "0".
						while (reader.next() == XmlPullParser.START_TAG) {
							String name = reader.getName();
							if ("code".equalsIgnoreCase(name)) {
								reader.require(XmlPullParser.START_TAG, name);
								reader.next();
								String strcode = reader.readText();
								if ((strcode.length() > 0) && !strcode.equals("null")) {
									if (strcode.equals("0"))
										ret = 0;
									else
										ret = -1;
								}
								reader.require(XmlPullParser.END_TAG, name);
							}
						}

						// The loop stops on the first event that is not a start tag, which must be
						// the closing ret tag or require throws and the exception is caught.
						reader.require(XmlPullParser.END_TAG, tagname);
					}
				}

				reader.require(XmlPullParser.END_DOCUMENT, null);
				ins.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (ins != null) {
						ins.close();
					}
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
				}
			}
		} else {
			// 返回的结果为空
			ret = -2;
			
		}
		return ret;
	}

	private void GetMsg() {
		// The type is set before execute, so the reply reaching postExecute takes the
		// message-parsing path.
		iRequestType = 1;

		String url = Common.iServerUrl + Common.iGetMsgPath();
		String postData = "";
		postData = postData + "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
		postData = postData + "<request>";
		// The cached version from getLocalMsg is sent along, or 1.0 when nothing is cached.
		postData = postData + "<msg_type>" + this.type + "</msg_type>";
		postData = postData + "<msg_version>" + this.version + "</msg_version>";
		postData = postData + "</request>";

		RequestTask tRequestTask = new RequestTask(this, url, postData, "POST", this);
		tRequestTask.execute(url);
	}

	private String getLocalMsg() {
		String csMsg = null;
		DatabaseHelper dbHelper = new DatabaseHelper(this, "msg_db", null, 1);

		// The cursor and helper are both closed before returning. A null cursor or no row leaves
		// csMsg null, and a missing column is caught while the default version is kept.
		Cursor c = dbHelper.getCursor(type);
		if (c != null) {
			if (c.moveToFirst()) {
				try {
					version = c.getString(c.getColumnIndex("version"));
					csMsg = c.getString(c.getColumnIndex("string"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			c.close();
		}
		dbHelper.close();
		return csMsg;
	}
}
