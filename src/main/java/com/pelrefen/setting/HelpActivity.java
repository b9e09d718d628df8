/*
 * Shows a help text cached in a local database under the message type held in type. onCreate shows
 * any cached text at once, or a progress dialog when there is none. It then always asks the
 * server, sending the cached version. When the reply's code is 0, postExecute replaces the cached
 * row with the new text and version and shows it; any other reply leaves the cached text in place.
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

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * The Class HelpActivity Help activity.
 */
public class HelpActivity extends Activity implements RequestTaskInterface {

	/** The Constant tag. */
	private static final String tag = "HelpActivity";

	private Button title_btn_back;
	private Button title_btn_ok;
	TextView mTitleView;
	TextView mText;
	/**
	 * Shown only when no cached text exists; postExecute dismisses it.
	 */
	ProgressDialog progressDialog = null;
	String introMsg = "";
	/**
	 * Version sent to the server; it stays 1.0 until getLocalMsg reads a cached row.
	 */
	String version = "1.0";
	/**
	 * Key for both the database row and the msg_type sent to the server.
	 */
	int type = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);

		mTitleView = (TextView)findViewById(R.id.app_title_center);
		mTitleView.setText(R.string.app_help);      

		mText = (TextView)findViewById(R.id.help_msg);
		// getLocalMsg runs before GetMsg so the request carries the cached version rather than the
		// default.
		String localMsg = getLocalMsg();
		if(localMsg != null) {
			mText.setText(localMsg);	        
		} else {
			progressDialog = ProgressDialog.show(this, null, getString(R.string.app_more_progress_tip), true);
		}

		GetMsg();

		title_btn_back = (Button) findViewById(R.id.title_btn1);
		title_btn_back.setVisibility(1);
		title_btn_back.setText(R.string.app_back_tip);        
		title_btn_back.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				HelpActivity.this.finish();
			}
		});

		title_btn_ok = (Button) findViewById(R.id.title_btn4);
		title_btn_ok.setVisibility(1);
		title_btn_ok.setText(R.string.app_close_tip);        
		title_btn_ok.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				HelpActivity.this.finish();
			}
		});		        
	}


	@Override
	public void postExecute(String Result) {
		if(progressDialog != null){
			progressDialog.dismiss();
		}        

		ByteArrayInputStream inStream = null;
		InputStreamReader reader = null; 
		//xml 解析
		String version = "1.0";
		int code = -1;
		String msg = "";
		if((Result != null) && (Result.length() > 0)) {
			try {
				inStream = new ByteArrayInputStream(Result.getBytes("UTF-8"));
				reader = new InputStreamReader(inStream, "UTF-8");

				XmlReader parser = new XmlReader(reader);
				parser.next();	              	//the root element is found
				// The reply must open with Root and then ret; anything else makes require fail.
				parser.require(XmlReader.START_TAG, "Root");
				parser.next();					//the ret element is found
				parser.require(XmlReader.START_TAG, "ret");

				while (parser.next() != XmlReader.END_DOCUMENT) {
					String name = parser.getName();
					if ("code".equals(name)) {
						parser.require(XmlReader.START_TAG, name);
						parser.next();
						String text = parser.readText();
						if(text.length() > 0 && !text.equals("null")) {
							// A non-numeric code throws NumberFormatException, which is caught, so
							// nothing is stored or shown.
							code = Integer.parseInt(text);
						}
						parser.require(XmlReader.END_TAG, name);
						continue;
					}

					if ("msg".equals(name)) {
						parser.require(XmlReader.START_TAG, name);
						parser.next();
						String text = parser.readText();
						if(text.length() > 0 && !text.equals("null")) {
							// Turns the two-character sequence backslash-n sent by the server into
							// real line breaks.
							msg =  text.replace("\\n", "\n");	
						}
						parser.require(XmlReader.END_TAG, name);
						continue;
					}

					if ("msg_version".equals(name)) {
						parser.require(XmlReader.START_TAG, name);
						parser.next();
						String text = parser.readText();
						if(text.length() > 0 && !text.equals("null")) {
							version =  text;
						}
						parser.require(XmlReader.END_TAG, name);
					}
				}

				// Only code 0 updates the cache. The old row for type is deleted before the new
				// one is inserted, keeping one row per type.
				if(code == 0) {
					// get new msg,store 
					Log.i(tag, "code=0,get new");
					DatabaseHelper dbHelper = new  DatabaseHelper(this, "msg_db", null, 1);
					dbHelper.delete(type);
					Long rowId = dbHelper.insert(type,version, msg);
					Log.i(tag, "insert ok num :"+rowId);
					mText.setText(msg);
					dbHelper.close();
				}
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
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
		}
	}

	/**
	 * Gets the msg.
	 */
	private void GetMsg() {         
		String url = Common.iServerUrl + Common.iGetMsgPath();
		String content =  "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
		content += "<request>";
		content += "<msg_type>"   + type    + "</msg_type>";	
		content += "<msg_version>" + version + "</msg_version>";
		content += "</request>";
		RequestTask task = new RequestTask(this, url, content, "POST", this);
		task.execute(url);
	}

	/**
	 * Gets the local msg.
	 *
	 * @return the local msg
	 */
	private String getLocalMsg() {
		// Returns null when no row exists, which makes onCreate show the progress dialog. Only the
		// first row is read, and it also sets the version field that GetMsg sends.
		String introMsg = null;
		DatabaseHelper dbHelper = new  DatabaseHelper(this, "msg_db", null, 1);
		Cursor c = dbHelper.getCursor(type);
		if ((c != null) && (c.moveToFirst())) {
			try {
				version = c.getString(c.getColumnIndex("version")); 	
				introMsg = c.getString(c.getColumnIndex("string")); 	
			} catch (Exception e) {
				e.printStackTrace();
			}

			Log.i(tag, "get local ver :"+ version);		
			Log.i(tag, "get local msg :"+ introMsg);		
		}
		if (c != null) c.close();

		dbHelper.close();
		return introMsg;
	}
}
