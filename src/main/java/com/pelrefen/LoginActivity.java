/*
 * Runs the manual login screen: it checks the typed phone number and password and posts them to
 * the server as an XML bind request through RequestTask, which hands the reply back to
 * postExecute. request_type tells postExecute which parser and branch to use for the reply: 1 for
 * a bind request, 2 for a validate request. On success, the values from the reply are copied into
 * Common's static fields and saved with updateSettingFile, then YaloeActivity starts and this
 * screen finishes. Bind replies with an unrecognized result are resent silently until three
 * requests have gone out, counted by submitCount.
 */
package com.pelrefen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pelrefen.http.RequestTask;
import com.pelrefen.http.RequestTaskInterface;
import com.pelrefen.setting.FindPasswordActivity;
import com.pelrefen.tools.XmlReader;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The activity passes itself to each RequestTask as the callback, so every server reply arrives in
 * postExecute.
 */
public class LoginActivity extends Activity implements RequestTaskInterface{
	private SharedPreferences mPref;
	/**
	 * Created only when showDialog is true. Retries pass false, so the first dialog stays up
	 * across them, and each dismiss checks for null first.
	 */
	ProgressDialog progressDialog = null;
	EditText numberText;
	EditText passwordText;
	
	private Button register_btn;
	
	/**
	 * Filled from the number element of a bind reply. It stays empty if the reply has none.
	 */
	private String mAccount = "";
	private String mNumber = "";
	private String mPassword = "";
	private String validatecode = "";
		
	private int request_type = 1;	// 1:绑定  2:验证
	
