/*
 * Shows the introduction text for message type 5 from a local SQLite cache and refreshes it from
 * the server. onCreate reads the cached row, which also sets version, then posts that version to
 * the message endpoint. A spinner appears only when nothing is cached. postExecute parses the XML
 * reply and, when code is 0, replaces the cached row and the shown text.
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

public class AboutActivity extends Activity implements RequestTaskInterface{
	private Button title_btn_back;
	private Button title_btn_ok;
	private static final String tag = "About";
	TextView mTitleView;
	String introMsg = "";
	ProgressDialog progressDialog = null;
	/**
	 * Sent only when no cached row exists; getLocalMsg overwrites it with the cached version
	 * before GetMsg builds the request.
	 */
	String version="1.0";
	int type = 5;//软件介绍
	
	TextView mText;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		
		mTitleView = (TextView) findViewById(R.id.app_title_center);
		mTitleView.setText(R.string.app_about);
		
		mText = (TextView) findViewById(R.id.about_msg);
		String msg = getLocalMsg();
		if(msg!=null)
			mText.setText(msg);
		else
			progressDialog = ProgressDialog.show(AboutActivity.this,
					null, getString(R.string.app_more_progress_tip), true);
		
		// Must follow getLocalMsg so that the request carries the cached version rather than the
		// default.
		GetMsg();
		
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
		title_btn_ok.setText(R.string.app_close_tip);
		title_btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	public void postExecute(String Result) {
		// The spinner exists only when no cached text was found. Dismissing it before the empty
		// check closes it even on an empty reply.
		if(progressDialog!=null)
			progressDialog.dismiss();
		
		String newMsg_ver = "1.0";
		String newMsg_msg = "";
		int newMsg_code = -1;
		
		if (Result == null || Result.length() <= 0) {
			return;
		}
		
		ByteArrayInputStream bais = null;
		InputStreamReader isrx = null;
		try {
			bais = new ByteArrayInputStream(Result.getBytes("UTF-8"));

			isrx = new InputStreamReader(bais, "UTF-8");
			
			// The reply must open with Root followed directly by ret. After that, each element
			// named code, msg or msg_version anywhere in the document is read, and every other
			// event is passed over.
			XmlReader parser = new XmlReader(isrx);
			parser.next();
			parser.require(XmlPullParser.START_TAG, "Root");
			parser.next();
			parser.require(XmlPullParser.START_TAG, "ret");
			while(parser.next() != XmlPullParser.END_DOCUMENT)
			{
				String name = parser.getName();
				if("code".equals(name))
				{
					parser.require(XmlPullParser.START_TAG, name);
					parser.next();
					String value = parser.readText();
					// An empty value or the literal text null keeps the default, so a missing code
					// stays -1 and nothing is stored.
					if ( value.length() > 0 && !value.equals("null") )
					{
						 newMsg_code = Integer.parseInt(value);
					}
					parser.require(XmlPullParser.END_TAG, name);
				}else if("msg".equals(name))
				{
					parser.require(XmlPullParser.START_TAG, name);
					parser.next();
					String value = parser.readText();
					if ( value.length() > 0 && !value.equals("null") )
					{
						// Turns each two-character backslash-n sequence into a real line break, so
						// "A\nB" as sent shows as two lines.
						newMsg_msg = value.replace("\\n", "\n");
					}
					parser.require(XmlPullParser.END_TAG, name);
				}else if("msg_version".equals(name))
				{
					parser.require(XmlPullParser.START_TAG, name);
					parser.next();
					String value = parser.readText();
					if ( value.length() > 0 && !value.equals("null") )
					{
						newMsg_ver = value;
					}
					parser.require(XmlPullParser.END_TAG, name);
				}
			}
			
			//insert to database
			if(newMsg_code==0){
				// Reached only for code 0. Any other code leaves the cache and the screen
				// unchanged.
				Log.i(tag, "code="+newMsg_code+",get new");
				DatabaseHelper dbHelper = new DatabaseHelper(this, "msg_db", null, 1);
				// Deleting first keeps a single row for this type, so getLocalMsg's first row
				// holds the newest text and version.
				dbHelper.delete(type);
				Long code=dbHelper.insert(type, newMsg_ver, newMsg_msg);
				Log.i(tag, "insert ok num :"+code);
				mText.setText(newMsg_msg);
				dbHelper.close();
				dbHelper = null;
			}
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} finally{
			try {
				if(isrx != null){
					isrx.close();
				}
				if(bais != null){
					bais.close();
				}
			} catch (IOException e2) {
			}
		} 	
	}


	/**
	 * Posts to the message path and runs the request on a RequestTask. This activity is both
	 * observer and Context, so the reply arrives in postExecute.
	 */
	private void GetMsg(){
		String url = "";
		String reqContent = "";
		
        url = Common.iServerUrl+Common.iGetMsgPath();
                
        // For example, with nothing cached the body sends msg_type 5 and msg_version 1.0.
        reqContent += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
							"<request>"+
								"<msg_type>"+type+"</msg_type>" +
								"<msg_version>"+version+"</msg_version>" +
							 "</request>";
        RequestTask task = new RequestTask(this, url,reqContent,"POST",this);
        task.execute(url);
	}
	
	/**
	 * Returns the first cached row's text for this type, setting version from the same row, or
	 * returns null when no row exists. A failed column read is only printed and leaves msg null.
	 */
	private String getLocalMsg(){
		DatabaseHelper dbHelper = new DatabaseHelper(this, "msg_db", null, 1);
		Cursor c = dbHelper.getCursor(type);
		String msg = null;
		if (c != null && c.moveToFirst()) {
			try {
				version=c.getString(c.getColumnIndex("version"));
				msg=c.getString(c.getColumnIndex("string"));
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		    Log.i(tag, "get local ver :"+version);
			Log.i(tag, "get local msg :"+msg);
		}
		if (c != null) c.close();
		dbHelper.close();
		dbHelper = null;
		return msg;
	}
}
