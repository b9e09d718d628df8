/*
 * Registers a phone number with a password and then confirms it with the server, using two XML
 * POST requests. The bind request runs first. Its reply may fill in the account, password and
 * validation code. After that, the flow either sends a validation request at once or hands the
 * collected values to ValidatecodeActivity. An SMS observer is registered for the activity's
 * lifetime, and an incoming message matching a generated string starts validation too. All replies
 * come back through postExecute, which uses request_type to tell the two requests apart. Per-chain
 * counters cap how many times each request is resubmitted.
 */
package com.pelrefen.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrefen.Common;
import com.pelrefen.R;
import com.pelrefen.http.RequestTask;
import com.pelrefen.http.RequestTaskInterface;
import com.pelrefen.sms.MessageItem;
import com.pelrefen.sms.SMS;
import com.pelrefen.sms.SMSObserver;
import com.pelrefen.tools.XmlReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Passes itself as the callback to every RequestTask it creates, so each reply, bind or validate,
 * arrives in postExecute.
 */
public class MyRegisterActivity  extends Activity implements RequestTaskInterface {

	TextView   mTitleView;
	TextView   mTipView;
	EditText   numberText;
	EditText   passwordText;

	private Button title_btn_back;
	private Button title_btn_ok;

	
	ProgressDialog progressDialog = null;
	
	private ContentObserver mObserver;
	
	/**
	 * The exact SMS body the handler compares against: a resource prefix followed by the random
	 * code from onCreate.
	 */
	private String m_Code = "";
	private String code  = "";
	
	/**
	 * Counts bind submissions in the current chain; it is incremented after each execute, so a
	 * value of 3 means three requests were sent.
	 */
	private int submitCount = 0;
	private int submitValidateCount = 0;
	
	private String mAccount = "";
	private String mNumber = "";
	private String mPassword = "";
	private String validatecode = "";
	
