package com.pelrefen.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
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

/**
 * Call settings screen. Each of its three rows opens a dialog that changes Common and stores it
 * only when OK is pressed.
 */
public class CallSettingActivity  extends Activity {

	TextView mTitleView;
	private Button title_btn_back, title_btn_ok;
	ProgressDialog progressDialog = null;
	EditText oldPasswordText;
	EditText passwordText;
	EditText passwordText2;
	EditText numberText;
	
	private CornerListView cornerListView1 = null;

	/**
	 * These arrays are parallel, and the row position is the one tested in the click handler: 0
	 * is IP prefix and separator, 1 is call type, 2 is number display. Reordering one without the
	 * other and the handler mismatches them.
	 */
	int[] menu_image_array1 = { R.drawable.more_3g, R.drawable.more_bindcall,R.drawable.more_calldisp};
	int[] menu_name_array1 = { R.string.more_ipsz,R.string.more_bhfs ,R.string.more_showorhide};
	
	/**
	 * These hold the last choice tapped in a dialog. Common is set from them only when OK is
	 * pressed.
	 */
	int select_type = 0;
	int select_show_type = 0;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_settings); // 设置布局
		
		// 话机设置数据初始化
		Common.InitCallSetData(this, MODE_PRIVATE);
		select_type = Common.iCallType;
		select_show_type = Common.iCallShowNumber;

		mTitleView = (TextView) findViewById(R.id.app_title_center);
		mTitleView.setText(R.string.more_hjsz);// 设置标题内容

		title_btn_back = (Button) findViewById(R.id.title_btn1);
		title_btn_back.setVisibility(1);
		title_btn_back.setText(R.string.app_back_tip);
		title_btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		title_btn_ok = (Button) findViewById(R.id.title_btn4);
		title_btn_ok.setVisibility(1);
		title_btn_ok.setText(R.string.app_close_tip);
		title_btn_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		createListView1();
	}

	private void createListView1() {
		cornerListView1 = (CornerListView) findViewById(R.id.callsetting_list1);
		cornerListView1
				.setAdapter(getMenuAdapter(menu_name_array1, menu_image_array1));
		cornerListView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(position == 0){
					LayoutInflater inflater = LayoutInflater.from(CallSettingActivity.this);
					// 得到自定义对话框
					final View DialogView = inflater.inflate(R.layout.dialog_view, null);
					final EditText etPrf = (EditText) DialogView.findViewById(R.id.call_dialog_ipprf);
					final EditText etDiv = (EditText) DialogView.findViewById(R.id.call_dialog_ipdiv);
					// This refreshes Common before the fields are filled from it.
					Common.InitCallSetData(CallSettingActivity.this, MODE_PRIVATE);
					etPrf.setText(Common.iCallIPprf);
					etDiv.setText(Common.iCallIPdiv);
					// 创建对话框
					new AlertDialog.Builder(CallSettingActivity.this)
							.setTitle(CallSettingActivity.this.getString(R.string.more_ipsz)).setView(DialogView)
							.setPositiveButton(CallSettingActivity.this.getString(R.string.app_ok),
											new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,int which) {
											// Both fields are saved exactly as typed, empty text
											// included.
											Common.iCallIPprf = etPrf.getText().toString();
											Common.iCallIPdiv = etDiv.getText().toString();
											// Every OK in this screen runs both update calls, in
											// this order.
											Common.updateCallSetData(CallSettingActivity.this, MODE_PRIVATE);
			            					Common.updateSettingFile(CallSettingActivity.this, MODE_PRIVATE);
										}
									})
							.setNegativeButton(CallSettingActivity.this.getString(R.string.app_cancel),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,int which) {

										}
									}).create().show();
				}else if(position == 1){
					Common.InitCallSetData(CallSettingActivity.this, MODE_PRIVATE);
					select_type = Common.iCallType;
					// 创建对话框
					new AlertDialog.Builder(CallSettingActivity.this)
						.setTitle(CallSettingActivity.this.getString(R.string.more_bhfs))
						.setSingleChoiceItems(R.array.call_setting,
								Common.iCallType,
								new DialogInterface.OnClickListener() {
	
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// This only records the tap. Closing the dialog without OK
										// leaves Common unchanged.
										select_type = which;
									}
								})
						.setPositiveButton(
								CallSettingActivity.this.getString(R.string.app_ok),
								new DialogInterface.OnClickListener() {
	
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										Common.iCallType = select_type;
										//更新本地数据
			            				Common.updateCallSetData(CallSettingActivity.this, MODE_PRIVATE);
			            				Common.updateSettingFile(CallSettingActivity.this, MODE_PRIVATE);
									}
								}).create().show();
				}else if(position == 2){
					Common.InitCallSetData(CallSettingActivity.this, MODE_PRIVATE);
					select_show_type = Common.iCallShowNumber;
					// 创建对话框
					new AlertDialog.Builder(CallSettingActivity.this)
					.setTitle(CallSettingActivity.this.getString(R.string.more_showorhide))
					.setSingleChoiceItems(R.array.call_show_setting,
							Common.iCallShowNumber,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									select_show_type = which;
								}
							})
						.setPositiveButton(
								CallSettingActivity.this.getString(R.string.app_ok),
								new DialogInterface.OnClickListener() {
	
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										Common.iCallShowNumber = select_show_type;
										//更新本地数据
			            				Common.updateCallSetData(CallSettingActivity.this, MODE_PRIVATE);
			            				Common.updateSettingFile(CallSettingActivity.this, MODE_PRIVATE);
									}
								}).create().show();
				}
			}
		});
	}

	private SimpleAdapter getMenuAdapter(int[] menuNameArray,
			int[] imageResourceArray) {
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		// The loop runs over the name array, so the image array must be at least as long or this
		// throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < menuNameArray.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			String title = getApplicationContext().getString(menuNameArray[i]);
			// These keys must match the from-array below. Each key is bound to the view id at the
			// same index.
			map.put("title", title);
			map.put("img", imageResourceArray[i]);
			data.add(map);
		}
		SimpleAdapter simpleAdapter = new SimpleAdapter(this, data,
				R.layout.more_list_item,
				new String[] { "title", "img" }, new int[] { R.id.title, R.id.img });
		return simpleAdapter;
	}
}
