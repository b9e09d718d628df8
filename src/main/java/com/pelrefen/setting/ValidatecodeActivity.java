/*
 * Collects the SMS verification code for a phone number and submits it as an XML POST request,
 * together with the account, number and password passed in by the starting Intent. validate
 * rejects an empty code, submitValidate builds and sends the request, and postExecute receives the
 * reply and decides the outcome through parserXml. A failed reply is resubmitted automatically
 * until three requests have been made for one tap; the submitCount field and a single progress
 * dialog are shared across those attempts. On success the credentials are copied into Common's
 * shared settings and saved before the screen closes.
 */
package com.pelrefen.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrefen.Common;
import com.pelrefen.R;
import com.pelrefen.http.RequestTask;
import com.pelrefen.http.RequestTaskInterface;
import com.pelrefen.tools.XmlReader;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class ValidatecodeActivity extends Activity implements RequestTaskInterface {
	
	TextView mTitleView;
	TextView mTipView;
	EditText codeEditText;
	Button btn_Ok;
	
	ProgressDialog progressDialog=null;
	
	String codeText="";
	String account="";
	String phonenumber="";
	String password="";
	
	/**
	 * Counts the requests sent for the current tap; validate resets it and submitValidate raises
	 * it after each send.
	 */
	private int submitCount=0; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.validatecode);
		// The starting Intent must carry a Bundle under the key "key"; without it this line throws
		// a NullPointerException.
		Bundle bundle = getIntent().getBundleExtra("key");
		account = bundle.getString("account");
		phonenumber = bundle.getString("number");
		password = bundle.getString("password");
		
		mTitleView = (TextView)findViewById(R.id.app_title_center);
		mTitleView.setText(R.string.app_phone_number_validate);
		mTipView = (TextView)findViewById(R.id.validatecode_tip1);
		// Common.smsvalidate only picks the instruction text shown here; the request always sends
		// smsvalidate 1.
		if(Common.smsvalidate==0){
			mTipView.setText(R.string.app_native_sms_code);
		}
		else{
			mTipView.setText(R.string.app_sms_code);
		}
		codeEditText = (EditText)findViewById(R.id.validatecode_edit1);
		
		btn_Ok = (Button)findViewById(R.id.validatecode_btn_Ok);
		btn_Ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				validate();
			}
		});	
	}
	
	private void validate(){
		codeText=codeEditText.getText().toString();
		if(codeText.length()==0){
			String tip=getString(R.string.app_code);
			Toast.makeText(getApplicationContext(), tip,
	    			Toast.LENGTH_SHORT).show();
		}else{
			// Trace of one tap: the first send makes the count 1, a failure resends at 2, another
			// at 3, and a third failure stops because 3 is not below 3.
			submitCount=0;
			submitValidate(account, phonenumber, password, codeText, true);
		}
	}
	
	private void submitValidate(String account, String phonenumber, String password, String codeText, boolean dialog_open){
		String title = getString(R.string.app_progress_title);
	    String tip = getString(R.string.app_progress_tip);
	    
	    // Only the first submission opens the dialog; retries pass false and keep the same dialog
	    // showing until postExecute dismisses it.
	    if(dialog_open){
		    progressDialog = ProgressDialog.show(ValidatecodeActivity.this,
					title, tip,true, false);
		    progressDialog.setCancelable(true);
	    }
	    
	    String url = Common.iServerUrl + Common.iValidatePhoneNumberPath();
		String content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
				"<request>" +
				"<account>"+escapeXml(account)+"</account>" +
				"<msisdn>"+escapeXml(phonenumber)+"</msisdn>"+
				"<password>"+escapeXml(password)+"</password>"+
				"<smsvalidate>1</smsvalidate>"+
				"<validate>1</validate>"+
				"<validatecode>"+escapeXml(codeText)+"</validatecode>"+
				"</request>";
		RequestTask task = new RequestTask(this, url,content,"POST",this);
		task.execute(url);
		submitCount++;
	}
	
	// Escapes XML markup characters so values cannot alter the request document
	private static String escapeXml(String value){
		if(value == null){
			return null;
		}
		// The ampersand is replaced first so the entities added afterwards are not escaped again;
		// for example a<b&c becomes a&lt;b&amp;c.
		return value.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&apos;");
	}
	
	@Override
	public void postExecute(String Result) {
		int result = parserXml(Result);
	    // Any nonzero result, including -2 for an empty reply, counts as a failure and goes to the
	    // retry branch.
	    if(result==0){
	    	if(progressDialog!=null){
	    		progressDialog.dismiss();
	    	}
	    	// The Common fields are set before updateSettingFile so that the saved settings hold
	    	// the values that just passed validation.
	    	Common.iAccount=account;
	    	Common.iMyPhoneNumber=phonenumber;
	    	Common.iPassword=password;
	    	Common.updateSettingFile(this, MODE_PRIVATE);
	    	
	    	String tip=getString(R.string.app_sms_code_success);
			Toast.makeText(getApplicationContext(), tip,
	    			Toast.LENGTH_SHORT).show();
			this.finish();
	    }else{
	    	if(submitCount<3){
	    		submitValidate(account, phonenumber, password, codeText, false);
	    	}else{
	    		if(progressDialog!=null){
		    		progressDialog.dismiss();
		    	}
	    		String tip=getString(R.string.app_sms_code_fail);
				Toast.makeText(getApplicationContext(), tip,
		    			Toast.LENGTH_SHORT).show();
	    	}
	    }
	}
	
	/**
	 * Returns 0 only when ret holds a code of exactly "0", -1 for any other code or when no code
	 * is read, and -2 for a null or empty reply; an exception ends parsing and returns the value
	 * reached so far.
	 */
	private int parserXml(String Result){
		int xmlRet=-1;
		if(Result!=null && Result.length()>0){
			ByteArrayInputStream inStream = null;
	    	InputStreamReader inStreamreader = null;
	    	try {		
	    		inStream = new ByteArrayInputStream(Result.getBytes("UTF-8")); 
	    		inStreamreader = new InputStreamReader(inStream, "UTF-8");
	    		XmlReader parser = new XmlReader(inStreamreader);
	    		parser.next();
	    		parser.require(XmlPullParser.START_TAG, "Root");
	    		while( parser.next() != XmlPullParser.END_DOCUMENT )
	            {
	                String name = parser.getName();
	                if("ret".equals(name))
	                {
	                    parser.require(XmlPullParser.START_TAG, name);
	                    
	                    // Children of ret are read while each next event is a start tag, and the
	                    // loop ends at the closing ret tag.
	                    while( parser.next() == XmlPullParser.START_TAG)
	                    {
	                        String childName = parser.getName();
	                        if ("code".equalsIgnoreCase(childName)) {
	                            parser.require(XmlPullParser.START_TAG, childName);
	                            parser.next();
	                            String str=parser.readText();
	                            if(str.length()>0 && !str.equals("null")){
	                            	if(str.equals("0")){
	                            		xmlRet=0;
	                            	}else{
	                            		xmlRet=-1;
	                            	}
	                            }
	                            parser.require(XmlPullParser.END_TAG, childName);
	                        }
	                        else if ("number".equalsIgnoreCase(childName)) {
	                        	parser.require(XmlPullParser.START_TAG, childName);
	                            parser.next();
	                            // The number's text is read and discarded so that the parser moves
	                            // past it to the end tag.
	                            parser.readText();
	                            parser.require(XmlPullParser.END_TAG, childName);
	                        }                    
	                    }
	                    parser.require(XmlPullParser.END_TAG, name);                    
	                }
	            }
	    		parser.require(XmlPullParser.END_DOCUMENT, null);
	    		inStreamreader.close();
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}finally{
				try {
					if(null != inStreamreader){
						inStreamreader.close();
					}
					if(null != inStream){
						inStream.close();
					}
				} catch (IOException e) {					
				}
			}
		}else{
			xmlRet=-2;
		}
		return xmlRet;
			
	}
}
