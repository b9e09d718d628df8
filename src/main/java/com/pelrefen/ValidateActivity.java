/*
 * Asks for the SMS code after a bind, then posts a validate request. The request carries the
 * account, number and password received from RegisterActivity plus the typed code. The reply
 * arrives in postExecute, where a code of 0 saves the credentials into Common and opens
 * YaloeActivity with the stack above it cleared. Any other result resends the same request until
 * three have been sent, then shows a failure toast.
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

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**   
 * 类名称：ValidateActivity   
 */
public class ValidateActivity extends Activity implements RequestTaskInterface {
	
	EditText codeEditText;
	ProgressDialog progressDialog = null;
	
	private Button register_btn;

	/**
	 * The account, phonenumber and password strings are filled from the "key" bundle in onCreate;
	 * a missing key makes getString return null, which escapeXml passes through unchanged.
	 */
	String codeText = "";
	String account = "";
	String phonenumber = "";
	String password = "";
	Button btn_Ok;
	TextView mTitleView,mTipView;
	
	/**
	 * Counts validate sends since validate() last reset it.
	 */
	private int submitCount = 0;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.welcome_manual_validate);
		
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getBundleExtra("key");
			if (bundle != null) {
				account = bundle.getString("account");
				phonenumber = bundle.getString("number");
				password = bundle.getString("password");
			}
		}
		
		codeEditText = (EditText)findViewById(R.id.welcome_validatevode);

		register_btn = (Button) findViewById(R.id.welcome_manual_validatevode_btn); 
		register_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//短信验证
				validate();
			}
		});
	}
	
	/**
	 * Rejects an empty code with a toast; otherwise resets the retry budget and sends with the
	 * progress dialog shown.
	 */
	private void validate(){
		
		codeText = codeEditText.getText().toString();
		if (codeText.length() == 0) {
			// 请输入验证码
			String tip = getString(R.string.app_code);
			Toast.makeText(this.getApplicationContext(), tip,
					Toast.LENGTH_SHORT).show();
			return;
		}

		submitCount = 0;
		submitValidate(account, phonenumber, password, codeText, true);
		
	}
	
	private void submitValidate(String number,String phonenumber, String password, String code, boolean showIndicator) {

		String title = getString(R.string.app_progress_title);
		String tip = getString(R.string.app_progress_tip);
		// Only the first send of a press shows the dialog; retries pass false and keep it, and
		// both final branches of postExecute dismiss it.
		if (showIndicator) {
			progressDialog = ProgressDialog.show(this, title, tip, true, false);
			progressDialog.setCancelable(true);
		}

		// invoke the webservice
		String webUrl = Common.iServerUrl + Common.iValidatePhoneNumberPath();
		
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xml.append("<request>");
		xml.append("<account>" + escapeXml(number) + "</account>");
		xml.append("<msisdn>" + escapeXml(phonenumber) + "</msisdn>");
		xml.append("<password>" + escapeXml(password) + "</password>");
		xml.append("<smsvalidate>"+Common.smsvalidate+"</smsvalidate>");
		// Unlike the validate request built in RegisterActivity, this one also carries validate=1
		// alongside the typed code.
		xml.append("<validate>1</validate>");
		xml.append("<validatecode>" + escapeXml(code) + "</validatecode>");
		xml.append("</request>");
		
		RequestTask requestTask = new RequestTask(this, webUrl, xml.toString(), "POST", this);
		requestTask.execute(webUrl);
		
		// Counted after sending, so it is 1 after the first send; with the check in postExecute,
		// at most three requests go out per press.
		submitCount++;

	}
	
	// 提交返回处理
	@Override
	public void postExecute(String Result) {

		int ret = this.parserXml(Result);
		
		
		// parserXml yields 0 only for a reply code of exactly "0"; -1 and -2 both fall to the
		// retry branch.
		if(ret == 0){ //验证返回成功
			// 登陆进入
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			
			
			
			// 保存本机信息
			Common.iAccount = account;
			// The fields are written before updateSettingFile, which receives only the context and
			// mode.
			Common.iMyPhoneNumber = phonenumber;
			Common.iPassword = password;
			Common.updateSettingFile(this, MODE_PRIVATE);

			Intent intent = new Intent();
			// FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing YaloeActivity in the
			// task, and finish() closes this one as well.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(this, YaloeActivity.class);
			this.startActivity(intent);
			finish();

		}else{ //验证返回其他错误，重试3次
			if (submitCount < 3) {
				// Retries resend the code captured when the button was pressed, not whatever the
				// field holds now.
				submitValidate(account, phonenumber, password, codeText, false);
			} else // 提示用户返回错误
			{
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				
				//重试3次未成功
				// 短信验证码失败
				String tip = getString(R.string.app_sms_code_fail);
				Toast.makeText(this.getApplicationContext(), tip,
						Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Parses the reply the same way RegisterActivity parses a validate reply. Root/ret/code
	 * decides the result, number is read and discarded, and parse exceptions are caught so the
	 * value reached so far is returned.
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
		// Replaces the five characters reserved in XML with their entities, starting with '&';
		// null passes through unchanged.
		if (text == null) {
			return null;
		}
		return text.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

}