	/**
	 * 1 marks a bind request and 2 a validation request. It is set just before each execute, so
	 * only the most recent request type is remembered.
	 */
	private int request_type = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.myrigister);

		code = Common.randomCode();
		m_Code = getString(R.string.findpassword_8) + code;
		
		ContentResolver cr = getContentResolver();
		Handler dataHandler = new SMSHandler(this);
		// The observer is given the handler, the stored phone number and the expected message
		// text. Messages it passes on reach SMSHandler.handleMessage.
		mObserver = new SMSObserver(cr, dataHandler, Common.iMyPhoneNumber, m_Code);
		cr.registerContentObserver(SMS.CONTENT_URI,true, mObserver);
		
		mTitleView = (TextView) findViewById(R.id.app_title_center);
		mTitleView.setText(R.string.register_info_19);
		
		mTipView = (TextView) findViewById(R.id.myrigister_tip5);
		numberText = (EditText) findViewById(R.id.myrigister_edit1);
		passwordText = (EditText) findViewById(R.id.myrigister_edit2);
		
		title_btn_back = ((Button) findViewById(R.id.title_btn1));
		title_btn_back.setVisibility(1);
		title_btn_back.setText(R.string.app_back_tip);
		title_btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		title_btn_ok=((Button) findViewById(R.id.title_btn4));
		title_btn_ok.setVisibility(1);
		title_btn_ok.setText(R.string.app_ok_tip);
		title_btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bangding();
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		ContentResolver cr = getContentResolver();
        // Unregistering stops the observer from reaching SMSHandler after the activity is gone.
        cr.unregisterContentObserver(mObserver);
	}
	
	/**
	 * Checks the number field first and then the password field, showing a toast and sending
	 * nothing if either is empty. Both counters are reset so each press starts a fresh retry
	 * chain.
	 */
	private void bangding(){
		mNumber = numberText.getText().toString();
		if(mNumber.length()==0){
			String tip = getString(R.string.bangding_7);
			Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
		}else{
			mPassword = passwordText.getText().toString();
			if(mPassword.length()==0){
				String tip = getString(R.string.bangding_8);
				Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
			}else{
				submitCount = 0;
				submitValidateCount = 0;
				submitBangding(mNumber, mPassword, true);
			}
		}
	}
	
	/**
	 * Only the first submission of a chain shows the progress dialog; retries pass false and reuse
	 * the dialog already showing.
	 */
	private void submitBangding(String number, String password, boolean showDialog){
		String title = getString(R.string.app_progress_title);
		String tip = getString(R.string.app_progress_tip);
		if(showDialog){
			progressDialog = ProgressDialog.show(MyRegisterActivity.this, title, tip, true, false);
			progressDialog.setCancelable(true);
		}
		
		request_type = 1;
		String url = Common.iServerUrl + Common.iBangdinghaomaPath();
		String content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request>"+
		"<msisdn>"+escapeXml(number)+"</msisdn><password>"+escapeXml(password)+"</password>"+
		"<smsvalidate>"+ Common.smsvalidate +"</smsvalidate></request>";
		RequestTask task = new RequestTask(this, url, content, "POST", this);
		task.execute(url);
		// Worked example: the first call leaves submitCount at 1. Retries run while it is below 3,
		// so a chain sends at most three bind requests.
		submitCount++;
	}
	
	@Override
	public void postExecute(String Result) {
		// Branches on the type of the request sent last.
		if(request_type == 1){
			int result = parserXmlBangding(Result);
			if(result == 1){
				// When smsvalidate is 0, validation is sent straight away with an empty code.
				// Otherwise the account, number, password and validatecode are bundled under "key"
				// for ValidatecodeActivity.
				if(Common.smsvalidate == 0){
					submitValidate(mAccount, mNumber, mPassword, "", true);
				}else{
					if(progressDialog != null) progressDialog.dismiss();

					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("account", mAccount);
					bundle.putString("number", mNumber);
					bundle.putString("password", mPassword);
					bundle.putString("validatecode", validatecode);
					
					intent.putExtra("key", bundle);
					intent.setClass(MyRegisterActivity.this, ValidatecodeActivity.class);
					startActivity(intent);
					finish();
				}
			}else if(result == 0 || result == -1){
				if(progressDialog != null) progressDialog.dismiss();
				String tip = getString(R.string.register_info_14);
				Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
			}else{
				if(submitCount < 3){
					submitBangding(mNumber, mPassword, false);
				}else{
					if(progressDialog != null) progressDialog.dismiss();
					String tip = getString(R.string.register_info_15);
					Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
				}
			}
		}else{
			// parserXml returns 0 only when the reply's code text is exactly "0".
			int result = parserXml(Result);
			if(result == 0){
				if(progressDialog != null) progressDialog.dismiss();
				Common.iAccount = mAccount;
				Common.iMyPhoneNumber = mNumber;
				Common.iPassword = mPassword;
				// The confirmed credentials are copied into Common and then written to the
				// settings file before the activity closes.
				Common.updateSettingFile(MyRegisterActivity.this, MODE_PRIVATE);
				String tip = getString(R.string.register_info_20);
				Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
				finish();
			}else{
				// submitValidateCount is reset when a chain starts, so each chain has at most
				// three validation submissions.
				if(submitValidateCount < 3){
					submitValidate(mAccount, mNumber, mPassword, "", false);
				}else{
					if(progressDialog != null) progressDialog.dismiss();
					String tip = getString(R.string.register_info_15);
					Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	
	/**
	 * Expects a Root element and reads the code, number, password and validatecode children of
	 * each ret element. As side effects it overwrites mAccount, mPassword and validatecode. Any
	 * exception, such as non-numeric code text in parseInt, is caught and printed, and the result
	 * value held at that moment is returned. For example, malformed code text leaves -100.
	 */
	private int parserXmlBangding(String xml){
		int result = -100;
		
		if(xml == null || xml.length() <= 0){
			return -101;
		}
		
		InputStreamReader isr = null;
		ByteArrayInputStream bais = null;
		try
		{
			String encoder = "UTF-8";
			bais = new ByteArrayInputStream(xml.getBytes(encoder));
			isr = new InputStreamReader(bais, encoder);
			XmlReader reader = new XmlReader(isr);
			reader.next();
			
			reader.require(XmlReader.START_TAG, "Root");
			
			while( reader.next() != XmlReader.END_DOCUMENT){
				
				String tagname = reader.getName();
				if( "ret".equals(tagname) ){
					reader.require(XmlReader.START_TAG, tagname);
					
					while( reader.next() == XmlReader.START_TAG){
						String ename = reader.getName();
						
						if( "code".equalsIgnoreCase(ename) ){
							reader.require(XmlReader.START_TAG, ename);
							reader.next( );
							String text = reader.readText();
							// Empty text and the literal text "null" leave the current value
							// unchanged.
							if( text.length() > 0 && !text.equals("null")){
								result = Integer.parseInt(text);
							}
							reader.require(XmlReader.END_TAG, ename);
						}
						else if( "number".equalsIgnoreCase(ename) ){
							reader.require(XmlReader.START_TAG, ename);
							reader.next( );
							String text = reader.readText();
							if( text.length() > 0 && !text.equals("null")){
								// The number element fills mAccount, not mNumber.
								mAccount = text;
							}
							reader.require(XmlReader.END_TAG, ename);
						}
						else if( "password".equalsIgnoreCase(ename) ){
							reader.require(XmlReader.START_TAG, ename);
							reader.next( );
							String text = reader.readText();
							if( text.length() > 0 && !text.equals("null")){
								// The server's password replaces the one typed in. The replaced
								// value is the one later sent with validation and stored in
								// settings.
								mPassword = text;
							}
							reader.require(XmlReader.END_TAG, ename);
						}
						else if( "validatecode".equalsIgnoreCase(ename) ){
							reader.require(XmlReader.START_TAG, ename);
							reader.next( );
							String text = reader.readText();
							if( text.length() > 0 && !text.equals("null")){
								validatecode = text;
							}
							reader.require(XmlReader.END_TAG, ename);
						}
					}
					reader.require(XmlReader.END_TAG,tagname);
				}
			}
			reader.require(XmlReader.END_DOCUMENT,null);
			isr.close();
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}finally{
			try{
				if( isr != null)
					isr.close();
				if( bais != null)
					bais.close();
			} catch (IOException e) {
			}
		}
		
		return result;
	}
	
	
	/**
	 * Runs on the thread whose Looper it was created on. It reads the outer activity's fields
	 * directly.
	 */
	class SMSHandler extends Handler {
		public static final String TAG="SMSHandler";
		
		private Context mContext;
		
		public SMSHandler(Context context){
			mContext = context;
		}
		
		public void handleMessage(Message msg){
			// msg.obj must be a MessageItem, otherwise the cast throws before the try block
			// starts.
			MessageItem msgItem = (MessageItem) msg.obj;
			Uri deleteUri = ContentUris.withAppendedId(SMS.CONTENT_URI, msgItem.getId());

			try{
				String tmp = msgItem.getBody();
				// Only an exact match with m_Code starts a validation chain. That chain resets its
				// counter and shows the dialog.
				if(tmp!= null && tmp.equals(m_Code)){
					submitValidateCount = 0;
					submitValidate(mAccount, mNumber, mPassword, "", true);
				}
				
				// The handled message is deleted whether or not it matched, unless an earlier step
				// in the try block throws.
				mContext.getContentResolver().delete(deleteUri, null, null);
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Every call shown passes an empty validatecode. The parameter shadows the field of the same
	 * name.
	 */
	private void submitValidate(String account, String number, String password, String validatecode, boolean showDialog){
		request_type = 2;
		String url = Common.iServerUrl + Common.iValidatePhoneNumberPath();
		String content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request>"+
		"<account>"+escapeXml(account)+"</account>"+
		"<msisdn>"+escapeXml(number)+"</msisdn>"+
		"<password>"+escapeXml(password)+"</password>"+
		"<smsvalidate>"+ Common.smsvalidate+"</smsvalidate>"+
		"<validatecode>"+escapeXml(validatecode)+"</validatecode></request>";
		RequestTask task = new RequestTask(this, url, content, "POST", this);
		task.execute(url);
		// Incremented after execute. With the check in postExecute, a chain sends at most three
		// validation requests.
		submitValidateCount++;
	}
	
	// escapes characters that would break the XML request body
	private static String escapeXml(String value){
		if(value == null) return null;
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	/**
	 * Returns -2 for an empty reply and 0 only when the code text is "0". Any other non-empty
	 * code, or a failed parse, gives -1. The number element is read and discarded.
	 */
	private int parserXml(String xml){
		int result = -1;
		
		if(xml == null || xml.length() <= 0){
			return -2;
		}
		
		InputStreamReader isr = null;
		ByteArrayInputStream bais = null;
		try
		{
			String encoder = "UTF-8";
			bais = new ByteArrayInputStream(xml.getBytes(encoder));
			isr = new InputStreamReader(bais, encoder);
			XmlReader reader = new XmlReader(isr);
			reader.next();
			
			reader.require(XmlReader.START_TAG, "Root");
			
			while( reader.next() != XmlReader.END_DOCUMENT){
				
				String tagname = reader.getName();
				if( "ret".equals(tagname) ){
					reader.require(XmlReader.START_TAG, tagname);
					
					while( reader.next() == XmlReader.START_TAG){
						String ename = reader.getName();
						
						if( "code".equalsIgnoreCase(ename) ){
							reader.require(XmlReader.START_TAG, ename);
							reader.next( );
							String text = reader.readText();
							if( text.length() > 0 && !text.equals("null")){
								if(text.equals("0")){
									result = 0;
								}else{
									result = -1;
								}
							}
							reader.require(XmlReader.END_TAG, ename);
						}
						else if( "number".equalsIgnoreCase(ename) ){
							reader.require(XmlReader.START_TAG, ename);
							reader.next( );
							reader.readText();
							reader.require(XmlReader.END_TAG, ename);
						}
					}
					reader.require(XmlReader.END_TAG,tagname);
				}
			}
			reader.require(XmlReader.END_DOCUMENT,null);
			isr.close();
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}finally{
			try{
				if( isr != null)
					isr.close();
				if( bais != null)
					bais.close();
			} catch (IOException e) {
			}
		}
		
		return result;
	}
}
