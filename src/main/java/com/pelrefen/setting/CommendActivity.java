/*
 * Shows the recommendation instructions for message type 8, using the cached text from the local
 * message database and then asking the server for a newer one. getLocalMsg fills the screen and
 * the version field, and GetMsg posts type and version. RequestTask hands the XML reply to
 * postExecute, which replaces the cached row and the text when the reply's code is 0. The right
 * title button opens CommendNowActivity instead of refreshing, so the server is queried once per
 * creation.
 */
package com.pelrefen.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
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
 * 推荐说明
 */
public class CommendActivity extends Activity  implements RequestTaskInterface{
    
    private static final String tag = "CommendActivity";
    
    ProgressDialog progressDialog = null;
    
    
    String introMsg = "";
    /**
     * Sent as msg_version in the request. getLocalMsg overwrites it with the cached version, and
     * nothing else changes it afterwards.
     */
    String version ="1.0";
    /**
     * Message type key shared by the database lookup, the database replacement and the request
     * body.
     */
    int type = 8;
    
    private Button title_btn_back;
    private Button title_btn_ok;
    TextView mTitleView;
    TextView mText;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.commend);

        mTitleView = (TextView)findViewById(R.id.app_title_center);
        mTitleView.setText(R.string.app_commend_3);
        
        mText = (TextView)findViewById(R.id.commend_msg);
        String msg = getLocalMsg();
        // A cached text is shown at once with no dialog. Only an empty cache makes the user wait
        // behind the progress dialog.
        if( msg != null )
            mText.setText(msg);
        else
            progressDialog = ProgressDialog.show(CommendActivity.this, null, getString(R.string.app_more_progress_tip), true);
        // Must follow getLocalMsg; otherwise the request would always send the default "1.0".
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
        title_btn_ok.setText(R.string.app_commend_1);
        // Opens CommendNowActivity on top of this screen; this activity stays on the back stack.
        title_btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(CommendActivity.this, CommendNowActivity.class );
                startActivity(intent);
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
        // Fallbacks: a reply without code keeps -1 and writes nothing, and a reply without
        // msg_version stores "1.0" as the new version.
        String temp = "1.0";
        int temp_code =-1;
        String temp_msg= "";
        // The dialog is dismissed before this check, so an empty or failed reply still unblocks
        // the screen while leaving the old text.
        if ( result != null && result.length() > 0 ) {
            try {
                inputStream = new ByteArrayInputStream(result.getBytes("UTF-8"));
                reader = new InputStreamReader(inputStream, "UTF-8");
                XmlReader parser = new XmlReader(reader);
                
                // 2 = start tag, 3 = end tag, 1 = end of document
                parser.next();
                // The reply must open with Root and then ret. Only after those two start tags does
                // the loop look for the fields.
                parser.require(XmlReader.START_TAG, "Root");
                parser.next();
                parser.require(XmlReader.START_TAG, "ret");

                // Scans all remaining events; the name test picks out code, msg and msg_version,
                // and any other element is skipped.
                while(parser.next() != XmlReader.END_DOCUMENT) {
                    String name = parser.getName();
                    if("code".equals(name)){
                        parser.require(XmlReader.START_TAG, name);
                        parser.next();
                        String tem = parser.readText();
                        if( tem.length() > 0 ) {
                            // Text equal to "null" is ignored like an empty value. Non-numeric
                            // text throws NumberFormatException, which is caught below and skips
                            // the database write.
                            if(!tem.equals("null"))
                               temp_code = Integer.parseInt(tem);
                        }
                        parser.require(XmlReader.END_TAG, name);
                    }else if("msg".equals(name)){
                        parser.require(XmlReader.START_TAG, name);
                        parser.next();
                        String tem = parser.readText();
                        // Escaped newlines from the server become real ones, for example "a\nb"
                        // becomes two lines.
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
                
                // Code 0 is the only value that updates anything; with -1 or any other code the
                // cache and screen stay as they were.
                if(temp_code == 0 )//new
                {
                    Log.i(tag, "code=0,get new");
                    DatabaseHelper db = new DatabaseHelper( this, "msg_db", null , 1);
                    // Clears the stored entry for type 8 before inserting, so the cache keeps the
                    // newest text rather than an extra row.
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
                // Both streams are closed after any outcome, and a failure while closing is
                // ignored.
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
     * Reads the first cached row for type 8, returning its text or null when the cursor is null or
     * empty. As a side effect it sets the version field from the same row.
     */
    private String getLocalMsg(){
        
        String msg = null;
        DatabaseHelper db = new DatabaseHelper( this, "msg_db", null , 1);
        Cursor cursor = db.getCursor(type);
        
        if(cursor != null )
        if(cursor.moveToFirst()) {
            // Column read errors are logged and swallowed. version may already be updated while
            // msg remains null, which makes onCreate show the dialog.
            try{
                    version = cursor.getString(cursor.getColumnIndex("version"));
                    msg = cursor.getString(cursor.getColumnIndex("string"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.i(tag, "get local ver :" + version);
            Log.i(tag, "get local msg :" + msg);
        }
        // Cursor and helper are closed on every path, including when no row exists.
        if (cursor != null) cursor.close();
        db.close();
        return msg;
        
    }
}
