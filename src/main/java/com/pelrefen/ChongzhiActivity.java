/*
 * Lets the user submit a recharge card's number, password and amount, and reports the server's
 * answer. onCreate reads m_Type and m_Name from the Bundle under "key" to set the title, the intro
 * text and mCharge_type; the ok button runs chongzhi, which validates the inputs and calls
 * submitChongzhi. That method shows a progress dialog and posts an XML request through RequestTask
 * with this activity as callback; postExecute dismisses the dialog, parses the reply with
 * parserXml and toasts the result. mChongzhiTip and Common.iChongZhiOrderId are cleared before
 * each request or parse and filled only by parserXml.
 */
package com.pelrefen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrefen.http.RequestTask;
import com.pelrefen.http.RequestTaskInterface;
import com.pelrefen.tools.XmlReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class ChongzhiActivity extends Activity implements RequestTaskInterface {
	private Button title_btn_back = null;
	private Button title_btn_ok = null;
	private TextView mTitleView = null;
	private TextView telephoneNumberTextView = null;
	private TextView tiprTextView = null;
	private EditText kaohaoText = null;
	private EditText passwordText = null;
	private EditText moneyText = null;
	private ProgressDialog progressDialog = null;

	/**
	 * Stays 1 only when the intent carries no "key" Bundle; Bundle.getInt returns 0 when "key"
	 * exists without m_Type.
	 */
	private int mCharge_type = 1;
	/**
	 * Sent as series_type in every request; nothing in this class changes it.
	 */
	private String mSeries_type = "2";
	/**
	 * Server msg text from the last reply; when empty, postExecute falls back to the built-in
	 * success or failure string.
	 */
	private String mChongzhiTip = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chongzhi);

		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getBundleExtra("key");
			if (bundle != null) {
				mCharge_type = bundle.getInt("m_Type");
				String myTitle = bundle.getString("m_Name");
				// The title view is looked up only when the Bundle is present, so mTitleView stays
				// null otherwise.
				mTitleView = (TextView) findViewById(R.id.app_title_center);

				if(myTitle != null) {
					mTitleView.setText(myTitle);
				}
			}
		}

		telephoneNumberTextView = (TextView) findViewById(R.id.czs1_tip1);
		String tip = getString(R.string.app_telephone_tip) + Common.iMyPhoneNumber;
		telephoneNumberTextView.setText(tip);

		// The tip variable is reused: for an m_Type outside 1 to 4, such as 0, no branch matches
		// and czs1_tip2 shows the same phone-number text as czs1_tip1.
		if(mCharge_type == 1) {
			tip = getString(R.string.chongzhi_intro1);
		} else if(mCharge_type == 2) {
			tip = getString(R.string.chongzhi_intro2);
		} else if(mCharge_type == 3) {
			tip = getString(R.string.chongzhi_intro3);
		} else if(mCharge_type == 4) {
			tip = getString(R.string.chongzhi_intro4);
		}

		tiprTextView = (TextView) findViewById(R.id.czs1_tip2);
		tiprTextView.setText(tip);

		kaohaoText = (EditText) findViewById(R.id.czs1_edit1);
		passwordText = (EditText) findViewById(R.id.czs1_edit2);
		moneyText = (EditText) findViewById(R.id.czs1_edit3);

		title_btn_back = (Button) findViewById(R.id.title_btn1);
		title_btn_back.setVisibility(1);
		title_btn_back.setText(R.string.app_back_tip);

		title_btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		title_btn_ok = (Button) findViewById(R.id.title_btn4);
		title_btn_ok.setVisibility(1);
		title_btn_ok.setText(R.string.app_cz_tip);
		title_btn_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				chongzhi();
			}
		});
	}

	private void chongzhi() {
		// A null or empty account or phone number stops here with the app_tip_bangding toast
		// before any field is read.
		if(Common.iAccount == null || Common.iAccount.length() == 0 || Common.iMyPhoneNumber == null || Common.iMyPhoneNumber.length() == 0) {
			String tip = getApplicationContext().getString(R.string.app_tip_bangding);
			Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
			return;
		}

		// Fields are checked in the order card number, password, amount, and the first empty one
		// stops with its own toast; text is not trimmed, so a single space passes.
		String kaohao = kaohaoText.getText().toString();
		if(kaohao.length() == 0) {
			String tip = getString(R.string.chongzhi_4);
			Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
			return;
		}

		String password = passwordText.getText().toString();
		if(password.length() == 0) {
			String tip = getString(R.string.chongzhi_5);
			Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
			return;
		}

		String money = moneyText.getText().toString();
		if(money.length() == 0) {
			String tip = getString(R.string.chongzhi_6);
			Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
			return;
		}

		// For types 1 and 2 the amount must be exactly the string 30, 50 or 100; "30.0" or " 50"
		// fail because this is a string comparison, while other types accept any non-empty text.
		if(mCharge_type == 1 || mCharge_type == 2) {
			if(!money.equals("30") && !money.equals("50") && !money.equals("100")) {
				String tip = getString(R.string.app_chongzhi_351);
				Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
				return;
			}
		}

		submitChongzhi(kaohao, password, money);
	}

	private void submitChongzhi(String kaohao, String password, String money) {
		String title = getString(R.string.app_progress_title);
		String tip = getString(R.string.app_progress_tip);

		String content = "";
		// Cleared so a message from a previous reply is not shown for this one.
		mChongzhiTip = "";

		progressDialog = ProgressDialog.show(this, title, tip, true, false);
		// The dialog is created non-cancelable and then made cancelable, so the back key can close
		// it; postExecute still calls dismiss on whatever dialog is stored.
		progressDialog.setCancelable(true);

		String url = Common.iServerUrl + Common.iChongzhiPath();
		// Only the three user-entered values pass through escapeXml; account, charge type and
		// series type are inserted as they are.
		content =
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
				"<request>" +
				"<account>" + Common.iAccount + "</account>" +
				"<charge_type>" + mCharge_type + "</charge_type>" +
				"<series_type>" + mSeries_type + "</series_type>" +
				"<ka_number>" + escapeXml(kaohao) + "</ka_number>" +
				"<ka_password>" + escapeXml(password) + "</ka_password>" +
				"<ka_balance>" + escapeXml(money) + "</ka_balance>" +
				"</request>";

		// This activity is passed as the RequestTaskInterface callback, so postExecute below
		// receives the response string.
		RequestTask task = new RequestTask(this, url, content, "POST", this);
		task.execute(url);
	}

	// escapes user input placed into the request XML
	private static String escapeXml(String text) {
		// & is replaced first so the entities added by later steps are not escaped again. With it
		// last, < would end up as &amp;lt;.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	@Override
	public void postExecute(String Result) {
		if(progressDialog != null) {
			progressDialog.dismiss();
		}

		// Cleared before parsing so that only an orderid in this reply can start the status query
		// below.
		Common.iChongZhiOrderId = "";
		int ret = parserXml(Result);
		// Any nonzero result, including -10000 for a null or empty reply or one that failed before
		// a code was read, takes the failure path; a server msg is shown in preference to the
		// built-in string on both paths.
		if(ret == 0) {
			if(mChongzhiTip.length() > 0) {
				Toast.makeText(getApplicationContext(), mChongzhiTip, Toast.LENGTH_SHORT).show();
			} else {
				String tip = getString(R.string.app_chongzhi_success);
				Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
			}
			// The status query starts only with a non-empty order id and a live YaloeActivity
			// instance.
			if(Common.iChongZhiOrderId.length() > 0 && YaloeActivity.isInstanciated()) {
				YaloeActivity.instance().startQueryChongZhiStatus();
			}
		} else {
			if(mChongzhiTip.length() > 0) {
				Toast.makeText(getApplicationContext(), mChongzhiTip, Toast.LENGTH_SHORT).show();
			} else {
				String tip = getString(R.string.app_chongzhi_fail);
				Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
			}
		}
	}

	//-10000代表系统异常，0代表正确，-1代表错误
	//code;orderid;balance;msg
	private int parserXml(String xml) {
		// Stays -10000 until a code element with usable text is read; a code that is empty or the
		// literal text null leaves it unchanged.
		int ret = -10000;
		if (xml == null || xml.length() <= 0)
			return ret;

		ByteArrayInputStream isx = null;
		InputStreamReader isrx = null;

		try {
			try {
				isx = new ByteArrayInputStream(xml.getBytes("UTF-8"));
				isrx = new InputStreamReader(isx, "UTF-8");

				XmlReader parser = new XmlReader(isrx);
				parser.next();
				// The document must open with a Root element; otherwise require throws, the catch
				// prints the trace, and -10000 is returned.
				parser.require(XmlReader.START_TAG, "Root");

				while (parser.next() != XmlReader.END_DOCUMENT) {
					String tagname = parser.getName();
					if ("ret".equals(tagname)) {
						parser.require(XmlReader.START_TAG, tagname);

						// Children of ret may come in any order and are read while the next event
						// is a start tag. Example:
						// <Root><ret><code>1</code><orderid>A1</orderid><msg>ok</msg></ret></Root>
						// gives 0, sets Common.iChongZhiOrderId to A1 and mChongzhiTip to ok; with
						// code 2 instead the result is -1.
						while (parser.next() == XmlReader.START_TAG) {
							String name = parser.getName();
							if("code".equalsIgnoreCase(name)) {
								parser.require(XmlReader.START_TAG, name);
								parser.next();
								String text = parser.readText();
								if (text.length() > 0 && !text.equals("null")) {
									if(text.equals("1")) {
										ret = 0;
									} else {
										ret = -1;
									}
								}

								parser.require(XmlReader.END_TAG, name);
								continue;
							} else if("orderid".equalsIgnoreCase(name)) {
								parser.require(XmlReader.START_TAG, name);
								parser.next();
								String text = parser.readText();
								if (text.length() > 0 && !text.equals("null")) {
									Common.iChongZhiOrderId = text;
								}

								parser.require(XmlReader.END_TAG, name);
								continue;
							} else if("balance".equalsIgnoreCase(name)) {
								parser.require(XmlReader.START_TAG, name);
								parser.next();
								// balance is read but not used
								parser.readText();

								parser.require(XmlReader.END_TAG, name);
								continue;
							} else if("msg".equalsIgnoreCase(name)) {
								parser.require(XmlReader.START_TAG, name);
								parser.next();
								String text = parser.readText();
								if (text.length() > 0 && !text.equals("null")) {
									mChongzhiTip = text;
								}

								parser.require(XmlReader.END_TAG, name);
							}
						}

						parser.require(XmlReader.END_TAG, tagname);
					}
				}

				parser.require(XmlReader.END_DOCUMENT, null);
				isrx.close();
			} catch (Exception e) {
				// Parse errors are printed and swallowed; values already stored stay, so a code
				// read before the error still decides the result.
				e.printStackTrace();
			}
		} finally {
			// Closes both streams whether or not parsing succeeded; close errors are ignored.
			try {
				if (isrx != null)
					isrx.close();

				if (isx != null)
					isx.close();
			} catch (IOException e1) {
			}
		}

		return ret;
	}

	/**
	 * Empties the three input fields; the null checks let it run before onCreate has looked the
	 * views up.
	 */
	public void clearInputData() {
		if(kaohaoText != null) {
			kaohaoText.setText("");
		}

		if(passwordText != null) {
			passwordText.setText("");
		}

		if(moneyText != null) {
			moneyText.setText("");
		}
	}
}
