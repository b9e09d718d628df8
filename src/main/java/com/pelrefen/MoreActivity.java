/*
 * Builds a menu screen of rounded lists and runs an in-app update: a GET to the update path,
 * parsing of the XML reply, download of the APK and hand-off to the package installer. onCreate
 * wires the header call button and the lists; each row click either starts another screen or calls
 * submitUpdate. Both network tasks report back through the one postExecute callback, which tells
 * them apart by request_type, so submitUpdate has to run before submitDownloadAPK. A polling
 * thread feeds the download progress dialog from counters in Common and stops once postExecute
 * sets isDownloadFinish.
 */
package com.pelrefen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrefen.http.DownloadRequestTask;
import com.pelrefen.http.RequestTask;
import com.pelrefen.http.RequestTaskInterface;
import com.pelrefen.setting.AboutActivity;
import com.pelrefen.setting.AccountManagerActivity;
import com.pelrefen.setting.BalanceActivity;
import com.pelrefen.setting.BangDingActivity;
import com.pelrefen.setting.CallSettingActivity;
import com.pelrefen.setting.CallSettingActivity2;
import com.pelrefen.setting.ChargeIntroActivity;
import com.pelrefen.setting.CommendActivity;
import com.pelrefen.setting.HelpActivity;
import com.pelrefen.setting.NewFavourableActivity;
import com.pelrefen.tools.XmlReader;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class MoreActivity extends Activity implements RequestTaskInterface{
	
	private static final String TAG = "MoreActivity";
	
	TextView mTitleView;
	TextView mlyView;
	LinearLayout lyButton;
	
	/**
	 * Icons and labels are paired by index, so each image array must have at least as many entries
	 * as the name array it is passed with to getMenuAdapter.
	 */
	int[] menu_image_array1 = {R.drawable.more_new_info, 
			R.drawable.more_make_moeny};
	int[] menu_image_array2 = {R.drawable.more_balance_inquiry,
			R.drawable.more_bindcall,
			R.drawable.more_calldisp};
	
	int[] menu_image_array3 = {R.drawable.more_hotline};
	
	int[] menu_image_array4 = {
			R.drawable.more_tariff,
			R.drawable.more_upgrade,
			R.drawable.more_official_website,
			R.drawable.more_about,
			R.drawable.more_help};
	
	int[] menu_image_array4_1 = {
			R.drawable.more_tariff,
			R.drawable.more_upgrade,
			R.drawable.more_about,
			R.drawable.more_help};
	
	int[] menu_name_array1 = {
			R.string.more_title_1,
			R.string.more_title_2};
	
	int[] menu_name_array2 = {
			R.string.more_title_3,
			R.string.more_title_6,
			R.string.more_title_15};
	
	int[] menu_name_array3 = {
			R.string.more_hjsz};
	
	/**
	 * The _1 variants drop the website row, so About and Help move from positions 3 and 4 up to 2
	 * and 3; the click handlers hard-code these positions.
	 */
	int[] menu_name_array4 = {
			R.string.more_title_8,
			R.string.more_title_11,
			R.string.more_title_10,
			R.string.more_title_13,
			R.string.more_title_14};
	
	int[] menu_name_array4_1 = {
			R.string.more_title_8,
			R.string.more_title_11,
			R.string.more_title_13,
			R.string.more_title_14};
	
	private CornerListView cornerListView1 = null;
	private CornerListView cornerListView2 = null;
	private CornerListView cornerListView3 = null;
	private CornerListView cornerListView5 = null;
	
	/**
	 * Set by submitDownloadAPK and read by postExecute to check, delete or install the downloaded
	 * file.
	 */
	private String apk_file = "";
	/**
	 * Written by postExecute on the main thread and read by the polling thread, hence volatile so
	 * the thread sees the change.
	 */
	private volatile boolean isDownloadFinish = false;
	private ProgressDialog progressDialog = null;
	/**
	 * 1 while the update check runs and 2 while the APK downloads; postExecute branches on it
	 * because both tasks share that callback.
	 */
	private int request_type = 1;
	private String apk_url = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.more);
		
		mTitleView = (TextView)findViewById(R.id.index_center_tx);
		mTitleView.setVisibility(View.VISIBLE);
		mTitleView.setText(R.string.bar_more);
		
		mlyView = (TextView)findViewById(R.id.index_btn_tx);
		mlyView.setVisibility(View.VISIBLE);
		mlyView.setText(R.string.index_call_kf);
		
		lyButton = (LinearLayout)findViewById(R.id.index_btn_ly);
		lyButton.setVisibility(View.VISIBLE);
		// Sets the shared Common.iTempUseSystemTel flag, then dials Common.serviceTel with
		// ACTION_CALL, which places the call directly rather than opening the dialer.
		lyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Common.iTempUseSystemTel = true;
				Uri uri = Uri.parse("tel:"+Common.serviceTel);    
				Intent intent = new Intent(Intent.ACTION_CALL,uri);
				startActivity(intent);
			}
		});
		
		createListView1();
		createListView2();
		createListView3();
		
		// A Common.iShowWebSiteFlag of 1 picks the five-row last list with the website entry; any
		// other value picks the four-row list.
		if (Common.iShowWebSiteFlag == 1)
		{
			createListView4();
		}
		else
		{
			createListView4_1();
		}
	}
	
    @Override
    protected void onStart() {
            super.onStart();
    }
    @Override
    protected void onRestart() {
            super.onRestart();
    } 
    @Override
    protected void onResume() {
            super.onResume();
    } 
    @Override
    protected void onPause() {
            super.onPause();
    } 
    @Override
    protected void onStop() {
            super.onStop();
    }
    @Override
    protected void onDestroy() {
            super.onDestroy();
    }
    
    // 最新资讯，赚钱攻略
    private void createListView1() {

		cornerListView1 = (CornerListView) findViewById(R.id.more_list1);

		cornerListView1.setAdapter(getMenuAdapter(menu_name_array1, menu_image_array1));
		cornerListView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position == 0)
				{
					Intent intent = new Intent();
					intent.setClass(MoreActivity.this, NewFavourableActivity.class);
					startActivity(intent);
				}
				else if (position == 1)
				{
					Intent intent = new Intent();
					intent.setClass(MoreActivity.this, CommendActivity.class);
					startActivity(intent);
				}
			}
		});
	}
    
    // 余额查询，绑定话机，账户管理
    private void createListView2() {

		cornerListView2 = (CornerListView) findViewById(R.id.more_list2);

		cornerListView2.setAdapter(getMenuAdapter(menu_name_array2, menu_image_array2));
		cornerListView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position == 0)
				{
					// If no phone number is held, the settings are reloaded once before testing
					// again; only if it is still empty is the binding tip shown instead of the
					// balance screen.
					if (Common.iMyPhoneNumber.length() == 0)
					{
						Common.InitSettingsFile(getApplicationContext(), MODE_PRIVATE);
					}
					
					if (Common.iMyPhoneNumber.length() == 0)
					{
						String title = getApplicationContext().getString(R.string.app_tip_bangding);		
						Toast toast = Toast.makeText(getApplicationContext(), title, Toast.LENGTH_SHORT);
						toast.show();
					}
					else
					{
						Intent intent = new Intent();
						intent.setClass(MoreActivity.this, BalanceActivity.class);
						startActivity(intent);
					}
				}
				else if (position == 1)
				{
					Intent intent = new Intent();
					intent.setClass(MoreActivity.this, BangDingActivity.class);
					startActivity(intent);
				}
				else if (position == 2)
				{
					Intent intent = new Intent();
					intent.setClass(MoreActivity.this, AccountManagerActivity.class);
					startActivity(intent);
				}
			}
		});
	}
    
    // 话机设置
    private void createListView3() {

		cornerListView3 = (CornerListView) findViewById(R.id.more_list3);

		cornerListView3.setAdapter(getMenuAdapter(menu_name_array3, menu_image_array3));
		cornerListView3.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position == 0)
				{
				    Intent intent = new Intent();
				    if (Common.iShowGroupCall == 1)
				    {
				    	intent.setClass(MoreActivity.this, CallSettingActivity.class);
				    }
				    else
				    {
				    	intent.setClass(MoreActivity.this, CallSettingActivity2.class);
				    }
					startActivity(intent);
				}
			}
		});
	}
    
    // 资费说明, 软件升级，官方网站，关于，帮助
    private void createListView4() {

		cornerListView5 = (CornerListView) findViewById(R.id.more_list5);

		cornerListView5.setAdapter(getMenuAdapter(menu_name_array4, menu_image_array4));
		cornerListView5.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position == 0)
				{
					Intent intent = new Intent();
					intent.setClass(MoreActivity.this, ChargeIntroActivity.class);
					startActivity(intent);
				}
				else if (position == 1)
				{
					submitUpdate();
				}
				else if (position == 2)
				{
					String url = getApplicationContext().getString(R.string.app_wap_url);
		    		Uri uri = Uri.parse(url);
		    		Intent si = new Intent(Intent.ACTION_VIEW, uri);
		    		startActivity(si);
				}
				else if (position == 3)
				{
					Intent intent = new Intent();
					intent.setClass(MoreActivity.this, AboutActivity.class);
					startActivity(intent);
				}
				else if (position == 4)
				{
					Intent intent = new Intent();
					intent.setClass(MoreActivity.this, HelpActivity.class);
					startActivity(intent);
				}
			}
		});
	}
    
    // 资费说明, 软件升级，关于，帮助
    private void createListView4_1() {

		cornerListView5 = (CornerListView) findViewById(R.id.more_list5);

		cornerListView5.setAdapter(getMenuAdapter(menu_name_array4_1, menu_image_array4_1));
		cornerListView5.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position == 0)
				{
					Intent intent = new Intent();
					intent.setClass(MoreActivity.this, ChargeIntroActivity.class);
					startActivity(intent);
				}
				else if (position == 1)
				{
					submitUpdate();
				}
				else if (position == 2)
				{
					Intent intent = new Intent();
					intent.setClass(MoreActivity.this, AboutActivity.class);
					startActivity(intent);
				}
				else if (position == 3)
				{
					Intent intent = new Intent();
					intent.setClass(MoreActivity.this, HelpActivity.class);
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * Builds one map per entry, with the label text under "title" and the drawable id under "img";
	 * SimpleAdapter binds these keys to R.id.title and R.id.img in more_list_item. The name array
	 * sets the row count, e.g. menu_name_array2 gives three rows, so a shorter image array would
	 * throw ArrayIndexOutOfBoundsException.
	 */
	private SimpleAdapter getMenuAdapter(int[] menuNameArray, int[] imageResourceArray) {
		
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < menuNameArray.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			String title = getApplicationContext().getString(menuNameArray[i]);
			map.put("title", title);
			map.put("img", imageResourceArray[i]);
			data.add(map);
		}

		SimpleAdapter simpleAdapter = new SimpleAdapter(this, data,
				R.layout.more_list_item, new String[] { "title", "img" },
				new int[] { R.id.title, R.id.img });
		return simpleAdapter;
	}
	
	/**
	 * Shows a wait dialog (the false cancelable flag passed to show is overridden to true) and
	 * starts the update-check GET with request_type 1, so postExecute treats the reply as update
	 * XML.
	 */
	private void submitUpdate()
	{
		String title = this.getString(R.string.app_progress_title);
		String tip = this.getString(R.string.app_progress_tip);
		
		progressDialog = ProgressDialog.show(this, title, tip, true, false);
		progressDialog.setCancelable(true);

		request_type = 1;
		String url = Common.iServerUrl+Common.iUpdatePath();
		RequestTask task = new RequestTask(this, url, "", "GET", this);
		task.execute(url);
	}
	
	/**
	 * Called from postExecute only after a successful update check, so apk_url is already set. It
	 * resets the shared counters, shows a horizontal progress dialog, starts the polling thread
	 * and then downloads apk_url to a file.
	 */
	private void submitDownloadAPK()
	{
		String title = this.getString(R.string.app_progress_title);
		String tip = this.getString(R.string.app_update_tip2);
		
		Common.iDownloadFileSize = 0;
		Common.iDownloadFileCurrentSize = 0;
		isDownloadFinish = false;

		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle(title);
		progressDialog.setMessage(tip);
		progressDialog.setProgress(100);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(true);

		progressDialog.show();

		// Once a size above zero is known, polls the Common counters every 200 ms and copies the
		// percentage into the dialog. It ends when the percentage reaches 100, when
		// isDownloadFinish is set, or on any exception, which also cancels the dialog.
		new Thread() {
			public void run() {
				boolean flag = true;

				while (flag) {
					try {
						if (Common.iDownloadFileSize > 0) {
							double value = (Common.iDownloadFileCurrentSize / Common.iDownloadFileSize) * 100;

							progressDialog.setProgress((int) value);
							if (value >= 100 || isDownloadFinish) {
								flag = false;
								break;
							} else {
								Thread.sleep(200);
							}
						} else if (isDownloadFinish) {
							flag = false;
						}
					} catch (Exception e) {
						e.printStackTrace();
						progressDialog.cancel();
						flag = false;
						break;
					}
				}
			}
		}.start();

		// Set before the download starts so that its completion takes the install branch of
		// postExecute.
		request_type = 2;
		File apkFile;
		// The APK goes to the root of external storage when it is mounted, otherwise into the
		// app's private "abc" directory.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			apkFile = new File(Environment.getExternalStorageDirectory(), Common.FILE_APK);
		}
		else
		{
			File file = this.getDir("abc", Context.MODE_WORLD_READABLE);
			apkFile = new File(file.getPath() + "/" + Common.FILE_APK);
		}
		apk_file = apkFile.getPath();
		DownloadRequestTask task = new DownloadRequestTask(this, apk_file, this, apk_url, "", "GET");
		task.execute(apk_url);
	}
	
	/**
	 * For request_type 1 it closes the wait dialog, parses the reply and either starts the
	 * download or shows the no-update tip. Otherwise it closes the download dialog, stops the
	 * polling thread and installs the file only if its signature matches the running app.
	 */
	public void postExecute(String Result) {
		if (request_type == 1) {
			if(progressDialog != null){
				progressDialog.dismiss();
			}
			// Example: the reply <Root><ret><code>0</code><url>u</url></ret></Root> returns 0 and
			// sets apk_url to u, so the download starts; a code of 1, a missing url or an empty
			// reply leads to the tip.
			int ret = parserXml(Result);
			
			if (ret == 0 && apk_url.length() > 0) {
				submitDownloadAPK();
			}
			else
			{
				String tip = this.getString(R.string.app_update_tip1);
				Toast toast = Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT);
				toast.show();
				return;
			}
		} else {
			progressDialog.setProgress(100);
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// Lets the polling thread leave its loop even if the counters never reach 100.
			isDownloadFinish = true;

			// An archive whose signatures differ from the installed package, or cannot be read, is
			// deleted and never offered for installation.
			if (!hasSameSignature(this, apk_file)) {
				new File(apk_file).delete();
				return;
			}

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(apk_file)), "application/vnd.android.package-archive");
			startActivity(intent);
		}
	}
	
	/**
	 * Returns true only when the archive yields a non-empty signature array equal, element by
	 * element and in order, to the installed app's signatures. An unreadable archive, missing
	 * signatures or a failed lookup of this package all give false.
	 */
	static boolean hasSameSignature(Context context, String path) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| installed.signatures == null) {
				return false;
			}
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * Expects a Root element holding ret with code and url children. It returns 0 when code's text
	 * is exactly "0", -2 for null or empty content, and -1 otherwise, including when parsing
	 * throws. As a side effect it stores a non-empty url in apk_url.
	 */
	private int parserXml(String content) {
		int ret = -1;
		InputStreamReader isrx = null;
		ByteArrayInputStream bais = null;
		
		try {
			if (content != null && content.length() > 0) {
				bais = new ByteArrayInputStream(content.getBytes("UTF-8"));
				isrx = new InputStreamReader(bais, "UTF-8");

				XmlReader parser = new XmlReader(isrx);

				parser.next();
				parser.require(XmlPullParser.START_TAG, "Root");
				int eventType = parser.next();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					String tagname = parser.getName();
					if ("ret".equals(tagname)) {
						parser.require(XmlPullParser.START_TAG, tagname);
						int eventType1 = parser.next();
						while (eventType1 == XmlPullParser.START_TAG) {
							String name = parser.getName();
							if ("code".equalsIgnoreCase(name)) {
								parser.require(XmlPullParser.START_TAG, name);
								parser.next();
								String text = parser.readText();
								// The literal text "null" counts as empty and leaves the stored
								// value unchanged.
								if (text.length() > 0 && !text.equals("null")) {
									if (text.equals("0"))
										ret = 0;
									else
										ret = -1;
								}
								parser.require(XmlPullParser.END_TAG, name);
							}
							else if ("url".equalsIgnoreCase(name)) {
								parser.require(XmlPullParser.START_TAG, name);
								parser.next();
								String text = parser.readText();
								if (text.length() > 0 && !text.equals("null")) {
									apk_url = text;
								}
								parser.require(XmlPullParser.END_TAG, name);
							}
							eventType1 = parser.next();
						}
						parser.require(XmlPullParser.END_TAG, tagname);
					}
					eventType = parser.next();
				}
				parser.require(XmlPullParser.END_DOCUMENT, null);
			}
			else
			{
				ret = -2;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try{
				if(isrx != null){
					isrx.close();
				}
				if(bais != null){
					bais.close();
				}
			}catch(IOException e){
				
			}
		}
		
		return ret;
	}
	
	/**
	 * Asks for confirmation before the stored account is cleared; the negative button only closes
	 * the dialog.
	 */
	protected void logout(){
		String title = getString(R.string.app_tip);
		String content = getString(R.string.app_logout);
		String ok = getString(R.string.app_ok);
		String cancel = getString(R.string.app_cancel);
		
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(content)
				.setPositiveButton(ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						logout_ok();
					}
				}).setNegativeButton(cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();
	}
	
	/**
	 * Blanks the phone number, account and password in Common and writes the settings back through
	 * Common.updateSettingFile.
	 */
	private void logout_ok() {
		Common.iMyPhoneNumber = "";
		Common.iAccount = "";
		Common.iPassword = "";
		Common.updateSettingFile(this, MODE_PRIVATE);
	}
}
