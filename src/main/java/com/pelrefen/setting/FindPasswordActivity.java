/*
 * Lets a user recover a password after proving they own a phone number: they send an SMS
 * containing a random code to that same number. An SMSObserver registered on the SMS provider
 * posts incoming messages to FPSMSHandler. The handler deletes the message, fills the read-only
 * code field and sets sendCodeSuccessed. The OK button then posts an XML request carrying the
 * number, and postExecute parses the reply and shows the returned password. A failed direct send
 * switches later attempts to the system SMS app.
 */
package com.pelrefen.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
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
import java.util.ArrayList;

public class FindPasswordActivity extends Activity implements RequestTaskInterface {
    
	private Button title_btn_back;
	private Button title_btn_ok;
	TextView mTitleView;
	Button btn_GetCode;
	EditText numberText;
	EditText codeText;
    ProgressDialog progressDialog = null;
    String passwordText = "";
    /**
     * Counts failed direct sends reported by smsRet; once it is nonzero, sendTip hands the message
     * to the system SMS app instead of SmsManager.
     */
    private int mSendSMSErrorCount = 0;
    
    /**
     * Request code passed to startActivityForResult when the system SMS app is opened.
     */
    private  final int REQUEST_SMS = 1;
	
	private ContentObserver mObserver;
	/**
	 * Full SMS body: a localized prefix followed by code, rebuilt on every Get Code tap.
	 */
	private String m_Code = "";
	/**
	 * The bare random code that FPSMSHandler copies into codeText once the SMS arrives.
	 */
	private String code = "";
	/**
	 * Lets onDestroy unregister smsRet only after sendSMS has registered it.
	 */
	private boolean isRegisterSMS = false;
	/**
	 * Number the code SMS was last sent to; submitFindPassword rejects the request if the number
	 * field no longer matches it.
	 */
	private String myPhoneNumber = "";
	/**
	 * Set by FPSMSHandler when the SMS arrives and cleared after a successful recovery, so each
	 * recovery needs a fresh code.
	 */
	private boolean sendCodeSuccessed = false;    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.findpassword);
        
        mTitleView = (TextView)findViewById(R.id.app_title_center);
        mTitleView.setText(R.string.findpassword_1);

        //增加自动获取验证码功能
        myPhoneNumber = Common.iMyPhoneNumber;
        // A non-empty phonenumber in the caller's key bundle overrides the number held in Common.
        Bundle bundle = getIntent().getBundleExtra("key");
        if (bundle != null && bundle.getString("phonenumber") != null && bundle.getString("phonenumber").length() > 0) {
        	myPhoneNumber = bundle.getString("phonenumber");
        }
    	ContentResolver cr = getContentResolver();
    	Handler mHandler = new FPSMSHandler(this);    	
    	mObserver = new SMSObserver(cr, mHandler, myPhoneNumber, m_Code);    	
    	// Passing true also watches descendant URIs of the SMS provider; the observer stays
    	// registered until onDestroy removes it.
    	cr.registerContentObserver(SMS.CONTENT_URI, true, mObserver);    	
    	
    	
        numberText = (EditText)findViewById(R.id.findpassword_edit1);
        numberText.setText(myPhoneNumber);
        codeText     = (EditText)findViewById(R.id.findpassword_edit2);
        // The code field cannot take focus, so the user cannot type a code; only FPSMSHandler
        // fills it.
        codeText.setFocusable(false);        
        btn_GetCode  = (Button)findViewById(R.id.findpasswod_code);
        btn_GetCode.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
            	// Each tap clears the shown code and draws a new random one before anything is
            	// sent.
            	codeText.setText("");
            	code = Common.randomCode();
    			m_Code = getApplicationContext().getString(R.string.findpassword_8) + code;
            	sendTip();
            }
        }); 
        
        title_btn_back = (Button) findViewById(R.id.title_btn1);
        title_btn_back.setVisibility(1);
        title_btn_back.setText(R.string.app_back_tip);        
        title_btn_back.setOnClickListener(new Button.OnClickListener(){
        	public void onClick(View v) {
        		FindPasswordActivity.this.finish();
        	}
        });
        
        title_btn_ok = (Button) findViewById(R.id.title_btn4);
        title_btn_ok.setVisibility(1);
        title_btn_ok.setText(R.string.app_ok_tip);        
        title_btn_ok.setOnClickListener(new Button.OnClickListener(){
        	public void onClick(View v) {
        		findpassword();
        	}
        });
        
    }
    
    private void sendTip() {
		String title = getString(R.string.app_tip);
		String ok = getString(R.string.app_ok);
		String cancel = getString(R.string.app_cancel);
		String s = getString(R.string.app_tip_sms);

		// The number is read from the field at send time, so editing the field afterwards makes
		// the check in submitFindPassword fail.
		myPhoneNumber = numberText.getText().toString();
		// The first attempt asks for confirmation and then sends directly. After any failure
		// reported by smsRet, the system SMS app opens with the body prefilled and no dialog is
		// shown.
		if(mSendSMSErrorCount == 0) {
			new AlertDialog.Builder(FindPasswordActivity.this)
			.setTitle(title)
			.setMessage(s)
			.setPositiveButton(ok, new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int whichButton) {
					sendSMS(myPhoneNumber, m_Code);
	            }
			})
			.setNegativeButton(cancel, new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int whichButton) {
	            }
			})
			.show();		
		}else {
			sendSMSFromSystem(myPhoneNumber, m_Code);
		}
	}
    
    private void findpassword() {
    	submitFindPassword();
    }
    
    private void submitFindPassword() {
    	String number = numberText.getText().toString();
    	// An empty number stops here with a toast and no request is sent.
    	if(number == null || number.length() == 0) {
	    	String msg = getString(R.string.findpassword_12);
	        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
	        return;
    	}
    	
    	// Only the number whose code came back may be sent.
    	if(!sendCodeSuccessed || !number.equals(myPhoneNumber)) {
	    	String msg = getString(R.string.findpassword_11);
	        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
	        return;
        }

    	String loding = getString(R.string.app_progress_title);
    	String tip = getString(R.string.app_progress_tip);
       	// Stores the verified number globally before the request. postExecute clears it again on
       	// failure, or when OK is pressed in the password dialog.
       	Common.iMyPhoneNumber = myPhoneNumber;
        // Shown non-cancelable, then made cancelable so Back can close it; postExecute dismisses
        // it when the reply arrives.
        progressDialog = ProgressDialog.show(FindPasswordActivity.this, loding, tip, true, false);
        progressDialog.setCancelable(true);

        String url = Common.iServerUrl + Common.iFindpwdPath();
        String content =  "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    	content += "<request>";
    	// Account and msisdn carry the same number, escaped so characters such as & or < cannot
    	// break the XML body.
    	content += "<account>"   + escapeXml(myPhoneNumber)  + "</account>";	
    	content += "<msisdn>" + escapeXml(myPhoneNumber) + "</msisdn>";
    	content += "</request>";
    	RequestTask task = new RequestTask(this, url, content, "POST", this);
    	task.execute(url);        
    }

    // Escapes XML special characters in values put into the request body
    private static String escapeXml(String value) {
    	// Ampersands are replaced first. Otherwise the & in entities added by later replacements
    	// would be escaped again, turning < into &amp;lt; instead of &lt;.
    	return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    			.replace("\"", "&quot;").replace("'", "&apos;");
    }
    
	@Override
	public void postExecute(String Result) {
		if(progressDialog != null){
            progressDialog.dismiss();
        }
        
        // parserXml returns 0 only when the reply's code element under ret reads exactly 0.
        int ret = parserXml(Result);
        if(ret == 0) {
            String title = getString(R.string.app_tip);
            String ok = getString(R.string.app_ok);
            String msg = "" + getString(R.string.findpassword_9) + passwordText;
    		// Clearing the flag forces a new SMS verification before another request can be sent.
    		sendCodeSuccessed = false;
            new AlertDialog.Builder(FindPasswordActivity.this)
            .setTitle(title)
            .setMessage(msg)
            .setPositiveButton(ok, new DialogInterface.OnClickListener() { 
                public void onClick(DialogInterface dialog, int whichButton) {
                	Common.iAccount = "";
                	Common.iMyPhoneNumber = "";
                }
            })
            .show();	
        } else {
        	// On failure the global account and number are cleared at once, and only a short toast
        	// is shown.
        	Common.iAccount = "";
        	Common.iMyPhoneNumber = "";
        	String msg = getString(R.string.findpassword_10);
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();            
        }		
	}
	
	/**
	 * Returns -2 for a null or empty reply, 0 when ret/code reads 0, and otherwise -1; it also
	 * fills passwordText from ret/password. For example,
	 * <Root><ret><code>0</code><password>ab</password></ret></Root> returns 0 with passwordText
	 * set to ab. On an exception it returns whatever ret held at that point, so a code of 0 read
	 * before the failure still counts.
	 */
	private int parserXml(String xmlString) {
        int ret = -1;
        
        if((xmlString == null) || (xmlString.length() <= 0)) {
        	return -2;
        }
        
        ByteArrayInputStream inStream = null;
        InputStreamReader reader = null; 
        try {
            // 得到待解析的字节输入流        	
            inStream = new ByteArrayInputStream(xmlString.getBytes("UTF-8"));
            reader = new InputStreamReader(inStream, "UTF-8");
                        
            XmlReader parser = new XmlReader(reader);
            parser.next();                  //the root element is found
            // The document must start with a Root element; otherwise require throws and the catch
            // returns -1.
            parser.require(XmlReader.START_TAG, "Root");
            while (parser.next() != XmlReader.END_DOCUMENT) {
                String tagname = parser.getName();
                if ("ret".equals(tagname)) {
                	parser.require(XmlReader.START_TAG, tagname);
                	// Reads children of ret while the next event is a start tag; code and password
                	// are matched case-insensitively.
                	while (parser.next() == XmlReader.START_TAG) {                
                	
	                    String name = parser.getName();
	    	            if ("code".equalsIgnoreCase(name)) {
	    	            	parser.require(XmlReader.START_TAG, name);
	    	            	parser.next();
	    	            	String text = parser.readText();
	    	                // Empty text or the literal string null leaves ret at its previous
	    	                // value.
	    	                if(text.length() > 0 && !text.equals("null")) {
	    	                	ret = text.equals("0") ? 0 : -1;
	    	                }
	    	                parser.require(XmlReader.END_TAG, name);
	    	                continue;
                        
                        }	    	
	    	              
	    	            if ("password".equalsIgnoreCase(name)) {                         
	    	            	parser.require(XmlReader.START_TAG, name);
	    	            	parser.next();
	    	            	String text = parser.readText();
	    	               if(text.length() > 0 && !text.equals("null")) {
	    	            	   passwordText =  text;
	    	               }
	    	               parser.require(XmlReader.END_TAG, name);
	    	               continue;
	    	               
	    	            }
                	}
                	parser.require(XmlReader.END_TAG, tagname);	                	
             }                 	                
        }
        parser.require(XmlReader.END_DOCUMENT, null);
        reader.close();
        
        } catch(Exception e) {
        	e.printStackTrace();
        	return ret;
        } finally {
        	try {
        		if(reader != null) {
        			reader.close();
        		}
        		if(inStream != null) {
        			inStream.close();
        		}
        	} catch (IOException e) {
        		
        	}
        }
        return ret;
	}
	
	private void sendSMS(String phoneNumber, String message) {
        // An empty number or body sends nothing and registers no receiver.
        if(phoneNumber == null || phoneNumber.length() == 0) {
            return;
        }
        if(message == null || message.length() == 0) {
            return;
        }
        
        SmsManager smsManager = SmsManager.getDefault();
        String SENT_SMS_ACTION = "SENT_SMS_ACTION";
        String DELIVERED_SMS_ACTION = "DELIVERED_SMS_ACTION";
        
        Intent sentIntent = new Intent(SENT_SMS_ACTION);
        PendingIntent sentPI = PendingIntent.getBroadcast(FindPasswordActivity.this, 0, sentIntent, 0);
        Intent deliverIntent = new Intent(DELIVERED_SMS_ACTION);
        PendingIntent deliverPI = PendingIntent.getBroadcast(FindPasswordActivity.this, 0, deliverIntent, 0);
        // Only the SENT action is registered with smsRet; isRegisterSMS tells onDestroy that it
        // must be unregistered.
        registerReceiver(smsRet, new IntentFilter(SENT_SMS_ACTION));
        isRegisterSMS = true;

        // Bodies over 70 characters, the single-part limit for UCS-2 SMS, are split with
        // divideMessage. Each part is sent with the same PendingIntents.
        if(message.length() > 70) {
            ArrayList<String> msgs = smsManager.divideMessage(message);
            for(String msg : msgs) {
            	smsManager.sendTextMessage(phoneNumber, null, msg, sentPI, deliverPI);
            }
            
        } else {
        	smsManager.sendTextMessage(phoneNumber, null, message, sentPI, deliverPI);
        }
	}
	
	private void sendSMSFromSystem(String phoneNumber, String message) {
		// Opens the default SMS app with the number and body prefilled; the user sends it from
		// there.
		Uri uri = Uri.parse("smsto:" + phoneNumber);
		Intent it = new Intent(Intent.ACTION_SENDTO, uri);
		it.putExtra("sms_body", message);
		startActivityForResult(it, REQUEST_SMS);
	}
	
	/**
	 * The SMS app's result is ignored; verification depends only on FPSMSHandler seeing the
	 * message.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}	
	

	private BroadcastReceiver smsRet = new BroadcastReceiver() {
		public void onReceive(Context _context, Intent _intent) {
			// The result code is the outcome attached to the sentPI broadcast. RESULT_OK shows a
			// success toast; anything else counts as a failure.
			switch(getResultCode()) {
			case Activity.RESULT_OK:
				String msg = getApplicationContext().getString(R.string.app_commend_10);
				Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();								
				break;
			default:
				// A failure relabels the Get Code button, and the next tap in sendTip uses the
				// system SMS app.
				mSendSMSErrorCount++;
				btn_GetCode.setText(R.string.findpassword_6);
	        	msg = getApplicationContext().getString(R.string.findpassword_7);
	            Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
				break;         
			}
		}
	}; 
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Unregistering a receiver that was never registered throws IllegalArgumentException,
		// hence the flag.
		if(smsRet != null && isRegisterSMS) {
			unregisterReceiver(smsRet);
			isRegisterSMS = false;
		}
		ContentResolver cr = getContentResolver();
		cr.unregisterContentObserver(mObserver);		
	}
	
	class FPSMSHandler extends Handler {
		public static final String TAG="FPSMSHandler";
		
		private Context mContext = null;
		
		public FPSMSHandler(Context context) {
			super();
			mContext = context;
		}
		
		@Override
		public void handleMessage(Message msg) {
			// msg.obj must be a MessageItem; its id locates the row in the SMS provider.
			MessageItem item = (MessageItem)msg.obj;
			Uri mUri = ContentUris.withAppendedId(SMS.CONTENT_URI, item.getId());
			
			try {
				ContentResolver cr = mContext.getContentResolver();
				// The received code SMS is deleted before the code is shown. If the delete throws,
				// codeText stays unchanged and sendCodeSuccessed stays false.
				cr.delete(mUri, null, null);
				codeText.setText(code);
				sendCodeSuccessed = true;
	    	} catch(Exception e) {
	    		e.printStackTrace();
	    	} 
	    	
		}		
	}

}
