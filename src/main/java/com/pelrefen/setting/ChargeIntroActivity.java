/*
 * Shows the charge description text, cached locally per message type and refreshed from the server
 * each time the screen opens. onCreate displays the cached text from the msg_db database, or a
 * progress dialog if none is cached, then posts a request carrying the message type and the cached
 * version. postExecute parses the reply and, when its code is 0, replaces the cached row with the
 * new text and version and displays it. getLocalMsg also sets the version field, so it has to run
 * before GetMsg for the request to carry the cached version.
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

public class ChargeIntroActivity extends Activity implements RequestTaskInterface {

	private static final String tag="ChargeInfoActivity";
    TextView mTitleView;
    TextView mText;
    String  introMsg  = "";  //介绍信息内容
    ProgressDialog progressDialog = null;
    /**
     * Version sent to the server; stays 1.0 unless getLocalMsg finds a cached row.
     */
    String version = "1.0";
    /**
     * Same key for the database row and the request's msg_type.
     */
    int type = 2;   //type=2 为资费说明
	
	private Button title_btn_ok,title_btn_back;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chargeintro);
        mTitleView = (TextView) findViewById(R.id.app_title_center);
        mTitleView.setText(R.string.app_chargeintro);
        
        mText = (TextView)findViewById(R.id.chargeintro_msg);
        String msg = getLocalMsg();
        if( msg!=null ){
        	mText.setText(msg);
        }
        else{
        	  // Shown only when nothing is cached; postExecute dismisses it whatever the reply.
        	  progressDialog = ProgressDialog.show(this, null, getString(R.string.app_more_progress_tip), true);
        }
        
        GetMsg();
        
        title_btn_back = (Button) findViewById(R.id.title_btn1);
        title_btn_back.setVisibility(1);
        title_btn_back.setText(R.string.app_back_tip);
        title_btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChargeIntroActivity.this.finish();
			}
		});
        
        title_btn_ok = (Button) findViewById(R.id.title_btn4);
        title_btn_ok.setVisibility(1);
        title_btn_ok.setText(R.string.app_close_tip);
        title_btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChargeIntroActivity.this.finish();
			}
		});
        
        
	}


	@Override
	public void postExecute(String Result) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		int ret = -1;
		String ver = "1.0";
		String msg = "";
		// A null or empty reply changes nothing, leaving any cached text in place.
		if(Result!=null && Result.length()>0){
			ByteArrayInputStream xmljs_bais = null;
			InputStreamReader xmljs_reader = null;
			try {
				xmljs_bais = new ByteArrayInputStream(Result.getBytes("UTF-8"));
				xmljs_reader = new InputStreamReader(xmljs_bais,"UTF-8");

            	XmlReader reader = new XmlReader(xmljs_reader);
            	// The reply must open with Root and then ret; after that, code, msg and
            	// msg_version are read wherever they appear and other elements are stepped over.
            	reader.next();
            	reader.require(XmlReader.START_TAG, "Root");
            	reader.next();
            	reader.require(XmlReader.START_TAG, "ret");
            	while( reader.next() != XmlReader.END_DOCUMENT ){
            		String tagname = reader.getName();
            		if( "code".equals(tagname) ){
            			reader.require(XmlReader.START_TAG, tagname);
            			reader.next();
            			String s = reader.readText();
            			if( s.length()>0 && !s.equals("null") ){
            				// A non-numeric code throws NumberFormatException, caught below, so
            				// nothing is stored or shown.
            				ret = Integer.parseInt(s);
            			}
            			reader.require(XmlReader.END_TAG, tagname);
            		}else if( "msg".equals(tagname) ){
            			reader.require(XmlReader.START_TAG, tagname);
            			reader.next();
            			String s = reader.readText();
            			if( s.length()>0 && !s.equals("null") ){
            				// Turns each literal backslash-n pair in the text into a real line
            				// break.
            				msg = s.replace("\\n", "\n");
            			}
            			reader.require(XmlReader.END_TAG, tagname);
            		}else if( "msg_version".equals(tagname) ){
            			reader.require(XmlReader.START_TAG, tagname);
            			reader.next();
            			String s = reader.readText();
            			if( s.length()>0 && !s.equals("null") ){
            				ver = s;
            			}
            			reader.require(XmlReader.END_TAG, tagname);
            		}
            	}
            	// Only code 0 replaces the stored row for this type and updates the view. If the
            	// reply had no msg element, an empty string is stored and shown.
            	if( ret==0 ){
            		Log.i(tag, "code=0,get new");
            		DatabaseHelper dbh = new DatabaseHelper(ChargeIntroActivity.this,"msg_db",null,1);
					dbh.delete(type);
					Long _id = dbh.insert(type,ver, msg);
					Log.i(tag, "insert ok num :"+_id);
					mText.setText(msg);
					dbh.close();
            	}
            	
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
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
	}
	private void GetMsg() {
		String serverPathString = Common.iServerUrl
		+ Common.iGetMsgPath();
		String xmlStr = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request><msg_type>"
			+ type + "</msg_type><msg_version>" + version
			+ "</msg_version></request>";
		
		RequestTask  rt = new RequestTask(this,serverPathString,xmlStr,"POST",this);
		rt.execute(serverPathString);
	}
	
	/**
	 * Reads the first row for type, taking version and the text from the string column, and
	 * returns null when no row exists. A failed column read is printed and leaves msg null, though
	 * version may already have changed. The cursor and database are closed before returning.
	 */
	private String getLocalMsg()
	{
		String msg = null;
		DatabaseHelper dbh = new DatabaseHelper(ChargeIntroActivity.this,"msg_db",null,1);
		Cursor c= dbh.getCursor(type);
		if(c!=null && c.moveToFirst()){
			try {
				version = c.getString(c.getColumnIndex("version"));
				msg = c.getString(c.getColumnIndex("string"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.i(tag, "get local ver :"+version);
			Log.i(tag, "get local msg :"+msg);
		}
		if (c != null) c.close();
		dbh.close();
		return msg;
	}
}
