/*
 * Shows an account menu of three entries built from parallel name and icon arrays. The first entry
 * opens ChangePasswordActivity, but only once a phone number is known; otherwise it shows a toast.
 * The second opens FindPasswordActivity. The third asks for confirmation, then blanks the account
 * fields in Common and saves them to the settings file.
 */
package com.pelrefen.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrefen.Common;
import com.pelrefen.CornerListView;
import com.pelrefen.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AccountManagerActivity extends  Activity {
	private Button title_btn_back;
	private Button title_btn_ok;
	TextView mTitleView;
	EditText numberText;
	EditText passwordText;
	EditText passwordText2;
	EditText oldPasswordText;
	ProgressDialog progressDialog = null;
	private CornerListView cornerListView1 = null; 
	//账号管理菜单图片路径集合 
	int[] menu_image_array1 = { 
			R.drawable.more_updatepwd,
			R.drawable.more_findpwd, 
			R.drawable.more_change_accout1 
	}; 
	//账号管理菜单名称集合 
	int[] menu_name_array1 = { 
			R.string.more_title_4,
			R.string.more_title_5, 
			R.string.more_title_7
	}; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.accountmanager);
		mTitleView = (TextView) findViewById(R.id.app_title_center);
		mTitleView.setText(R.string.more_title_15);
		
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
		
		createListView1();
	}
	
	private void createListView1(){ 
		cornerListView1 = (CornerListView)findViewById(R.id.account_list1);
        cornerListView1.setAdapter(getMenuAdapter(menu_name_array1, menu_image_array1)); 
        cornerListView1.setOnItemClickListener(new AdapterView.OnItemClickListener(){ 
            @Override 
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
            	// 0, 1 and 2 follow the order of the menu arrays.
            	if(position == 0){
            		// If no number is known, the settings file is reloaded once and the number is
            		// checked again. A number that is still empty gives the toast and no
            		// navigation.
            		if(Common.iMyPhoneNumber.length() == 0){
            			Common.InitSettingsFile(getApplicationContext(), MODE_PRIVATE);
            		}
            		if(Common.iMyPhoneNumber.length() == 0){
            	    	String tip = getApplicationContext().getString(R.string.app_tip_bangding);
            	    	Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show(); 
            		}else{
            			Intent intent = new Intent();
                		intent.setClass(AccountManagerActivity.this, ChangePasswordActivity.class);
        				startActivity(intent);
            		}

            	}else if(position == 1){
            		Intent intent = new Intent();
                    intent.setClass(AccountManagerActivity.this, FindPasswordActivity.class);
                    startActivity(intent);
            	}else if (position == 2){
            		logout();
            	}
            }            
        });  
    } 
	
	   //设置适配器 
    private SimpleAdapter getMenuAdapter(int[] menuNameArray, int[] imageResourceArray) { 
        ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>(); 
        for(int i=0; i<menuNameArray.length; i++) { 
            HashMap<String, Object> map = new HashMap<String, Object>(); 
            //列表项对应的值是从资源文件中获取
            String title = getApplicationContext().getString(menuNameArray[i]);
            map.put("title", title); 
            map.put("img", imageResourceArray[i]); 
            data.add(map); 
        } 
        //创建适配器
        SimpleAdapter simpleAdapter = new SimpleAdapter(this, data, R.layout.more_list_item, 
        		new String[] {"title", "img"}, new int[] {R.id.title, R.id.img}); 
        return simpleAdapter; 
    }

    /**
     * Shows an OK/Cancel dialog. Only OK calls logout_ok; Cancel just closes the dialog.
     */
    protected void logout()
    {
    	String title = getString(R.string.app_tip);
    	String content = getString(R.string.app_logout);
    	String ok = getString(R.string.app_ok);
    	String cancel = getString(R.string.app_cancel);
    	
		new AlertDialog.Builder(AccountManagerActivity.this)
        .setTitle(title)
        .setMessage(content)
        .setPositiveButton(ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialoginterface, int i) {
            	logout_ok();
            	
            }
        })
        .setNegativeButton(cancel,
              new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialoginterface, int i) {
                  
                  }
              })
        .show();    	
    }
    
	/**
	 * Blanks the number, account and password held in Common and persists them through
	 * Common.updateSettingFile. This activity stays open afterwards.
	 */
	private void logout_ok(){
		Common.iMyPhoneNumber = "";
		Common.iAccount = "";
		Common.iPassword = "";
		Common.updateSettingFile(this, MODE_PRIVATE);
	}
	
	
}
