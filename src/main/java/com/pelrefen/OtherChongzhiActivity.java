/*
 * Lists recharge methods from the PayListXml passed in the intent as "paylistXml", each with an
 * icon chosen by its type, next to a phone-number input. Tapping a method first checks the number
 * against a mobile-number pattern and shows an error toast if it fails. Type "3" opens
 * ChongzhiIPCardActivity with m_-prefixed keys, and any other type opens ChongZhiListSubActivity
 * with the chosen Paylist entry attached. The title comes from the "key" bundle, and both
 * title-bar buttons simply close the screen.
 */
package com.pelrefen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrefen.domxml.PayListXml;
import com.pelrefen.domxml.Paylist;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 目的：其他充值方式
 */


public class OtherChongzhiActivity extends Activity {
	private static String TAG = "OtherChongzhiActivity";
	private Button title_btn_back;
	private Button title_btn_ok;
	private TextView mTitleView;
	private EditText inputtelphoneNum;
	private String mTitle;
	private String mType;
	private CornerListView cornerListView = null;
	/**
	 * Feeds both the adapter rows and the click handler, so a row's position is also its index in
	 * payList.
	 */
	private PayListXml payListXml = null;

	private void init() {
		setContentView(R.layout.other_chongzhi_ui);

		Intent intent = getIntent();

		inputtelphoneNum = (EditText)findViewById(R.id.inputtelphoneNum);

		if (intent != null) {

			Bundle bundle = intent.getBundleExtra("key");
			// init expects this extra to be present, because its payList builds the list below.
			payListXml = (PayListXml)intent.getParcelableExtra("paylistXml");
			if(bundle != null)
			{
				mTitle = bundle.getString("title");
				mType = bundle.getString("type");

				mTitleView = (TextView) findViewById(R.id.app_title_center);
				mTitleView.setVisibility(View.VISIBLE);
				if(mTitle != null)
					mTitleView.setText(mTitle);
			}
		}

		title_btn_back = (Button)this.findViewById(R.id.title_btn1);
		title_btn_back.setVisibility(View.VISIBLE);	
		title_btn_back.setText(R.string.app_back_tip);
		title_btn_back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v){
				OtherChongzhiActivity.this.finish();
			}
		});

		title_btn_ok = (Button)this.findViewById(R.id.title_btn4);
		title_btn_ok.setVisibility(View.VISIBLE);	
		title_btn_ok.setText(R.string.app_close_tip);
		title_btn_ok.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v){
				OtherChongzhiActivity.this.finish();
			}
		});

		cornerListView = (CornerListView)this.findViewById(R.id.other_chongzhi_list);
		cornerListView.setAdapter(getMenuAdapter(payListXml.payList));
		cornerListView.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes payList directly, since getMenuAdapter adds one row per entry
				// in the same order.
				Paylist mInfo = payListXml.payList.get(position);
				String telphone = inputtelphoneNum.getText().toString().trim();
				if (isPhoneNumberValid(telphone)) {
					if (mInfo != null) {
						String title = mInfo.title;
						String type = mInfo.type;

						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						// Type "3" uses the keys m_mtype and m_title and omits the Paylist entry;
						// every other type uses type and title and attaches the entry under
						// "paylist".
						if (type != null && type.equals("3")) {
							bundle.putString("m_mtype", type);
							bundle.putString("m_title", title);
							bundle.putString("phoneNum", telphone);
							intent.putExtra("key", bundle);

							intent.setClass(OtherChongzhiActivity.this, ChongzhiIPCardActivity.class);
							startActivity(intent);
						}else {
							bundle.putString("type", type);
							bundle.putString("title", title);
							intent.putExtra("key", bundle);
							intent.putExtra("paylist", mInfo);
							bundle.putString("phoneNum", telphone);
							intent.setClass(OtherChongzhiActivity.this, ChongZhiListSubActivity.class);
							startActivity(intent);
						}
					}
				}else {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.chongzhi_input_number_error), Toast.LENGTH_SHORT).show();
				}

			}

		});

	}

	/**
	 * Accepts exactly eleven characters: 13 plus any digit, 15 plus a digit other than 4, or 18
	 * plus a character from [0,5-9], followed by eight digits. For example, 13812345678 passes,
	 * 15412345678 fails on the 4, and a ten-digit number fails on length.
	 */
	private boolean isPhoneNumberValid(String phoneNumber)  
	{  
		boolean isValid = false;  
		String expression = "^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$";  
		CharSequence inputStr = phoneNumber;  
		Pattern pattern = Pattern.compile(expression);  
		Matcher matcher = pattern.matcher(inputStr);  
		if(matcher.matches())  
		{  
			isValid = true;  
		}  
		return isValid;  
	}  

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		init();
	}

	/**
	 * Builds one row map per Paylist with the keys title and img, bound to R.id.title and
	 * R.id.img; a null list gives an empty adapter.
	 */
	private SimpleAdapter getMenuAdapter(List<Paylist> pList) {

		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		if (pList != null) {
			for (int i = 0; i < pList.size(); i ++) {
				final HashMap<String, Object> map = new HashMap<String, Object>();

				String title = pList.get(i).title;
				// A missing title becomes "" so that the row shows blank text.
				if (title == null) {
					title = "";
				}
				String type = pList.get(i).type;
				if (type == null) {
					type = "";
				}
				map.put("title", title);

				// Types 1, 2, 3, 4, 6 and 8 each map to a set icon. Any other type, including a
				// missing one turned into "", gets the same icon as type 3.
				if (type != null && type.equals("6")) {
					map.put("img", R.drawable.ka_icon_6);
				}else if (type != null && type.equals("3")) {
					map.put("img", R.drawable.yaloeka);
				}else if (type != null && type.equals("1")) {
					map.put("img", R.drawable.ka_icon_14);
				}else if (type != null && type.equals("2")) {
					map.put("img", R.drawable.ka_icon_15);
				}else if (type != null && type.equals("4")) {
					map.put("img", R.drawable.ka_icon_3);
				}else if (type != null && type.equals("8")) {
					map.put("img", R.drawable.ka_icon_8);
				}else {
					map.put("img", R.drawable.yaloeka);
				}

				data.add(map);
			}
		}

		final SimpleAdapter simpleAdapter = new SimpleAdapter(this, data,
				R.layout.more_list_item, new String[] { "title", "img" }, new int[] {
						R.id.title, R.id.img });

		return simpleAdapter;
	}

}
