/*
 * Shows a titled list of five menu rows built from two parallel resource arrays and routes each
 * tap. The first four rows open ChongzhiActivity with a Bundle under the extra key "key", holding
 * an integer m_Type and the row's label as m_Name, but only when Common.iMyPhoneNumber is
 * non-empty; otherwise a toast shows the app_tip_bangding string. The fifth row opens
 * NewFavourableActivity with no phone-number check.
 */
package com.pelrefen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrefen.setting.NewFavourableActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class ChongZhiListActivity extends Activity {
	private TextView mTitleView = null;
	/**
	 * Row icons, indexed in step with menu_name_array; getMenuAdapter reads both with the same
	 * index, so this array must be at least as long as the name array or building the adapter
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private int[] menu_image_array = {R.drawable.ka_icon_14, R.drawable.ka_icon_15, R.drawable.ka_icon_3, R.drawable.yaloeka, R.drawable.more_new_info};
	/**
	 * Row labels as string resource ids; the click listener also reads this array by position to
	 * send the tapped label on as m_Name, so reordering it changes both the list and the next
	 * screen's title.
	 */
	private int[] menu_name_array = {R.string.app_chongzhika_1, R.string.app_chongzhika_2, R.string.app_chongzhika_4, R.string.app_chongzhika_3, R.string.more_title_1};
	private CornerListView cornerListView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chongzhilist);

		String myTitle = getString(R.string.chongzhi_zhcz);
		mTitleView = (TextView) findViewById(R.id.index_center_tx2);
		mTitleView.setVisibility(View.VISIBLE);

		if(myTitle != null) {
			mTitleView.setText(myTitle);
		}

		cornerListView = (CornerListView) findViewById(R.id.chongzhi_list);

		cornerListView.setAdapter(getMenuAdapter(menu_name_array, menu_image_array));
		cornerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String name = null;
				Intent intent;
				Bundle bundle;

				// Positions map to m_Type values as 0 to 1, 1 to 2, 2 to 4 and 3 to 3; the third
				// and fourth rows are not in numeric order, so keep this mapping when rows move.
				if(position == 0) {
					// When the number is empty, Common.InitSettingsFile is called and the check is
					// repeated below, so the toast appears only if the number is still empty after
					// that call.
					if(Common.iMyPhoneNumber.length() == 0) {
						Common.InitSettingsFile(getApplicationContext(), MODE_PRIVATE);
					}

					if(Common.iMyPhoneNumber.length() == 0) {
						String tip = getApplicationContext().getString(R.string.app_tip_bangding);
						Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
					} else {
						name = getApplicationContext().getString(menu_name_array[position]);
						intent = new Intent();
						bundle = new Bundle();
						bundle.putInt("m_Type", 1);
						bundle.putString("m_Name", name);
						// ChongzhiActivity reads m_Type and m_Name back from the Bundle stored
						// under "key", so these key names must stay in step with it.
						intent.putExtra("key", bundle);
						intent.setClass(ChongZhiListActivity.this, ChongzhiActivity.class);
						ChongZhiListActivity.this.startActivity(intent);
					}
				} else if(position == 1) {
					if(Common.iMyPhoneNumber.length() == 0) {
						Common.InitSettingsFile(getApplicationContext(), MODE_PRIVATE);
					}

					if(Common.iMyPhoneNumber.length() == 0) {
						String tip = getApplicationContext().getString(R.string.app_tip_bangding);
						Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
					} else {
						name = getApplicationContext().getString(menu_name_array[position]);
						intent = new Intent();
						bundle = new Bundle();
						bundle.putInt("m_Type", 2);
						bundle.putString("m_Name", name);
						intent.putExtra("key", bundle);
						intent.setClass(ChongZhiListActivity.this, ChongzhiActivity.class);
						ChongZhiListActivity.this.startActivity(intent);
					}
				} else if(position == 2) {
					if(Common.iMyPhoneNumber.length() == 0) {
						Common.InitSettingsFile(getApplicationContext(), MODE_PRIVATE);
					}

					if(Common.iMyPhoneNumber.length() == 0) {
						String tip = getApplicationContext().getString(R.string.app_tip_bangding);
						Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
					} else {
						name = getApplicationContext().getString(menu_name_array[position]);
						intent = new Intent();
						bundle = new Bundle();
						bundle.putInt("m_Type", 4);
						bundle.putString("m_Name", name);
						intent.putExtra("key", bundle);
						intent.setClass(ChongZhiListActivity.this, ChongzhiActivity.class);
						ChongZhiListActivity.this.startActivity(intent);
					}
				} else if(position == 3) {
					if(Common.iMyPhoneNumber.length() == 0) {
						Common.InitSettingsFile(getApplicationContext(), MODE_PRIVATE);
					}

					if(Common.iMyPhoneNumber.length() == 0) {
						String tip = getApplicationContext().getString(R.string.app_tip_bangding);
						Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
					} else {
						name = getApplicationContext().getString(menu_name_array[position]);
						intent = new Intent();
						bundle = new Bundle();
						bundle.putInt("m_Type", 3);
						bundle.putString("m_Name", name);
						intent.putExtra("key", bundle);
						intent.setClass(ChongZhiListActivity.this, ChongzhiActivity.class);
						ChongZhiListActivity.this.startActivity(intent);
					}
				} else if(position == 4) {
					// The last row skips the phone-number check and passes no extras.
					Intent inetnt = new Intent();
					inetnt.setClass(getApplicationContext(), NewFavourableActivity.class);
					ChongZhiListActivity.this.startActivity(inetnt);
				}
			}
		});
	}

	/**
	 * Builds one HashMap per menu entry, keyed "title" (resolved string) and "img" (drawable id);
	 * the from and to arrays bind those keys to R.id.title and R.id.img in more_list_item by
	 * index. Example: i = 0 stores getString(R.string.app_chongzhika_1) and R.drawable.ka_icon_14
	 * for the first row. An empty name array gives an empty list.
	 */
	private SimpleAdapter getMenuAdapter(int[] menuNameArray, int[] imageResourceArray) {
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();

		int size = menuNameArray.length;
		for (int i = 0; i < size; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			String title = getString(menuNameArray[i]);
			map.put("title", title);
			map.put("img", imageResourceArray[i]);
			data.add(map);
		}

		SimpleAdapter simpleAdapter = new SimpleAdapter(this, data,
				R.layout.more_list_item, new String[] { "title", "img" },
				new int[] { R.id.title, R.id.img });

		return simpleAdapter;
	}
}
