/*
 * Shows one address-book contact, found by the exact display name held in Common.iCallName, and
 * lists each of its phone numbers as a tappable row, with title buttons to go back or edit and
 * action buttons to send an invite SMS or delete the contact. Tapping a row copies its number into
 * Common.iCallNumber and calls submitCall, which dials it directly, rewrites it with IP-call
 * prefixes before dialing, or hands off to CallWaitActivity. The SMS flow is a chain. GetMsg posts
 * a message request through RequestTask, postExecute builds the SMS text and opens the messaging
 * app, and onActivityResult then calls submitCommend to post a second request. The shared field
 * iRequestType tells postExecute which of the two replies it is handling, and sms_body and smsNum
 * carry data between the steps.
 */
package com.pelrefen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrefen.http.RequestTask;
import com.pelrefen.http.RequestTaskInterface;
import com.pelrefen.tools.DatabaseHelper;
import com.pelrefen.tools.XmlReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class ContactDetail extends Activity implements RequestTaskInterface{
	private TextView mNameView;
	private LinearLayout mLayout;
	private LinearLayout mSMSButton;
	private LinearLayout mDELButton;
	/**
	 * Request code passed to startActivityForResult for the SMS screen; onActivityResult matches
	 * it to start the recommend request.
	 */
	private final int SMS_SEND=1412;
	/**
	 * An empty string means no number is chosen yet; the SMS button does nothing while it stays
	 * empty.
	 */
	private String smsNum="";
	private Button title_btn_back,title_btn_edit;
	/**
	 * Filled by getContactphone in cursor order before onCreate builds the rows. It stays empty
	 * when no contact matches the name or the contact does not report HAS_PHONE_NUMBER as 1.
	 */
	ArrayList<phoneData> dataArray = new ArrayList<phoneData>();
	/**
	 * Holds one phone row: the number text and its Phone.TYPE value, which parseType turns into a
	 * label.
	 */
	public class phoneData{
		public String number;
		public int type;
	}

    /**
     * Set by GetMsg when it is asked to show progress, and dismissed in postExecute when the
     * message reply arrives.
     */
    private ProgressDialog progressDialog=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_detail);
		
		mNameView = (TextView) findViewById(R.id.contact_detail_dispname); 
		mLayout = (LinearLayout) findViewById(R.id.contact_detail_layout);
		mSMSButton = (LinearLayout) findViewById(R.id.contact_detail_sms_button);  
		mDELButton = (LinearLayout) findViewById(R.id.contact_detail_del_button);  
		// The same Common.iCallName value is the lookup key for the edit, delete and phone queries
		// below, so the name shown is the name searched for.
		mNameView.setText(Common.iCallName);
		
		// 返回
        title_btn_back = (Button) findViewById(R.id.title_btn1);
        title_btn_back.setVisibility(View.VISIBLE);
        title_btn_back.setText(R.string.app_back_tip);
        title_btn_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }

        });
		
        title_btn_edit = (Button) findViewById(R.id.title_btn4);
        title_btn_edit.setVisibility(View.VISIBLE);
        title_btn_edit.setText(R.string.contact_detail_edit);
        title_btn_edit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	ContentResolver cr = ContactDetail.this.getContentResolver();
            	// Only the first contact with this exact display name is edited. The lookup URI is
            	// built from its _ID and LOOKUP_KEY. If nothing matches, the click does nothing
            	// and the cursor is still closed below.
            	Cursor c = cr.query(ContactsContract.Contacts.CONTENT_URI,null, Contacts.DISPLAY_NAME + "=?", new String[] { Common.iCallName }, null);
            	if (c.moveToFirst()) {
                    String contact_key = c.getString(c.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                    Uri lookUri = ContactsContract.Contacts.getLookupUri(c.getLong(c.getColumnIndex(ContactsContract.Contacts._ID)), contact_key);
                    Intent i = new Intent(Intent.ACTION_EDIT,lookUri);
                    i.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    i.putExtra("addToDefaultDirectory", "");
                    startActivity(i);
                    // Both Common flags are set before this screen finishes, exactly as on a
                    // successful delete.
                    Common.deleteContactFlag = true;
                    Common.deleteCalllogFlag = true;
                    finish();
            	}
            	c.close();
            }

        });
        
		// Must run before the branch below, because it is the only code that fills dataArray.
		getContactphone();
		// With no stored numbers, one row labelled as "other" shows Common.iCallNumber. Tapping it
		// calls submitCall with that shared value unchanged, and smsNum stays empty.
		if(dataArray.isEmpty())
		{
			View view = LayoutInflater.from(this).inflate(R.layout.contact_detail_number_view, null);
			TextView type = (TextView)view.findViewById(R.id.contact_detail_number_type);
			type.setText(getString(R.string.phone_type_other));
			TextView no = (TextView)view.findViewById(R.id.contact_detail_number_no);
			no.setText(Common.iCallNumber);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					submitCall();
				}
			});
			mLayout.addView(view);
		}else{
			for(int i=0;i<dataArray.size();i++)
			{
				// Final so the click listener can capture it. The listener writes it into
				// Common.iCallNumber because submitCall reads only that shared field.
				final String number = dataArray.get(i).number;
				String type = parseType(dataArray.get(i).type);
				// Picks the number that receives the invite SMS. A TYPE_MOBILE entry always
				// wins, and a later mobile overwrites an earlier one. Any other type is taken only
				// while nothing is chosen yet. For example, home then mobile gives the mobile, and
				// home then work gives the home number.
				if(dataArray.get(i).type == Phone.TYPE_MOBILE)
				{
					smsNum = number;
				}else{
					if(smsNum.equals("")){
						smsNum=number;
					}
				}
				
				View view = LayoutInflater.from(this).inflate(R.layout.contact_detail_number_view, null);
				TextView typeView = (TextView)view.findViewById(R.id.contact_detail_number_type);
				typeView.setText(type);
				TextView no = (TextView)view.findViewById(R.id.contact_detail_number_no);
				no.setText(number);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Common.iCallNumber = number;
						submitCall();
					}
				});
				mLayout.addView(view);
			}
		}
		mSMSButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passing true makes GetMsg show a progress dialog until the server reply reaches
				// postExecute.
				if(!smsNum.equals(""))
				{
					GetMsg(true);
				}
			}
		});
		mDELButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        LayoutInflater inflater1 = LayoutInflater.from(ContactDetail.this);
		        View title = inflater1.inflate(R.layout.dialog_title, null);
				new AlertDialog.Builder(ContactDetail.this)
				.setCustomTitle(title)
				.setMessage(R.string.contact_detail_dialog_del)
				.setNegativeButton(R.string.app_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				}).setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
		            	ContentResolver cr = ContactDetail.this.getContentResolver();
		            	int id = -1;
		            	// The projection's Data._ID and the Contacts._ID read below are both the
		            	// "_id" column. If no contact matches, id stays -1, the delete below
		            	// matches no raw contact and returns 0, and the failure toast is shown.
		            	Cursor c = cr.query(ContactsContract.Contacts.CONTENT_URI,new String[]{ ContactsContract.Data._ID }, Contacts.DISPLAY_NAME + "=?", new String[] { Common.iCallName }, null);
		            	if (c.moveToFirst()) {
		            		id = c.getInt(c.getColumnIndex(ContactsContract.Contacts._ID));
		            	}
		            	c.close();
		            	Log.i("contact ", "id:"+id);
		    			// Deletes every raw contact linked to the contact id; result is the number
		    			// of rows removed.
		    			int result = cr.delete(ContactsContract.RawContacts.CONTENT_URI, ContactsContract.RawContacts.CONTACT_ID + "=?", new String[] {String.valueOf(id)});
		    			if(result==0) {
		    				Toast.makeText(ContactDetail.this, R.string.contact_detail_del_failed, Toast.LENGTH_SHORT).show();
		                }else{
		                	Common.deleteContactFlag = true;
		                	Common.deleteCalllogFlag = true;
		    				finish();
		                }
					}
				}).show();
			}
		});
	}
	
	private void submitCall()
	{
		// Runs before any of the Common call fields below are read.
		Common.InitCallSetData(this, MODE_PRIVATE);

		// In this branch the number is dialed exactly as stored, with no prefix rewriting.
		if(Common.isSystemPhoneCall(Common.iCallNumber))
		{
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_CALL);
			intent.setData(Uri.parse("tel:"+Common.iCallNumber));
			startActivity(intent);
		}
		else
		{
			// Numbers are rewritten only when iCallType is 1 and both the IP prefix and divider
			// are non-empty. Every other case opens CallWaitActivity instead.
			if(Common.iCallType==1)
			{
				if((Common.iCallIPprf!=null&& Common.iCallIPprf.length()>0)&&(Common.iCallIPdiv!=null&& Common.iCallIPdiv.length()>0))
				{
					// Worked example with prefix "A", divider "B" and show prefix "C":
					// "ABC5551%23" matches the longer form first and becomes "5551%23". It is then
					// cut at "%23" to "5551", rebuilt as "ABC5551" and ends as "ABC5551%23". The
					// longer form must be tested first, or the "C" would survive the strip.
					Common.iCallNumber = Common.analysePhoneNumber(Common.iCallNumber);
					Common.iOutgingChooserFlag++;
					if(Common.iCallNumber.indexOf(Common.iCallIPprf+Common.iCallIPdiv+Common.iShowNumberPrefix)==0)
					{
						int iLen = (Common.iCallIPprf+Common.iCallIPdiv+Common.iShowNumberPrefix).length();
						Common.iCallNumber = Common.iCallNumber.substring(iLen);
					}
					else
					if(Common.iCallNumber.indexOf(Common.iCallIPprf+Common.iCallIPdiv)==0)
					{
						int iLen = (Common.iCallIPprf+Common.iCallIPdiv).length();
						Common.iCallNumber = Common.iCallNumber.substring(iLen);
					}
					// Truncation needs an index above 0, so a number that starts with "%23" or "#"
					// is left whole.
					int i=Common.iCallNumber.indexOf("%23");
					if(i>0)
					{
						Common.iCallNumber = Common.iCallNumber.substring(0,i);
					}
					
					i=Common.iCallNumber.indexOf("#");
					if(i>0)
					{
						Common.iCallNumber = Common.iCallNumber.substring(0,i);
					}
					// iCallShowNumber 1 adds the show prefix and 0 adds the hide prefix. Any other
					// value leaves the number without the IP prefix before "%23" is appended.
					if(Common.iCallShowNumber==1)
					{
						Common.iCallNumber = Common.iCallIPprf+Common.iCallIPdiv+Common.iShowNumberPrefix+Common.iCallNumber;
					}
					else
					if(Common.iCallShowNumber==0)
					{
						Common.iCallNumber = Common.iCallIPprf+Common.iCallIPdiv+Common.iHideNumberPrefix+Common.iCallNumber;
					}
					// "%23" is the URL-encoded form of "#", so the tel: URI carries a trailing
					// hash.
					Common.iCallNumber += "%23";
					Common.iTempUseSystemTel = true;
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_CALL);
					intent.setData(Uri.parse("tel:"+Common.iCallNumber));
					startActivity(intent);
				}
				else
				{
					Intent intent = new Intent();
					intent.setClass(this, CallWaitActivity.class);
					startActivity(intent);
				}
			}
			else
			{
				Intent intent = new Intent();
				intent.setClass(this, CallWaitActivity.class);
				startActivity(intent);
			}
		}
	}
	
	private void getContactphone(){
        // managedQuery cursors are tied to the activity lifecycle, so neither cursor here is
        // closed by hand. Only the first contact with the exact display name is used.
        Cursor people = this.managedQuery(ContactsContract.Contacts.CONTENT_URI,new String[]{Contacts._ID, Contacts.HAS_PHONE_NUMBER },
				Contacts.DISPLAY_NAME + "=?", new String[]{Common.iCallName}, null);
        if(people.getCount()!=0)
        {
	        people.moveToFirst();
	        int contactId = people.getInt(people.getColumnIndex(Contacts._ID));  
	        int phoneCount = people.getInt(people.getColumnIndex(Contacts.HAS_PHONE_NUMBER));  
            if (phoneCount == 1) {             
            	String columnName = Phone.NUMBER;       
            	// The contact id is an int from the query above and is joined straight into the
            	// selection. Every phone row of that contact becomes one phoneData entry.
            	Cursor phones = this.managedQuery(Phone.CONTENT_URI,null,Phone.CONTACT_ID + "=" + contactId, null,null);
		        while(phones.moveToNext()){
		        	phoneData pd = new phoneData();
		        	pd.number = phones.getString(phones.getColumnIndex(columnName));
		        	pd.type = phones.getInt(phones.getColumnIndex(Phone.TYPE));
		        	dataArray.add(pd);
				}
            }
        }
	}
	
	/**
	 * Only mobile, home and work get their own labels; every other Phone type, including custom
	 * ones, is shown with the "other" label.
	 */
	private String parseType(int type){
        String typeStr = "";    
        String home =getString(R.string.phone_type_home);
        String work =getString(R.string.phone_type_work);
        String mobile =getString(R.string.phone_type_mobile);
        String other =getString(R.string.phone_type_other);

        if (type == Phone.TYPE_MOBILE) {
        	typeStr = mobile;
        } else if (type == Phone.TYPE_HOME) {
        	typeStr = home;
        } else if (type == Phone.TYPE_WORK) {
        	typeStr = work;
        } else {
        	typeStr = other;
        }
        return typeStr;
    }
	
	/**
	 * resultCode is not checked, so the recommend request is posted whenever the SMS screen
	 * returns with SMS_SEND.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case SMS_SEND:
				submitCommend();
				break;
		}
	}
	
	
	////////////////// 发送短消息 //////////////////
    private String sms_body="";
	/**
	 * Holds 1 while a message-text request is pending and 2 while a recommend request is pending.
	 * postExecute branches on whichever value the latest GetMsg or submitCommend call set.
	 */
	private int iRequestType=1;
	
    @Override
    public void postExecute(String result){
    	// Message-text reply: parserMsgXml may already have stored text in sms_body from a <msg>
    	// element, even when the code is not "0".
    	if(iRequestType==1){
    		if(progressDialog!=null){
    			progressDialog.dismiss();
    		}
    			
    		// parserMsgXml returns 0 only when the reply's code is "0", and -2 for an empty or
    		// null reply. Any non-zero result lets a cached local copy replace sms_body.
    		int iRet = parserMsgXml(result);
    		// 如果短消息内容不能从服务器获取，则从本地获取
    		if (iRet != 0) {

                String str = getLocalMsg();
                if (str != null) {
                    sms_body = str;
                }
            }
    		// The last fallback is the built-in invite text, so sms_body is non-empty before the
    		// SMS intent is built.
    		if(sms_body==null || sms_body.length()==0) {
    			sms_body=getString(R.string.invite_sms_conent);
    		}
    		if(sms_body!=null){
	    		// The smsto: URI targets the chosen number and the sms_body extra prefills the
	    		// text. The messaging screen's return comes back through onActivityResult.
	    		Uri smsToUri = Uri.parse("smsto:"+smsNum);
		    	 Intent mIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
		    	 mIntent.putExtra("sms_body",sms_body);
		    	 startActivityForResult(mIntent,SMS_SEND);
    		}
    	}
    	else{
    		parserXml(result);
    	}
    }
    
    /**
     * type is sent as msg_type and is also the row key for the msg_db cache. version is sent as
     * msg_version and is overwritten by getLocalMsg when a cached row is read.
     */
    private int type=11; 
    private String version = "1.0";
    private void submitCommend(){
    	iRequestType=2;
    	// Null Common values become empty strings so the XML never contains the literal text
    	// "null".
    	String account=Common.iAccount==null?"":Common.iAccount;
    	String msisdn=Common.iMyPhoneNumber==null?"":Common.iMyPhoneNumber;
    	String commendnumber=smsNum==null?"":smsNum;
    	String password=Common.iPassword==null?"":Common.iPassword;
    	String url=Common.iServerUrl+Common.iCommendFirendPath();	
    	// Each user value passes through escapeXml before it is placed between tags.
    	String params="<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
    			+"<request>"
    			+"<account>"+escapeXml(account)+"</account>"
    			+"<msisdn>"+escapeXml(msisdn)+"</msisdn>"
    			+"<password>"+escapeXml(password)+"</password>"
    			+"<commendnumber>"+escapeXml(commendnumber)+"</commendnumber>"
    			+"</request>";
    	
    	// The reply comes back through postExecute and, with iRequestType now 2, goes to
    	// parserXml.
    	RequestTask rt = new RequestTask(this,url, params,"POST",this);
		rt.execute(url);
    }
    
    // Escapes characters that would break the XML request body
    private static String escapeXml(String s){
    	// "&" is replaced first so the entities added by the later replacements are not escaped
    	// again; for example, "<" ends as "&lt;", not "&amp;lt;".
    	return s.replace("&", "&amp;")
    			.replace("<", "&lt;")
    			.replace(">", "&gt;")
    			.replace("\"", "&quot;")
    			.replace("'", "&apos;");
    }
    
    /**
     * Expects a Root element and reads the text of the code element inside ret. It returns 0 for
     * "0", -1 for any other text or on a parse exception, and -2 for null or empty input. Empty
     * text or "null" leaves the result at -1.
     */
    private int parserXml(String xmldata){
    	int iRes=-1;
    				
		if((xmldata!=null)&&(xmldata.length()>0)){
			ByteArrayInputStream in = null;
			InputStreamReader ins = null;
			try 
			{
				in = new ByteArrayInputStream(xmldata.getBytes("UTF-8")); 
				ins = new InputStreamReader(in,"UTF-8");
				XmlReader parser = new XmlReader(ins); 
				parser.next();              
	            parser.require(XmlReader.START_TAG, "Root");                
	        	while(parser.next()!=XmlReader.END_DOCUMENT){                
	        	    String name= parser.getName();                
	        	    if("ret".equals(name)){
	        	    	parser.require(XmlReader.START_TAG, name);
	        	    	while(parser.next()==XmlReader.START_TAG){
	        	    		name=parser.getName();                
	            	        if("code".equalsIgnoreCase(name)){  
	            	        	parser.require(XmlReader.START_TAG, name);  
	            	        	parser.next();
	            	        	String str = parser.readText();
	            	        	if(str.length()>0 && !str.equals("null"))
	            	        	{
	            	        		if(str.equals("0")){
	            	        			iRes=0;
	            	        		}
	            	        		else
	            	        		{
	            	        			iRes=-1;
	            	        		}
	            	        	}
	            	        	parser.require(XmlReader.END_TAG, name); 
	            	        }
	        	    	}
	        	    	parser.require(XmlReader.END_TAG, "ret"); 
	        	    }
	        	}     
	        	parser.require(XmlReader.END_DOCUMENT, null);  
				// On success the reader is closed here and both references are nulled, so the
				// finally block closes nothing twice. On an exception the finally block does the
				// closing.
				ins.close();
				ins=null;
				in=null;
			} catch (Exception e) { 
				e.printStackTrace(); 
			}
			finally {
		        try {
		        	if (ins != null) {
		        		ins.close();
	                }
		        	if (in != null) {
	                	in.close();
	                }
		        } catch (IOException e) {
	            
		        }
		    }
		}
		else
		{
			return -2;
		}
 	   	return iRes;
    }
    
    
  	/**
  	 * Marks the pending reply as a message-text request, then posts msg_type and msg_version. The
  	 * progress dialog appears only after the request has started.
  	 */
  	private void GetMsg(boolean bestshow)
  	{
  		iRequestType=1;
  		String url=Common.iServerUrl+Common.iGetMsgPath();	
  		String params="<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
  			+"<request>"
  			+"<msg_type>"+type+"</msg_type>"
  			+"<msg_version>"+version+"</msg_version>"
  			+"</request>";
  	
      	RequestTask rt = new RequestTask(this,url, params,"POST",this);
  		rt.execute(url);
  		if(bestshow){
  			 progressDialog=ProgressDialog.show(this, null,getString(R.string.app_more_progress_tip), true);
  		}
  	}
      
  	private int parserMsgXml(String xmldata)
  	{
  		int iRes=-1;
  					
  		if((xmldata!=null)&&(xmldata.length()>0)){
  			ByteArrayInputStream in = null;
  			InputStreamReader ins = null;
  			try 
  			{
  				in = new ByteArrayInputStream(xmldata.getBytes("UTF-8")); 
  				ins = new InputStreamReader(in,"UTF-8");
  				XmlReader parser = new XmlReader(ins); 
  				parser.next();              
      	        parser.require(XmlReader.START_TAG, "Root");                
      	        // This local version shadows the field. It defaults to "1.0" when the reply has no
      	        // msg_version, and it is only written to the cache.
      	        String version="1.0";
      	        String msg="";
      	    	while(parser.next()!=XmlReader.END_DOCUMENT){                
      	        	String name= parser.getName();                
      	        	if("ret".equals(name)){
      	        		parser.require(XmlReader.START_TAG, name);
      	        		while(parser.next()==XmlReader.START_TAG){
      	        			name=parser.getName();                
      	        			if("code".equalsIgnoreCase(name)){  
      	        				parser.require(XmlReader.START_TAG, name);  
      	        				parser.next();
      	        				String str = parser.readText();
      	        				if(str.length()>0 && !str.equals("null"))
      	        				{
      	        					if(str.equals("0")){
      	        						iRes=0;
      	        					}
      	        					else
      	        					{
      	        						iRes=-1;
      	        					}
      	        				}
      	        				parser.require(XmlReader.END_TAG, name); 
      	        			}
      	        			else
    	        			if("msg".equalsIgnoreCase(name)){  
    	        				parser.require(XmlReader.START_TAG, name); 
    	        				parser.next();
    	        				String str = parser.readText();
    	        				if(str.length()>0 && !str.equals("null"))
    	        				{
    	        					// Turns literal backslash-n pairs from the server into real
    	        					// line breaks, so "Hi\nthere" becomes two lines. The text goes
    	        					// straight into sms_body.
    	        					msg = str.replace("\\n", "\n");
    	        					sms_body=msg;
    	        				}
    	        				parser.require(XmlReader.END_TAG, name); 
    	        			}
    	        			else
        	        		if("msg_version".equalsIgnoreCase(name)){  
        	        			parser.require(XmlReader.START_TAG, name);  
        	        			parser.next();
        	        			String str = parser.readText();
        	        			if(str.length()>0 && !str.equals("null"))
        	        			{
        	        				version=str;
        	        			}
        	        			parser.require(XmlReader.END_TAG, name); 
        	        		}
      	        		}
      	        		parser.require(XmlReader.END_TAG, "ret"); 
      	        	}
      	        }     
      	        parser.require(XmlReader.END_DOCUMENT, null);  
  				ins.close();
  				ins=null;
  				in=null;
  				
  				// The cache is replaced only when the code is "0": the old row for this type is
  				// deleted and the new version and text are inserted. msg is empty if the reply had
  				// no <msg> element.
  				if(iRes==0){
  					DatabaseHelper dbHelper = new DatabaseHelper(this,"msg_db",null,1);
  					dbHelper.delete(type);
  					dbHelper.insert(type, version,msg);
  					dbHelper.close();
  				}
  			} catch (Exception e) { 
  				e.printStackTrace(); 
  			}
  			finally {
  		        try {
  		        	if (ins != null) {
  		        		ins.close();
  	                }
  		        	if (in != null) {
  	                	in.close();
  	                }
  		        } catch (IOException e) {
  	            
  		        }
  		    }
  		}
  		else
  		{
  			return -2;
  		}
  		return iRes;
  	}
      
  	/**
  	 * Reads the first cached row for this type, updating the version field and returning its
  	 * "string" column. It returns null when there is no cursor, no row, or the column read fails.
  	 */
  	private String getLocalMsg() {
        String str=null;
        DatabaseHelper dbHelper = new DatabaseHelper(this,"msg_db",null,1);
        Cursor c = dbHelper.getCursor(type);
        if (c != null) {
            if (c.moveToFirst()) {
                try {
                    version = c.getString(c.getColumnIndex("version"));
                    str = c.getString(c.getColumnIndex("string"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            c.close();
        }
        dbHelper.close();
        return str;
    }
}
