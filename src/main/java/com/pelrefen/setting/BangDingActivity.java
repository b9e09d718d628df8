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
import com.pelrefen.sms.MessageItem;
import com.pelrefen.sms.SMS;
import com.pelrefen.sms.SMSObserver;
import com.pelrefen.tools.XmlReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Binds a phone number to an account. One postExecute serves both the bind request and the
 * validation request, so request_type records which one is in flight.
 */
public class BangDingActivity extends Activity implements RequestTaskInterface  {

	TextView mTitleView;
	private Button title_btn_back, title_btn_ok;
	private ContentObserver mObserver;
	private String m_Code = "";
	private String code = "";
	ProgressDialog progressDialog = null;
	EditText numberText = null;
	EditText passwordText = null;
	/**
	 * Bind requests sent for the current button press. postExecute retries until this reaches 3,
	 * so at most three bind requests go out per press.
	 */
	private int submitCount = 0;
	/**
	 * Validation requests sent. Retries stop once this reaches 3.
	 */
	private int submitValidateCount = 0;
	private String mAccount = "";
	private String mNumber  = "";
	private String mPassword = "";
	private String validatecode = "";
	/**
	 * This is 1 while a bind request is pending and 2 while a validation request is pending.
	 * postExecute branches on it.
	 */
	private int request_type = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bangding); //设置布局
		
		// The expected SMS body is a fixed string followed by this random code. SMSHandler submits
		// validation only when a message body equals m_Code exactly.
		code = Common.randomCode();
		m_Code = getString(R.string.findpassword_8)+code;
		//注册数据库监听
		ContentResolver resolver = getContentResolver();	
	    Handler handler = new SMSHandler(this);
	    mObserver = new SMSObserver(resolver, handler, Common.iMyPhoneNumber, m_Code);
	    // This is registered here and removed in onDestroy, because the handler belongs to this
	    // activity.
	    resolver.registerContentObserver(SMS.CONTENT_URI, true,mObserver);	

		mTitleView = (TextView) findViewById(R.id.app_title_center);
		mTitleView.setText(R.string.register_info_18);//设置标题内容
		
		numberText = (EditText)findViewById(R.id.bangding_edit1);
		// The saved number is preferred, then the device number. If both are null or empty, the
		// field stays blank.
		if(Common.iMyPhoneNumber != null && Common.iMyPhoneNumber.length() > 0 ){
			numberText.setText(Common.iMyPhoneNumber);
		}else if(Common.iNativePhoneNumber != null && Common.iNativePhoneNumber.length() > 0 ){
			numberText.setText(Common.iNativePhoneNumber);
		}
		
		passwordText = (EditText)findViewById(R.id.bangding_edit2);

		title_btn_back  = (Button) findViewById(R.id.title_btn1);  
		title_btn_back.setVisibility(1);
		title_btn_back.setText(R.string.app_back_tip);
		title_btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});	
		
		title_btn_ok  = (Button) findViewById(R.id.title_btn4);  
		title_btn_ok.setVisibility(1);
		title_btn_ok.setText(R.string.bangding_12);
		title_btn_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				bangding();
			}
		});
	}
	
	@Override
    protected void onDestroy(){
		super.onDestroy();
		ContentResolver resolver = getContentResolver();
		// Without this, the observer would keep delivering messages to a finished activity.
		resolver.unregisterContentObserver(mObserver);	
	}
	/**
	 * An empty number or password is rejected before any request is sent. Resetting submitCount
	 * gives each press its own three tries.
	 */
	private void bangding(){
		mNumber = numberText.getText().toString();
		if(mNumber.length() == 0){
			String string = getString(R.string.bangding_7);
			Toast.makeText(getApplicationContext(), string, Toast.LENGTH_SHORT).show();
			return ;
		}
		mPassword = passwordText.getText().toString();
		if(mPassword.length() == 0){
			String string = getString(R.string.bangding_8);
			Toast.makeText(getApplicationContext(), string, Toast.LENGTH_SHORT).show();
			return ;
		}
		submitCount = 0;
		submitValidateCount = 0;
		submitBangding(mNumber,mPassword,true);
	}
	private void submitBangding(String number,String pwd,boolean bflag){
		final String title = this.getString(R.string.app_progress_title);//提示标题
		final String body = this.getString(R.string.app_progress_tip);//提示信息
		// Only the first attempt opens the dialog. Retries reuse it, and whichever outcome ends
		// the chain dismisses it.
		if(bflag){
			progressDialog = ProgressDialog.show(this, title,body, true, false);
			progressDialog.setCancelable(true);//按返回键可以取消提示
		}
		request_type = 1;
		String url = Common.iServerUrl + Common.iBangdinghaomaPath();
		String requestXml ="<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
							"<request>"+
								"<msisdn>"+xmlText(number)+"</msisdn>"+
								"<password>"+xmlText(pwd)+"</password>"+
								"<smsvalidate>"+Common.smsvalidate+"</smsvalidate>"+
					            "<validate>1</validate>"+
					        "</request>";
		RequestTask request = new RequestTask(this,url,requestXml,"POST",this);
		request.execute(url);
		// This is counted after execute, so the first request leaves it at 1 and retries are sent
		// at 1 and 2.
		submitCount ++;
	}

	public void postExecute(String result) {
		if(request_type == 1){
			// Code 0 means bound and 1 means validation follows. Code -1 shows a message and
			// stops. Anything else, including -100 and -101, is retried.
			int code = parserXmlBangding(result);
			if(code == 0){
				if(progressDialog != null){
					progressDialog.dismiss();//取消提示
				}
				
				Common.iAccount = mAccount;
				Common.iPassword = mPassword;
				Common.iMyPhoneNumber = numberText.getText().toString();
				Common.updateSettingFile(this, MODE_PRIVATE);//更新本地数据
				
				String string = getString(R.string.register_info_21);
				Toast.makeText(getApplicationContext(), string, Toast.LENGTH_SHORT).show();
				finish();
			}else if(code == 1){
				// SMS validation is needed if the server sent validatecode "1" or smsvalidate is
				// 1. Otherwise validation is requested at once with an empty code.
				if((validatecode != null && validatecode.equals("1")) || Common.smsvalidate == 1){//需要短信验证
					if(progressDialog != null){
						progressDialog.dismiss();//取消提示
					}
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("account",mAccount);
					bundle.putString("number", mNumber);
					bundle.putString("password", mPassword);
					bundle.putString("validatecode", validatecode);
					// The target activity gets all four values inside one bundle stored under
					// "key".
					intent.putExtra("key", bundle);//传递数据
					intent.setClass(BangDingActivity.this,ValidatecodeActivity.class);
					startActivity(intent);
					finish();//返回上一层
				}else{
					submitValidate(mAccount,mNumber,mPassword,"",true);
				}
			}else if(code == -1){
				if(progressDialog != null){
					progressDialog.dismiss();//取消提示
				}
				String string = getString(R.string.bangding_11);
				Toast.makeText(getApplicationContext(), string, Toast.LENGTH_SHORT).show();
			}else{
				if(submitCount < 3){
					submitBangding(mNumber,mPassword,false);
				}else{
					if(progressDialog != null){
						progressDialog.dismiss();//取消提示
					}
					String string = getString(R.string.bangding_10);
					Toast.makeText(getApplicationContext(), string, Toast.LENGTH_SHORT).show();
				}
			}
		}else if(request_type == 2){
			// parserXml returns 0 only for a code of exactly "0". Every other reply, including an
			// empty one, is retried.
			int code = parserXml(result);
			if(code == 0){
				if(progressDialog != null){
					progressDialog.dismiss();//取消提示
				}	
					
				Common.iMyPhoneNumber = mNumber;
				Common.iAccount = mAccount;
				Common.iPassword = mPassword;
				Common.updateSettingFile(this, MODE_PRIVATE);//更新本地数据
				
				String string = getString(R.string.register_info_21);
				Toast.makeText(getApplicationContext(), string, Toast.LENGTH_SHORT).show();
				finish();
			}else{
				if(submitValidateCount < 3){
					submitValidate(mAccount,mNumber,mPassword,"",false);
				}else{
					if(progressDialog != null){
						progressDialog.dismiss();//取消提示
					}
					String string = getString(R.string.app_sms_code_fail);
					Toast.makeText(getApplicationContext(), string, Toast.LENGTH_SHORT).show();	
				}			
			}
		}
	}
	
	/**
	 * Returns the server code, -101 for a null or empty reply, or -100 when no code was read. It
	 * also overwrites mAccount, mPassword and validatecode from the reply, even when the code is
	 * an error.
	 */
	private int parserXmlBangding(String xmlCode){
		int res = -100;
		//解析XML串
		if(xmlCode != null && xmlCode.length() > 0){
			InputStreamReader isrx = null;
			ByteArrayInputStream bais = null;				
			try{
				bais = new ByteArrayInputStream(xmlCode.getBytes("UTF-8"));
				isrx = new InputStreamReader(bais, "UTF-8");
				XmlReader parser = new XmlReader(isrx); 
				parser.next();
				parser.require(XmlReader.START_TAG, "Root");
				while(parser.next() != XmlReader.END_DOCUMENT){
					String name=parser.getName();
					if("ret".equals(name)){
						parser.require(XmlReader.START_TAG, name);
						while(parser.next() == XmlReader.START_TAG){
							String tag = parser.getName();
							if("code".equalsIgnoreCase(tag)){
								parser.require(XmlReader.START_TAG, tag);
								parser.next();
								String text = parser.readText();
								// The literal text "null" counts as absent. A non-numeric code
								// throws, and the catch below leaves res as it was.
								if(text.length() > 0 && ! text.equals("null")){
									res = Integer.parseInt(text);
								}
								parser.require(XmlReader.END_TAG,tag);
							}else if("number".equalsIgnoreCase(tag)){
								parser.require(XmlReader.START_TAG, tag);
								parser.next();
								String text = parser.readText();
								if(text.length() > 0 && ! text.equals("null")){
									// The returned number is kept as the account, not as the phone
									// number.
									mAccount = text;
								}
								parser.require(XmlReader.END_TAG,tag);
							}else if("password".equalsIgnoreCase(tag)){
								parser.require(XmlReader.START_TAG, tag);
								parser.next();
								String text = parser.readText();
								if(text.length() > 0 && ! text.equals("null")){
									mPassword = text;
								}
								parser.require(XmlReader.END_TAG,tag);
							}else if("validatecode".equalsIgnoreCase(tag)){
								parser.require(XmlReader.START_TAG, tag);
								parser.next();
								String text = parser.readText();
								if(text.length() > 0 && ! text.equals("null")){
									validatecode = text;
								}
								parser.require(XmlReader.END_TAG,tag);
							}
						}
						parser.require(XmlReader.END_TAG,name);
					}
				}
				parser.require(XmlReader.END_DOCUMENT,null);
				isrx.close();
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				try {
					if(isrx != null){
						isrx.close();
					}
					if(bais != null){
						bais.close();
					}
				} catch (IOException e) {
				}
			}
		}else{
			res = -101;
		}
		return res;
	}
	private void submitValidate(String account,String number,String pwd,String code,boolean bflag){
		request_type = 2;
		String url = Common.iServerUrl + Common.iValidatePhoneNumberPath();
		String requestXml ="<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
							"<request>"+
								"<account>"+xmlText(account)+"</account>"+
								"<msisdn>"+xmlText(number)+"</msisdn>"+
								"<password>"+xmlText(pwd)+"</password>"+
								"<smsvalidate>"+Common.smsvalidate+"</smsvalidate>"+
					            "<validate>0</validate>"+
					            "<validatecode>"+xmlText(code)+"</validatecode>"+
					        "</request>";
		RequestTask request = new RequestTask(this,url,requestXml,"POST",this);
		request.execute(url);
		submitValidateCount ++;
	}
	/**
	 * String.valueOf turns null into the text "null". htmlEncode escapes markup characters, so
	 * "a<b" is sent as "a&lt;b" and typed input cannot break the request XML.
	 */
	private static String xmlText(String value){
		return TextUtils.htmlEncode(String.valueOf(value));
	}
	/**
	 * Returns 0 when the reply code is "0", -2 for a null or empty reply, and -1 otherwise.
	 */
	private int parserXml(String xmlCode){
		int res = -1;
		//解析XML串
		if(xmlCode != null && xmlCode.length() > 0){
			InputStreamReader isrx = null;
			ByteArrayInputStream bais = null;				
			try{
				bais = new ByteArrayInputStream(xmlCode.getBytes("UTF-8"));
				isrx = new InputStreamReader(bais, "UTF-8");
				XmlReader parser = new XmlReader(isrx); 
				parser.next();
				parser.require(XmlReader.START_TAG, "Root");
				while(parser.next() != XmlReader.END_DOCUMENT){
					String name=parser.getName();
					if("ret".equals(name)){
						parser.require(XmlReader.START_TAG, name);
						while(parser.next() == XmlReader.START_TAG){
							String tag = parser.getName();
							if("code".equalsIgnoreCase(tag)){
								parser.require(XmlReader.START_TAG, tag);
								parser.next();
								String text = parser.readText();
								if(text.length() > 0 && ! text.equals("null")){
									if(text.equals("0")){
										res = 0;
									}else{
										res = -1;
									}
								}
								parser.require(XmlReader.END_TAG,tag);
							}else if("number".equalsIgnoreCase(tag)){
								parser.require(XmlReader.START_TAG, tag);
								parser.next();
								// The number is read only to move the parser past the tag. Its
								// value is not kept.
								parser.readText();
								parser.require(XmlReader.END_TAG,tag);
							}
						}
						parser.require(XmlReader.END_TAG,name);
					}
				}
				parser.require(XmlReader.END_DOCUMENT,null);
				isrx.close();
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				try {
					if(isrx != null){
						isrx.close();
					}
					if(bais != null){
						bais.close();
					}
				} catch (IOException e) {
				}
			}
		}else{
			res = -2;
		}
		return res;
	}
	/**
	 * Being an inner class, it reads m_Code, mAccount, mNumber and mPassword from the activity that created
	 * it.
	 */
	class SMSHandler extends Handler{
	    public static final String TAG="SMSHandler";
	    private Context mContext;   
	    public SMSHandler(Context context){
	    	mContext=context;
	    }
	    public void handleMessage(Message msg){
	        MessageItem mi=(MessageItem)msg.obj;
	        Uri uri=ContentUris.withAppendedId(SMS.CONTENT_URI,mi.getId());
	        try{
	            String tmp = mi.getBody();
	            // A matching body starts validation with an empty code.
	            if(tmp != null && tmp.equals(m_Code)){
	            	submitValidateCount = 0;
	            	submitValidate(mAccount,mNumber,mPassword,"",true);
	            }
	            // The message is deleted whether or not its body matched. A failure is only
	            // logged.
	            mContext.getContentResolver().delete(uri,null,null);
	        }catch(Exception e){
	            e.printStackTrace();           
	        }
	        
	    }
	}
}
