/*
 * Shows a promotional message of type 7: a copy cached in the local msg_db database is displayed
 * at once, and a server request always follows to fetch a newer one. onCreate reads the cache
 * first because getLocalMsg overwrites the version field, and GetMsg then sends that version so
 * the server can tell which message the device holds. The reply arrives through postExecute, which
 * parses the XML and, when its code is 0, replaces the stored row and the text on screen. A
 * progress dialog is shown only when nothing was cached.
 */
package com.pelrefen.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelrefen.Common;
import com.pelrefen.R;
import com.pelrefen.csipsimple.utils.Log;
import com.pelrefen.http.RequestTask;
import com.pelrefen.http.RequestTaskInterface;
import com.pelrefen.tools.DatabaseHelper;
import com.pelrefen.tools.XmlReader;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class NewFavourableActivity extends Activity implements RequestTaskInterface {
	
	private static final String tag = "newFAV";
	TextView mTitleView;
	
	ProgressDialog progressDialog=null;	
	String introMsg = "";
	/**
	 * Sent as msg_version in the request; stays 1.0 unless getLocalMsg finds a stored row.
	 */
	String version = "1.0";	
	/**
	 * Serves both as msg_type in the request and as the row key in the local database.
	 */
	int type = 7;
	
	private Button title_btn_back,title_btn_ok;  
	
	TextView mText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.newfavourable);
		mTitleView = (TextView)findViewById(R.id.app_title_center);
		mTitleView.setText(R.string.app_newfavourable_title);
		
		mText = (TextView)findViewById(R.id.newfavourable_msg);
		String str  = getLocalMsg();
		// With a cached message the text appears immediately and no dialog covers the screen;
		// otherwise the dialog stays up until postExecute dismisses it.
		if(str != null){
			mText.setText(str);
		}else{
			progressDialog = ProgressDialog.show(NewFavourableActivity.this,
					null, getString(R.string.app_more_progress_tip),true);
		}
		// Runs after getLocalMsg so the request carries the cached version rather than the default
		// 1.0.
		GetMsg();
		
		title_btn_back=(Button)findViewById(R.id.title_btn1);
		title_btn_back.setVisibility(View.INVISIBLE);
		title_btn_back.setText(R.string.app_back_tip);
		title_btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();				
			}
		});
		 
		title_btn_ok=(Button)findViewById(R.id.title_btn4);
		title_btn_ok.setVisibility(View.INVISIBLE);
		title_btn_ok.setText(R.string.app_close_tip);
		title_btn_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();				
			}
		});
	}
	
	@Override
	public void postExecute(String Result) {
		// The dialog is null here when a cached message was shown in onCreate.
		if(progressDialog != null){
			progressDialog.dismiss();
		}
		int code = -1;
		String msg = "";
		String msg_version = "1.0";
		// A null or empty reply leaves both the screen and the cache unchanged.
		if(Result != null && Result.length() > 0){
			ByteArrayInputStream inStream = null;
	    	InputStreamReader inStreamreader = null;
	    	try {     		
	    		inStream = new ByteArrayInputStream(Result.getBytes("UTF-8")); 
	    		inStreamreader = new InputStreamReader(inStream, "UTF-8");
				XmlReader parser = new XmlReader(inStreamreader);
				parser.next();
				// The reply must start with a Root element whose first child is ret; the loop then
				// visits every later event and picks out code, msg and msg_version by tag name.
				parser.require(XmlPullParser.START_TAG, "Root");
				parser.next();
				parser.require(XmlPullParser.START_TAG, "ret");
				while( parser.next() != XmlPullParser.END_DOCUMENT )
	            {	                
	                String name = parser.getName();
	                if("code".equals(name)){	                    
	                	parser.require(XmlPullParser.START_TAG, name);
	                    parser.next();
	                    String str = parser.readText();
	                    if(str.length() > 0 && !str.equals("null")){
	                    	code = Integer.parseInt(str);
	                    }
	                    parser.require(XmlPullParser.END_TAG, name);
	                }else if("msg".equals(name)){
	                	parser.require(XmlPullParser.START_TAG, name);
	                    parser.next();
	                    String str = parser.readText();
	                    if(str.length() > 0 && !str.equals("null")){
	                    	// The server encodes line breaks as a literal backslash followed by n,
	                    	// so the text Hi\nall is shown on two lines.
	                    	msg = str.replace("\\n", "\n");
	                    }
	                    parser.require(XmlPullParser.END_TAG, name);
	                }else if("msg_version".equals(name)){
                		parser.require(XmlPullParser.START_TAG, name);
                        parser.next();
                        String str = parser.readText();
                    	if(str.length() > 0 && !str.equals("null")){
                    		msg_version = str;
	                    }
                    	parser.require(XmlPullParser.END_TAG, name);
                	}
	            }
				// Only code 0 updates anything; any other code, or a missing code tag that leaves
				// -1, keeps the cached text.
				if(code == 0){
					Log.i(tag, "code=0,get new");
					DatabaseHelper helper = new DatabaseHelper(NewFavourableActivity.this, "msg_db", 
							                                   null, 1); 
					// The type's old row is removed before the insert, so the next getLocalMsg
					// call reads the message and version just received.
					helper.delete(type);
					Long num = helper.insert(type, msg_version, msg);
					Log.i(tag,"insert ok num :" + num);
					mText.setText(msg);
					helper.close();
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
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
		}
	}
	
	private void GetMsg(){
        String url = Common.iServerUrl + Common.iGetMsgPath();
        String content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+"<request>" +
                "<msg_type>"+type+"</msg_type>" +
                "<msg_version>"+version+"</msg_version>" +
                "</request>";
        RequestTask task = new RequestTask(this, url,content,"POST",this);
        task.execute(url);
    }
	
	/**
	 * Returns the cached message text, or null when no row exists or reading the columns fails,
	 * and as a side effect sets version from the stored row.
	 */
	private String getLocalMsg(){
		String msg_ret = null;
		DatabaseHelper helper = new DatabaseHelper(NewFavourableActivity.this, "msg_db", 
                							      null, 1); 
		Cursor cursor = helper.getCursor(type); 
		if (cursor != null && cursor.moveToFirst()) { 	
			try{
				version = cursor.getString(cursor.getColumnIndex("version"));
				msg_ret = cursor.getString(cursor.getColumnIndex("string"));
			}catch(Exception e){
				e.printStackTrace();
			}
			
			Log.i(tag,"get local ver :" + version);
			Log.i(tag,"get local msg :" + msg_ret);
		}
		// The cursor and helper are closed on every path, including when no row was found.
		if (cursor != null) cursor.close();
		helper.close();
		return msg_ret;	
	}
}
