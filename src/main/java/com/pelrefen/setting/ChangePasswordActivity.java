/*
 * Validates an old password and a new one typed twice, sends them to the server as an XML POST,
 * and saves the new password locally only when the server reports success. changepassword checks
 * the three fields. submitChangepassword shows a progress dialog, builds the request and starts a
 * RequestTask. postExecute, the RequestTaskInterface callback, dismisses the dialog and reads the
 * reply with parserXml. The new password travels from submit to callback in the sentPassword
 * field, so each submit overwrites the value the next successful reply will save.
 */
package com.pelrefen.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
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
import com.pelrefen.tools.XmlReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class ChangePasswordActivity extends Activity implements RequestTaskInterface{

	TextView mTitleView;
	ProgressDialog progressDialog = null;
	EditText oldPasswordText,passwordText,passwordText2;
	EditText numberText;
	/**
	 * Holds the new password of the latest submit until its reply is handled; empty until the
	 * first submit.
	 */
	private String sentPassword = "";

	private Button title_btn_ok,title_btn_back;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.changepassword);
        mTitleView = (TextView) findViewById(R.id.app_title_center);
        mTitleView.setText(R.string.changepassword_title);
        numberText = (EditText)findViewById(R.id.changepassword_edit0);
        // The field is prefilled from Common, but the request sends Common.iMyPhoneNumber, not
        // this field's text.
        numberText.setText(Common.iMyPhoneNumber);
		oldPasswordText = (EditText)findViewById(R.id.changepassword_edit1);
		passwordText = (EditText)findViewById(R.id.changepassword_edit2);
		passwordText2 = (EditText)findViewById(R.id.changepassword_edit3);

        title_btn_back = (Button) findViewById(R.id.title_btn1);
        title_btn_back.setVisibility(1);
        title_btn_back.setText(R.string.app_back_tip);
        title_btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChangePasswordActivity.this.finish();
			}
		});
        title_btn_ok = (Button) findViewById(R.id.title_btn4);
        title_btn_ok.setVisibility(1);
        title_btn_ok.setText(R.string.app_ok_tip);
        title_btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changepassword();
			}
		});
	}

	/**
	 * Stops at the first failing rule with a toast: each field must hold 1 to 16 characters, and
	 * the two new entries must match exactly. Empty fields share one message and overlong fields
	 * another, so the toast does not say which field failed. Example: old abc with new entries
	 * secret1 and secret2 passes every length check and fails on the match.
	 */
	private void changepassword() {
		String oldpassword = oldPasswordText.getText().toString();
		if (oldpassword.length() == 0) {
			String msg = this.getString(R.string.changepassword_5);
			Toast.makeText(getApplicationContext(),msg, Toast.LENGTH_SHORT).show();
			return;
		} 
		else if (oldPasswordText.length() > 16) {
			String msg = this.getString(R.string.changepassword_6);
			Toast.makeText(getApplicationContext(),msg, Toast.LENGTH_SHORT).show();
			return;
		} 
		
		String newpassword = passwordText.getText().toString();
		if (newpassword.length() == 0) {
			String msg = this.getString(R.string.changepassword_5);
			Toast.makeText(getApplicationContext(),msg, Toast.LENGTH_SHORT).show();
			return;
		} 
		else if (newpassword.length() > 16) {
			String msg = this.getString(R.string.changepassword_6);
			Toast.makeText(getApplicationContext(),msg, Toast.LENGTH_SHORT).show();
			return;
		} 
		
		String newpassword2 = passwordText2.getText().toString();
		if (newpassword2.length() == 0) {
			String msg = this.getString(R.string.changepassword_5);
			Toast.makeText(getApplicationContext(),msg, Toast.LENGTH_SHORT).show();
			return;
		} 
		else if (newpassword2.length() > 16) {
			String msg = this.getString(R.string.changepassword_6);
			Toast.makeText(getApplicationContext(),msg, Toast.LENGTH_SHORT).show();
			return;
		} 
		if( !newpassword.equals(newpassword2) ){
			String msg = this.getString(R.string.changepassword_7);
			Toast.makeText(getApplicationContext(),msg, Toast.LENGTH_SHORT).show();
			return;
		}

		submitChangepassword(oldpassword,newpassword);
	}
	private void submitChangepassword(String oldpassword,String newpassword) {
		String title = this.getString(R.string.app_progress_title);
		String message = this.getString(R.string.app_progress_tip);
		progressDialog = ProgressDialog.show(this, title, message,
				true, false);
		progressDialog.setCancelable(true);
		String serverPathString = Common.iServerUrl
				+ Common.iChangepasswordPath();
		// passwords are escaped so that markup characters cannot break the request XML
		String xmljsString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request><account>"+Common.iAccount+"</account><msisdn>"+ Common.iMyPhoneNumber+"</msisdn><password>"+TextUtils.htmlEncode(oldpassword)+"</password><newpassword>"+TextUtils.htmlEncode(newpassword)+"</newpassword></request>";
		sentPassword = newpassword;
		RequestTask requestTask = new RequestTask(this,serverPathString,xmljsString,"POST",this);
		requestTask.execute(serverPathString);
	}
	@Override
	public void postExecute(String Result) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		// parserXml gives 0 for success, -1 for a failure code or unreadable reply, and -2 for an
		// empty one; both non-zero cases show the same toast and keep the activity open for
		// another try.
		int ret = parserXml(Result);
		if (ret==0){
			// The saved password is the one that was sent, whatever the field holds by now.
			Common.iPassword = sentPassword;
			Common.updateSettingFile(ChangePasswordActivity.this, MODE_PRIVATE);
			
			String msg = this.getString(R.string.changepassword_8);
			Toast.makeText(getApplicationContext(),msg, Toast.LENGTH_SHORT).show();
			this.finish();
		}
		else{
			String msg = this.getString(R.string.changepassword_9);
			Toast.makeText(getApplicationContext(),msg, Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Expects the first element to be Root and looks inside each ret element for a code child,
	 * matched ignoring case. status starts at -1 and becomes 0 only when the code text is exactly
	 * 0; empty text or the text null leaves it unchanged. Example:
	 * <Root><ret><code>0</code></ret></Root> returns 0, while code 1 or no code returns -1. Any
	 * exception is printed and swallowed, so the value reached before the error is returned.
	 */
	private int parserXml(String _xmljsString){
		int status = -1;
		if(_xmljsString!=null && _xmljsString.length()>0){
			ByteArrayInputStream xmljs_bais = null;
			InputStreamReader xmljs_reader = null;
			try {
				xmljs_bais = new ByteArrayInputStream(_xmljsString.getBytes("UTF-8"));
				xmljs_reader = new InputStreamReader(xmljs_bais,"UTF-8");

            	XmlReader reader = new XmlReader(xmljs_reader);
            	reader.next();
            	reader.require(XmlReader.START_TAG, "Root");
            	while( reader.next() != XmlReader.END_DOCUMENT ){
            		String tag = reader.getName();
            		if( "ret".equals(tag) ){
            			reader.require(XmlReader.START_TAG, tag);
                		while( reader.next() == XmlReader.START_TAG ){
                			String name = reader.getName();
                    		if( "code".equalsIgnoreCase(name) ){
                    			reader.require(XmlReader.START_TAG, name);
                    			reader.next();
                    			String s = reader.readText();
                    			if( s.length()>0 && !s.equals("null") ){
                    				if( s.equals("0") ){
                    					status = 0;
                    				}else{
                    					status = -1;
                    				}
                    			}
                    			reader.require(XmlReader.END_TAG, name);
                    		}
                		}
                		reader.require(XmlReader.END_TAG, tag);
            		}
            	}
            	reader.require(XmlReader.END_DOCUMENT, null);
            	xmljs_reader.close();
            	
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (xmljs_reader != null) {
						xmljs_reader.close();
					}
					if (xmljs_bais != null) {
						xmljs_bais.close();
					}
				} catch (IOException e) {
				}
			}
		}
		else{
			// Separates a missing reply from a failure code, though postExecute treats both the
			// same.
			return -2;
		}
		return status;
	}
	
}
