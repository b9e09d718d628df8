/*
 * Shows the recharge instruction text, first from the local message database and then from the
 * server. onCreate reads the cached row for message type 1 through getLocalMsg, which also sets
 * the version field, and then GetMsg posts that type and version. RequestTask hands the XML reply
 * to postExecute. When the reply's code is 0, the new text replaces both the cached row and the
 * screen text.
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

/***
 * 充值说明
 */
public class ChongzhiIntroActivity extends Activity  implements RequestTaskInterface{
    
    private static final String tag = "CZSMActivity";
    
    String introMsg = "";
    ProgressDialog progressDialog = null;
    
    /**
     * Version sent with each request. It stays "1.0" until getLocalMsg reads a cached row, and
     * postExecute never changes it, so a refresh sends the version read at creation.
     */
    String version ="1.0";
    /**
     * Key for the message row that is read, replaced and requested; getLocalMsg, postExecute and
     * GetMsg all use it.
     */
    int type = 1;//1公有的短信充值说明
    
    private Button title_btn_back;
    private Button title_btn_ok;
    TextView mTitleView;
    TextView mText;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.chongzhi_intro);

        mTitleView = (TextView)findViewById(R.id.app_title_center);
        mTitleView.setText(R.string.chongzhi_czksm);
        
        mText = (TextView)findViewById(R.id.chongzhi_msg);
        String msg = getLocalMsg();
        // The progress dialog appears only when nothing is cached. With cached text, the old
        // message stays visible while the request runs.
        if( msg != null )
            mText.setText(msg);
        else
            progressDialog = ProgressDialog.show(ChongzhiIntroActivity.this, null, getString(R.string.app_more_progress_tip), true);
        
        // Runs after getLocalMsg so the request carries the cached version rather than "1.0".
        GetMsg();
        title_btn_back = (Button)findViewById(R.id.title_btn1);
        title_btn_back.setVisibility(View.VISIBLE);
        title_btn_back.setText(R.string.app_back_tip);
        title_btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        title_btn_ok = (Button)findViewById(R.id.title_btn4);
        title_btn_ok.setVisibility(View.VISIBLE);
        title_btn_ok.setText(R.string.app_refurbish_tip);
        title_btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refresh shows no progress dialog, and the text changes only if the reply has
                // code 0.
                GetMsg();
            }
        });
    }
    
    @Override
    public void postExecute(String result)
    {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        InputStreamReader reader = null;
        ByteArrayInputStream inputStream = null;
        // Defaults for fields missing from the reply: temp_code -1 means nothing is written, and a
        // missing msg_version is stored as "1.0".
        String temp = "1.0";
        int temp_code =-1;
        String temp_msg= "";
        // A null or empty reply leaves the screen and database untouched, though the dialog is
        // already dismissed.
        if ( result != null && result.length() > 0 ) {
            try {
                inputStream = new ByteArrayInputStream(result.getBytes("UTF-8"));
                reader = new InputStreamReader(inputStream, "UTF-8");
                XmlReader parser = new XmlReader(reader);
                
                // 2 = start tag, 3 = end tag, 1 = end of document
                parser.next();
                parser.require(XmlReader.START_TAG, "Root");
                parser.next();
                parser.require(XmlReader.START_TAG, "ret");

                // Reads events up to the end of the document; only code, msg and msg_version
                // elements are handled, and other tags are passed over.
                while(parser.next() != XmlReader.END_DOCUMENT) {
                    String name = parser.getName();
                    if("code".equals(name)){
                        parser.require(XmlReader.START_TAG, name);
                        parser.next();
                        String tem = parser.readText();
                        if( tem.length() > 0 ) {
                            // The literal text "null" counts as empty and keeps the default. A
                            // non-numeric code throws NumberFormatException, which is caught
                            // below, so nothing is stored.
                            if(!tem.equals("null"))
                               temp_code = Integer.parseInt(tem);
                        }
                        parser.require(XmlReader.END_TAG, name);
                    }else if("msg".equals(name)){
                        parser.require(XmlReader.START_TAG, name);
                        parser.next();
                        String tem = parser.readText();
                        // Turns each two-character backslash-n into a real line break, so "Step
                        // 1\nStep 2" shows on two lines.
                        if( tem.length() > 0 )
                            if(!tem.equals("null"))
                                temp_msg = tem.replace("\\n", "\n");
                        parser.require(XmlReader.END_TAG, name);
                    }else if("msg_version".equals(name)){
                        parser.require(XmlReader.START_TAG, name);
                        parser.next();
                        String tem = parser.readText();
                        if( tem.length() > 0 )
                            if(!tem.equals("null"))
                                temp = tem;
                        parser.require(XmlReader.END_TAG, name);
                    }
                }
                
                // Only code 0 counts as new content; any other code, including the default -1,
                // keeps the cached text.
                if(temp_code == 0 )//new
                {
                    Log.i(tag, "code=0,get new");
                    DatabaseHelper db = new DatabaseHelper( this, "msg_db", null , 1);
                    // Deleting before inserting replaces the cached entry for this type instead of
                    // adding a second one.
                    db.delete( type);
                    Long ret = db.insert(type, temp, temp_msg);
                    Log.i(tag, "insert ok num :" + ret);
                    mText.setText( temp_msg);
                    db.close();
                }
                
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } finally {
                // Both streams are closed and close errors are ignored, since the reply has
                // already been handled.
                try {
                    if (reader != null)
                        reader.close();
                    if (inputStream != null)
                        inputStream.close();
                } catch (IOException e) {
                }
            }
        }
        
    }

    private void GetMsg( )
    {
        String accessURL = Common.iServerUrl + Common.iGetMsgPath();
        String httpBody = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<request>"
                + "<msg_type>" + type + "</msg_type>"
                + "<msg_version>" + version + "</msg_version>"
                + "</request>";
        
        String      task_url = accessURL ;
        RequestTask task_req = new RequestTask( this, accessURL,
                httpBody, "POST", this );
        task_req.execute(task_url);
        
    }

    /**
     * Returns the cached message for this type, or null when there is no cursor or no row. As a
     * side effect it loads the cached version into the version field.
     */
    private String getLocalMsg(){
        
        String msg = null;
        DatabaseHelper db = new DatabaseHelper( this, "msg_db", null , 1);
        Cursor cursor = db.getCursor(type);
        
        if( cursor != null )
        if(cursor.moveToFirst()) {
            // A failed column read is only logged. In that case version may already be set while
            // msg stays null, so onCreate still shows the progress dialog.
            try{
                    version = cursor.getString(cursor.getColumnIndex("version"));
                    msg = cursor.getString(cursor.getColumnIndex("string"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.i(tag, "get local ver :" + version);
            Log.i(tag, "get local msg :" + msg);
        }
        if (cursor != null) cursor.close();
        db.close();
        return msg;
        
    }
}