	/**
	 * Counts bind requests sent since the last submitLogin. postExecute retries while it is below
	 * 3.
	 */
	private int submitCount = 0;
	/**
	 * Nothing in this class resets it, so its limit of three counts across the whole life of the
	 * activity.
	 */
	private int submitValidateCount = 0;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome_manual_login);
		
		mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		numberText= (EditText) findViewById(R.id.welcome_logon);
		// A number saved by an earlier login takes priority over the device's own number.
		if (Common.iMyPhoneNumber != null && Common.iMyPhoneNumber.length() > 0) {
			numberText.setText(Common.iMyPhoneNumber);
		} else if (Common.iNativePhoneNumber != null && Common.iNativePhoneNumber.length() > 0){
			numberText.setText(Common.iNativePhoneNumber);
		}
		passwordText= (EditText) findViewById(R.id.welcome_logon_pwd);
		
		register_btn = (Button) findViewById(R.id.welcome_manual_login_btn);
		register_btn.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitLogin();
			}
		});
	}
	
	/**
	 * Takes a View so it can serve as a click handler. It passes the typed number, which may be
	 * empty, to RegisterActivity in a Bundle stored under the extra "key".
	 */
	public void onClickRegister(View v) {
		String num = numberText.getText().toString();
		Intent intent = new Intent();
	    Bundle bundle = new Bundle();
	    bundle.putString("phonenumber", num);
		intent.putExtra("key", bundle);
		intent.setClass(this, RegisterActivity.class);	
		startActivity(intent);
	}
	
	/**
	 * Same hand-off as onClickRegister, but it opens FindPasswordActivity.
	 */
	public void onClickForget(View v) {
		String num = numberText.getText().toString();
		Intent intent = new Intent();
	    Bundle bundle = new Bundle();
	    bundle.putString("phonenumber", num);
		intent.putExtra("key", bundle);
		intent.setClass(this, FindPasswordActivity.class);	
		startActivity(intent);
	}
	
	private void submitLogin() {
		mNumber = numberText.getText().toString();
		// Input is not trimmed, so a field holding only spaces passes these checks.
		if (mNumber.length() == 0) {
			String tip = getString(R.string.bangding_7);
			Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
			return;
		}
		
		mPassword = passwordText.getText().toString();
		if (mPassword.length() == 0) {
			String tip = getString(R.string.bangding_8);
			Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
			return;
		}
		
				
		// Reset before the first send so that a new login attempt gets its full three tries.
		submitCount = 0;
		submitBangding(mNumber, mPassword, true);
	}
	
	private void submitBangding(String number, String password, boolean showDialog) {
		String title = getString(R.string.app_progress_title);
		String tip = getString(R.string.app_progress_tip);
		if (showDialog) {
			progressDialog = ProgressDialog.show(this, title, tip, true, false);
			// This overrides the false passed to show, so the user can back out of the dialog
			// while the request runs.
			progressDialog.setCancelable(true);
		}
		
		request_type = 1;
		
		String MsisdnBindHttpUrl = Common.iServerUrl + Common.iBangdinghaomaPath();
		// Escaping keeps characters such as & or < in the number or password from breaking the
		// request XML. smsvalidate and validate are always sent as 0 here.
		String orderXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request><msisdn>" + escapeXml(number) + "</msisdn><password>" + escapeXml(password) + "</password><smsvalidate>"+ "0" +"</smsvalidate><validate>" + "0" + "</validate></request>";
		RequestTask mRegisterTask = new RequestTask(this, MsisdnBindHttpUrl, orderXml, "POST", this);
		// The call returns at once, and the reply comes back later in postExecute.
		mRegisterTask.execute(MsisdnBindHttpUrl);
		
		++submitCount;
	}
	
	@Override
	public void postExecute(String Result) {
		// Bind results map as follows: 0 means success, 1 and -1 each show their own message, and
		// any other value (including -100 when no code was read and -101 for an empty reply) leads
		// to a retry.
		if (request_type == 1) {
			int ret = this.parserXmlBangding(Result);
			if (ret == 0) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				
				// mAccount and mPassword may hold values taken from the reply instead of what the
				// user typed.
				Common.iAccount = mAccount;
				Common.iPassword = mPassword;
				Common.iMyPhoneNumber = mNumber;
				Common.updateSettingFile(this, MODE_PRIVATE);
				Intent intent = new Intent();
				intent.setClass(this, YaloeActivity.class);
				startActivity(intent);
				finish();
				
			} else if (ret == 1) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				
				String tip = getString(R.string.bangding_15);
				Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
			} else if (ret == -1) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				
				String tip = getString(R.string.bangding_11);
				Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
			} else {
				// Trace: the first send sets the count to 1. Failures at counts 1 and 2 resend the
				// request. A failure at count 3 shows the error, so at most three requests go out.
				if (submitCount < 3) {
					// The retry resends mPassword, which the last parse may already have replaced
					// with a password from the reply.
					submitBangding(mNumber, mPassword, false);
				} else {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					String tip = getString(R.string.bangding_10);
					Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
				}
			}
		} else if (request_type == 2) {
			// parserXml returns 0 only when the code element reads exactly "0".
			int ret = this.parserXml(Result);
			if (ret == 0) { // 验证成功
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				Common.iMyPhoneNumber = mNumber;
				Common.iAccount = mAccount;
				Common.iPassword = mPassword;
				Common.updateSettingFile(this, MODE_PRIVATE);
				Intent intent = new Intent();
				intent.setClass(this, YaloeActivity.class);
				startActivity(intent);
				finish();
			} else { // 验证失败，再次验证
				if (submitValidateCount < 3) {
					// The retry sends an empty validation code and does not show a dialog.
					submitValidate(this.mAccount, this.mNumber, this.mPassword, "", false);
				} else {
					String tip = getString(R.string.app_sms_code_fail);
					Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	/*
	 *  <?xml version="1.0" encoding="UTF-8" ?>
	 <Root>
	 <ret>
	 <code>0</code>(错误代码)
	 <number>...</number>
	 <password>...</password>
	 <validatecode>...</validatecode> 
	 </ret>
	 </Root>
    */
	private int parserXmlBangding(String result){
		// -100 is returned when no code element is read, for example when parsing throws before
		// reaching it.
		int rec = -100;
		
		// An empty or null reply gives -101 without any parsing.
		if (result == null || result.length() <= 0) {
			rec = -101;
			return rec;
		}
		
    	ByteArrayInputStream stream = null;
    	InputStreamReader reader = null;
    	
    	try {
    		// The string is turned into UTF-8 bytes and read back as UTF-8, so XmlReader gets a
    		// Reader over the same text.
    		stream = new ByteArrayInputStream(result.getBytes("UTF-8"));
    		reader = new InputStreamReader(stream, "UTF-8");
    		XmlReader parser = new XmlReader(reader);
    		
    		parser.next();
    		// If the first event is not the Root start tag, this throws, the catch swallows it,
    		// and the method returns -100.
    		parser.require(XmlPullParser.START_TAG, "Root");  
    		
        	while(parser.next() != XmlPullParser.END_DOCUMENT) {
        		String tagName = parser.getName();        		
        		if("ret".equals(tagName)) {
        			parser.require(XmlPullParser.START_TAG, tagName);
        			// An unrecognized child element ends this loop at its content. The require on
        			// ret's end tag then throws, and rec keeps any code it had already read.
        			while(parser.next() == XmlPullParser.START_TAG)	{
        				String entryTagName = parser.getName();       				
        				if ("code".equalsIgnoreCase(entryTagName)) {
        					parser.require(XmlPullParser.START_TAG, entryTagName);    
        					parser.next();
        			        String str = parser.readText();
        			        // The literal text "null" is treated the same as an empty value and is
        			        // ignored.
        			        if (str.length() > 0 && !str.equals("null")) {
        			        	// Text that is not a number, such as "abc", makes parseInt throw.
        			        	// rec then stays -100, which the caller treats as a retry.
        			        	rec = Integer.parseInt(str);
        			        }
                    		parser.require(XmlPullParser.END_TAG, entryTagName);
        				} else if ("number".equalsIgnoreCase(entryTagName)) {
        					parser.require(XmlPullParser.START_TAG, entryTagName);   
        					parser.next();
        			        String temp = parser.readText();
        			        if (temp.length() > 0 && !temp.equals("null")) {
        			        	mAccount = temp;
        			        }
                    		parser.require(XmlPullParser.END_TAG, entryTagName);
        				} else if ("password".equalsIgnoreCase(entryTagName)) {
        					parser.require(XmlPullParser.START_TAG, entryTagName);   
        					parser.next();
        			        String temp = parser.readText();
        			        if (temp.length() > 0 && !temp.equals("null")) {
        			        	// The password in the reply replaces the typed one, and
        			        	// postExecute then saves it.
        			        	mPassword = temp;
        			        }
                    		parser.require(XmlPullParser.END_TAG, entryTagName);
        				} else if ("validatecode".equalsIgnoreCase(entryTagName)) {
        					parser.require(XmlPullParser.START_TAG, entryTagName);   
        					parser.next();
        			        String temp = parser.readText();
        			        if (temp.length() > 0 && !temp.equals("null")) {
        			        	validatecode = temp;
        			        }
                    		parser.require(XmlPullParser.END_TAG, entryTagName);
        				}
        			}
        			parser.require(XmlPullParser.END_TAG, tagName);
        		}
        	}	
        	parser.require(XmlPullParser.END_DOCUMENT, null);
    	} catch(Exception e) {
    		e.printStackTrace();
    	} finally {
    		try {
    			if (reader != null) {
    				reader.close();
    			}
    			if (stream != null) {
    				stream.close();
    			}
    		} catch (IOException e) {    			
    		}
    	}
    	
		return rec;
	}

	
	
	private void submitValidate(String account, String number, String password, String validatecode, boolean showDialog) {
		// Set before execute so that postExecute sends the reply to parserXml.
		request_type = 2;
		String ValidateHttpUrl = Common.iServerUrl + Common.iValidatePhoneNumberPath();
		// Common.smsvalidate is inserted without escaping, unlike the other fields.
		String ValidateXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request><account>"+escapeXml(account)+"</account><msisdn>"+escapeXml(number)+"</msisdn><password>"+escapeXml(password)+"</password><smsvalidate>"+Common.smsvalidate+"</smsvalidate><validate>0</validate><validatecode>"+escapeXml(validatecode)+"</validatecode></request>";
		
		RequestTask mValidateTask = new RequestTask(this, ValidateHttpUrl, ValidateXml, "POST", this);
    	mValidateTask.execute(ValidateHttpUrl);
    	
    	++submitValidateCount;
	}
	
	// Escapes user input before it is placed into the request XML
	private static String escapeXml(String value) {
		// A null input gives null back, and string concatenation writes that into the XML as the
		// text "null".
		if (value == null) {
			return null;
		}
		// The & replacement must come first. Otherwise the & in entities added later would be
		// escaped again: "<" would become "&amp;lt;" instead of "&lt;".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
	
	/*
	 *  <?xml version="1.0" encoding="UTF-8" ?>
	 <Root>
	 <ret>
	 <code>0</code>(错误代码)
	 <number>...</number>
	 </ret>
	 </Root>
    */
	private int parserXml(String result){
		// Defaults to -1, so a reply with no code element counts as a failure.
		int rec = -1;
		
		if (result == null || result.length() <= 0) {
			// An empty reply gives -2, which postExecute treats like any other non-zero failure.
			rec = -2;
			return rec;
		}
		
    	ByteArrayInputStream stream = null;
    	InputStreamReader reader = null;
    	
    	try {
    		stream = new ByteArrayInputStream(result.getBytes("UTF-8"));
    		reader = new InputStreamReader(stream, "UTF-8");
    		XmlReader parser = new XmlReader(reader);
    		
    		parser.next();
    		parser.require(XmlPullParser.START_TAG, "Root");  
    		
        	while(parser.next() != XmlPullParser.END_DOCUMENT) {
        		String tagName = parser.getName();        		
        		if("ret".equals(tagName)) {
        			parser.require(XmlPullParser.START_TAG, tagName);
        			while(parser.next() == XmlPullParser.START_TAG)	{
        				String entryTagName = parser.getName();       				
        				if ("code".equalsIgnoreCase(entryTagName)) {
        					parser.require(XmlPullParser.START_TAG, entryTagName);    
        					parser.next();
        			        String str = parser.readText();
        			        if (str.length() > 0 && !str.equals("null")) {
        			        	// The comparison is done on text, so "00" gives -1 even though it
        			        	// is numerically zero.
        			        	if (str.equals("0")) {
        			        		rec = 0;
        			        	} else {
        			        		rec = -1;
        			        	}
        			        }
                    		parser.require(XmlPullParser.END_TAG, entryTagName);
        				} else if ("number".equalsIgnoreCase(entryTagName)) {
        					// the number is read past but not used
        					parser.require(XmlPullParser.START_TAG, entryTagName);   
        					parser.next();
        			        parser.readText();
                    		parser.require(XmlPullParser.END_TAG, entryTagName);
        				}
        			}
        			parser.require(XmlPullParser.END_TAG, tagName);
        		}
        	}	
        	// Any exception is caught below, and rec keeps its value from before the failure.
        	parser.require(XmlPullParser.END_DOCUMENT, null);
    	} catch(Exception e) {
    		e.printStackTrace();
    	} finally {
    		try {
    			if (reader != null) {
    				reader.close();
    			}
    			if (stream != null) {
    				stream.close();
    			}
    		} catch (IOException e) {    			
    		}
    	}
    	
		return rec;
	}
}
