/*
 * Shows a two-row settings list for calls and lets the user choose a call mode and a
 * number-display option, each in a single-choice dialog. Current values come from shared fields in
 * Common, filled by Common.InitCallSetData. A confirmed choice is written back to those fields and
 * saved with Common.updateCallSetData and Common.updateSettingFile. Dialog indexes differ from the
 * stored call type: index 0 stands for iCallType 0 and index 1 for iCallType 2, so the activity
 * translates both ways. Both title buttons only close the screen.
 */
package com.pelrefen.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.pelrefen.Common;
import com.pelrefen.CornerListView;
import com.pelrefen.R;

import java.util.ArrayList;
import java.util.HashMap;

public class CallSettingActivity2 extends Activity {

	TextView mTitleView;
	ProgressDialog progressDialog = null;
	EditText oldPasswordText,passwordText,passwordText2;
	EditText numberText;

	private Button title_btn_ok,title_btn_back;
	
	private CornerListView cornerListView1 = null;
	
		
	/**
	 * Parallel to menu_name_array1: entry i of each array forms list row i, so both must keep the
	 * same length and order; row 0 opens the call-mode dialog and row 1 the display dialog.
	 */
	int[] menu_image_array1 = { R.drawable.more_bindcall,R.drawable.more_calldisp };
	int[] menu_name_array1 = {  R.string.more_bhfs, R.string.more_showorhide };

	/**
	 * Checked index in the call-mode dialog, not the stored value: 0 maps to iCallType 0 and 1 to
	 * iCallType 2.
	 */
	int select_type=0;
	/**
	 * Checked index in the number-display dialog; unlike select_type it equals
	 * Common.iCallShowNumber directly.
	 */
	int select_show_type=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_settings);
		
		// Must run before the mapping below so the Common fields hold saved values. Any iCallType
		// other than 0 or 2 leaves select_type at 0, so the first option is checked.
		Common.InitCallSetData(CallSettingActivity2.this, MODE_PRIVATE);
		if( Common.iCallType == 0 ){
			select_type = 0;
		}else if(Common.iCallType == 2 ){
			select_type = 1;
		}
		select_show_type=Common.iCallShowNumber;

        mTitleView = (TextView) findViewById(R.id.app_title_center);
        mTitleView.setText(R.string.more_hjsz);
        
        title_btn_back = (Button) findViewById(R.id.title_btn1);
        title_btn_back.setVisibility(1);
        title_btn_back.setText(R.string.app_back_tip);
        title_btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CallSettingActivity2.this.finish();
			}
		});
        
        title_btn_ok = (Button) findViewById(R.id.title_btn4);
        title_btn_ok.setVisibility(1);
        title_btn_ok.setText(R.string.app_close_tip);
        title_btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CallSettingActivity2.this.finish();
			}
		});
		
		createListView1();
	}
	
	private void createListView1(){
		cornerListView1 = (CornerListView)findViewById(R.id.callsetting_list1);
		cornerListView1.setAdapter(getMenuAdapter(menu_name_array1, menu_image_array1));
		cornerListView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if( position ==0 ){
					// Reloads saved values but, unlike row 1, does not reset select_type, so the
					// dialog opens on the index last picked in this activity.
					Common.InitCallSetData(CallSettingActivity2.this, MODE_PRIVATE);
					new AlertDialog.Builder(CallSettingActivity2.this)
					.setTitle(getString(R.string.more_bhfs))
					.setSingleChoiceItems(R.array.call_setting2	, select_type, new DialogInterface.OnClickListener() {
							    		@Override
									public void onClick(DialogInterface dialog, int which) {
							    			select_type = which;
								    	}
									}).setPositiveButton(getString(R.string.app_ok), new DialogInterface.OnClickListener() {
								    	@Override
								        public void onClick(DialogInterface dialog, int whichButton) {
								    		// Translates the index back: 0 gives iCallType 0 and 1
								    		// gives iCallType 2; any other index leaves iCallType
								    		// as it was before saving.
								    		if( select_type == 0 ){
								    			Common.iCallType = 0;
								    		}
								    		else if( select_type == 1 ){
								    			Common.iCallType = 2;
								    		}
								    		Common.updateCallSetData(CallSettingActivity2.this, MODE_PRIVATE);
								    		Common.updateSettingFile(CallSettingActivity2.this, MODE_PRIVATE);
							        	}						
									}).create().show();   			
				}
				else if( position ==1 ){
					Common.InitCallSetData(CallSettingActivity2.this, MODE_PRIVATE);
					// Resetting from the saved value drops a pick left by a dismissed dialog, and
					// OK with no new click stores the current value again.
					select_show_type = Common.iCallShowNumber;
					new AlertDialog.Builder(CallSettingActivity2.this)
					.setTitle(getString(R.string.more_showorhide))
					.setSingleChoiceItems(R.array.call_show_setting	, Common.iCallShowNumber, new DialogInterface.OnClickListener() {
							    		@Override
									public void onClick(DialogInterface dialog, int which) {
							    			select_show_type = which;
								    	}
									}).setPositiveButton(getString(R.string.app_ok), new DialogInterface.OnClickListener() {
								    	@Override
								        public void onClick(DialogInterface dialog, int whichButton) {
								    		Common.iCallShowNumber = select_show_type;
								    		Common.updateCallSetData(CallSettingActivity2.this, MODE_PRIVATE);
								    		Common.updateSettingFile(CallSettingActivity2.this, MODE_PRIVATE);
							        	}						
									}).create().show();   			
				}
			}
		});
	}
	/**
	 * Builds one row map per name, with title holding the resolved string and img the drawable id;
	 * SimpleAdapter binds these keys to R.id.title and R.id.img in more_list_item.
	 * imageResourceArray must be at least as long as menuNameArray, or the loop throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private SimpleAdapter getMenuAdapter(int[] menuNameArray, int[] imageResourceArray)  
	{
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < menuNameArray.length; i++) 
		{
			HashMap<String, Object> map = new HashMap<String, Object>();
			Context context = getApplicationContext();
			String title = context.getString(menuNameArray[i]);
			map.put("title", title);
			map.put("img", imageResourceArray[i]);
			data.add(map);
		}
		SimpleAdapter simpleAdapter = new SimpleAdapter(this, data, R.layout.more_list_item,new String[] { "title", "img" }, new int[] { R.id.title, R.id.img });
		return simpleAdapter;
	}
}
