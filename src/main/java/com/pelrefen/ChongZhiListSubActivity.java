/*
 * Shows the items of one recharge category, passed in as a Paylist extra, and acts on the tapped
 * item according to the category type from the "key" bundle. Type "6" builds an RSA-signed Alipay
 * order and hands it to MobileSecurePayer, whose reply arrives in mHandler as message 1 and is
 * parsed into a success or failure dialog. Type "8" opens the item's URL in a browser, and any
 * other type forwards the item to ChongzhiActivity. For type "6", a package-install receiver
 * retries a pending payment once the Alipay app is installed; it is registered in onCreate and
 * must be unregistered in onDestroy.
 */
package com.pelrefen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrefen.alipay.BaseHelper;
import com.pelrefen.alipay.MobileSecurePayHelper;
import com.pelrefen.alipay.MobileSecurePayer;
import com.pelrefen.alipay.ResultChecker;
import com.pelrefen.alipay.Rsa;
import com.pelrefen.domxml.PItem;
import com.pelrefen.domxml.PayListXml;
import com.pelrefen.domxml.Paylist;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

public class ChongZhiListSubActivity extends Activity {
	private static String TAG = "ChongZhiListSubActivity";
	private TextView mTitleView;
	private Button title_btn_back;
	private Button title_btn_ok;
	private CornerListView cornerListView = null;
	ProgressDialog progressDialog = null;
	private PayListXml payList = null;
	private String mTitle = "";
	private String mType = "";
	private Paylist pl = null;
	private PItem pItem = null;
	/**
	 * Number of the account being recharged, read from the "key" bundle; type "8" URLs use it as
	 * their account parameter.
	 */
	private String phoneNum = null; 

	/**
	 * Payment progress dialog, shown only after MobileSecurePayer.pay accepts an order and
	 * dismissed by closeProgress.
	 */
	private ProgressDialog mProgress = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chongzhisublist);

		Intent intent = getIntent();
		if (intent != null) {
			// The title, type and phone number all travel in one nested bundle under "key", not as
			// separate extras.
			Bundle bundle = intent.getBundleExtra("key");
			if (bundle != null) {
				mTitle = bundle.getString("title");
				mType = bundle.getString("type");
				phoneNum = bundle.getString("phoneNum");
				System.out.println("充值的电话号码:"+phoneNum);
				mTitleView = (TextView) findViewById(R.id.app_title_center);
				mTitleView.setVisibility(View.VISIBLE);
				if (mTitle != null)
					mTitleView.setText(mTitle);
			}

			pl = (Paylist) intent.getParcelableExtra("paylist");
			if (pl != null) {
				System.out.println("pl的值"+pl.title);
				System.out.println("pl的值"+pl.type);
			}
		}

		pItem = null;

		// The Alipay check and the receiver exist only for type "6", and onDestroy tests the same
		// condition before unregistering.
		if (mType != null && mType.equals("6")) {
			MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(this);
			mspHelper.detectMobile_sp();
			IntentFilter filter = new IntentFilter(
					Intent.ACTION_PACKAGE_ADDED);
			// ACTION_PACKAGE_ADDED intents carry the package as a "package:" URI, so without this
			// data scheme the filter would match nothing.
			filter.addDataScheme("package");
			registerReceiver(mPackageInstallationListener, filter);

		}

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

		cornerListView = (CornerListView) findViewById(R.id.chongzhisub_list);
		if (pl != null && pl.items != null) {
			// Rows are built from pl.items in the same order, so a list position can index
			// pl.items directly in the click handler.
			cornerListView.setAdapter(getMenuAdapter(pl.items));
		}

		cornerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// Stored in a field, not a local, so the install receiver can retry this item if
				// the Alipay app was missing.
				pItem = pl.items.get(position);
				
				if (mType != null && mType.equals("6")) {
					czAlipay(pItem);
				} else if (mType != null && mType.equals("8")) { 
					String url = pItem.url;
					if (url != null)
					{
						// The account and mcid are appended with "?", so this assumes the item URL
						// has no query string of its own.
						Uri uri = Uri.parse(url + "?account=" + phoneNum + "&mcid=" + Common.iMcid);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
						startActivity(intent); 
					}
					
				} else {
					czYidongka(pItem);
				}

			}
		});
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
		// Mirrors the registration condition in onCreate, because unregistering a receiver that
		// was never registered throws IllegalArgumentException.
		if (mType != null && mType.equals("6"))
			unregisterReceiver(mPackageInstallationListener);
		closeProgress();
	}

	/**
	 * Builds one row per item with only its title under key "title", using "" for a null title; a
	 * null list gives an empty adapter.
	 */
	private SimpleAdapter getMenuAdapter(ArrayList<PItem> pList) {
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		if (pList != null) {
			for (int i = 0; i < pList.size(); i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();

				String title = pList.get(i).title;
				if (title == null)
					title = "";

				map.put("title", title);
				data.add(map);
			}
		}
		SimpleAdapter simpleAdapter = new SimpleAdapter(this, data,
				R.layout.sub_list_item, new String[] { "title" },
				new int[] { R.id.title });
		return simpleAdapter;
	}

	///alipay
	private BroadcastReceiver mPackageInstallationListener = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Reacts only to installation of the Alipay package, then resumes the stored item and
			// clears it so a later install does not pay twice.
			if (TextUtils.equals(intent.getDataString(),
					"package:com.alipay.android.app")) {
				if (pItem != null)
				{
					czAlipay(pItem);
					pItem = null;
				}		
			}
		}
	};

	private Handler    mHandler = new Handler() {
		public void handleMessage(Message msg) {
			try
			{
				// msg.obj holds the raw result string from MobileSecurePayer, because czAlipay
				// passes 1 as the message code.
				String strRet = (String) msg.obj;
				switch (msg.what) {
				case 1: {
					closeProgress();

					BaseHelper.log(TAG, strRet);

					try {
						// 从返回码中获取交易状态
						String strRetObj = strRet;

						// The status is the text between "resultStatus={" and "};memo=". For
						// example, "resultStatus={9000};memo=..." gives a start of 14 and the
						// result "9000". If either marker is missing, substring throws and the
						// catch shows the raw string instead.
						String tradeStatus = "resultStatus={";
						int imemoStart = strRetObj.indexOf("resultStatus=");
						imemoStart += tradeStatus.length();
						int imemoEnd = strRetObj.indexOf("};memo=");

						tradeStatus = strRetObj.substring(imemoStart, imemoEnd);

						// 解析返回码
						ResultChecker resultChecker = new ResultChecker(strRetObj);
						// A return value of 1 shows the signature-failure dialog. Any other value
						// shows success only when the status is exactly "9000".
						int retVal = resultChecker.checkSign();
						// 结果判断
						if (retVal == 1) {
							String title = getApplicationContext().getString(R.string.app_progress_title);
							BaseHelper.showDialog(
									ChongZhiListSubActivity.this,
									title, getResources().getString(R.string.check_sign_failed),
									android.R.drawable.ic_dialog_alert);
						} else {
							String title = getApplicationContext().getString(R.string.app_progress_title);
							String tip = getApplicationContext().getString(R.string.alipay_success);
							String tipfail = getApplicationContext().getString(R.string.alipay_fail);
							if (tradeStatus.equals("9000"))
								BaseHelper.showDialog(ChongZhiListSubActivity.this,title,tip,R.drawable.infoicon);
							else
								BaseHelper.showDialog(ChongZhiListSubActivity.this,title,tipfail,R.drawable.infoicon);  
						}
					} catch (Exception e) {
						e.printStackTrace();
						String title = getApplicationContext().getString(R.string.app_progress_title);
						BaseHelper.showDialog(ChongZhiListSubActivity.this, title,
								strRet, R.drawable.infoicon);
					}
				}
				break;

				default:
					break;
				}

				super.handleMessage(msg);
			}catch (Exception e)
			{
				e.printStackTrace();
			}
			
		}
	};

	private void czAlipay(PItem pitem) {

		// An empty cached phone number means settings may not be loaded yet, so they are reloaded
		// once before the number is treated as unbound.
		if (Common.iMyPhoneNumber.length() == 0)
		{
			Common.InitSettingsFile(getApplicationContext(), MODE_PRIVATE);
		}

		if (Common.iMyPhoneNumber.length() == 0)
		{
			String tip = getApplicationContext().getString(R.string.app_tip_bangding);
			Toast.makeText(getApplicationContext(), tip,
					Toast.LENGTH_SHORT).show();
			return;
		}

		MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(this);
		// Stops here when the secure payment component is not found; the install receiver can then
		// resume the payment.
		boolean isMobile_spExist = mspHelper.detectMobile_sp();
		if (!isMobile_spExist) {
			return;
		}

		if (checkInfo()) {
			try {
				String orderInfo = getOrderInfo(pitem);
				String signType = getSignType();
				String strsign = sign(signType, orderInfo);
				Log.v("sign:", strsign);
				strsign = URLEncoder.encode(strsign, "UTF-8");
				// Final payload is the order fields, then sign="URL-encoded signature", then
				// sign_type="RSA". The signature is URL-encoded because it may contain characters
				// that conflict with the quoted key=value format.
				String info =  orderInfo + "&sign="+"\"" + strsign+"\"" + "&" + getSignType();
				Log.v("orderInfo:", info);
                MobileSecurePayer msp = new MobileSecurePayer();
                boolean bRet = msp.pay(info, mHandler, 1,ChongZhiListSubActivity.this);
                // Any earlier dialog is dismissed first so only one payment progress dialog is
                // ever open; nothing is shown if pay returns false.
                if(bRet){
                    closeProgress();
                    mProgress = BaseHelper.showProgress(ChongZhiListSubActivity.this, null, "正在支付", false, true);
                }
			}catch (Exception e)
            {
				Toast.makeText(ChongZhiListSubActivity.this, R.string.remote_call_failed, Toast.LENGTH_SHORT).show();
			}
    
		}
	}
	/**
	 * Requires a bound phone number, like czAlipay. mType must be numeric here, or
	 * Integer.parseInt throws NumberFormatException.
	 */
	private void czYidongka(PItem pitem)
	{
		if (Common.iMyPhoneNumber.length() == 0)
		{
			Common.InitSettingsFile(getApplicationContext(), MODE_PRIVATE);
		}

		if (Common.iMyPhoneNumber.length() == 0)
		{
			String tip = getApplicationContext().getString(R.string.app_tip_bangding);
			Toast.makeText(getApplicationContext(), tip,
					Toast.LENGTH_SHORT).show();
			return;
		}

		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putInt("m_Type", Integer.parseInt(mType));
		bundle.putString("m_type", pitem.type);
		System.out.println("HUHUHUUU"+mType);
		bundle.putString("m_Name", pitem.title);
		bundle.putString("m_money", pitem.money);
		bundle.putString("m_destmoney", pitem.destmoney);
		bundle.putString("m_url", pitem.url);
		intent.putExtra("key", bundle);
		intent.setClass(ChongZhiListSubActivity.this, ChongzhiActivity.class);
		startActivity(intent);
	}
	private boolean checkInfo() {
		String partner = "ALIPAY_PARTNER_ID_PLACEHOLDER";
		String seller = "ALIPAY_PARTNER_ID_PLACEHOLDER";
		// Returns false only when partner or seller is null or empty, which blocks order creation
		// in czAlipay.
		return !(partner == null || partner.length() <= 0
				|| seller == null || seller.length() <= 0);
	}

	/**
	 * Produces a 15-character order number: ten MMddHHmmss digits followed by the first five
	 * characters of a random int. A random value of 1234567890 contributes "12345".
	 */
	private String getOutTradeNo() {
		SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss", Locale.getDefault());
		Date date = new Date();
		String strKey = format.format(date);

		Random r = new Random();
		strKey = strKey + r.nextInt();
		strKey = strKey.substring(0, 15);
		return strKey;
	}

	/**
	 * Every value is wrapped in double quotes and joined with "&", in a fixed order. This exact
	 * string is what gets signed, so the signed text and the sent text must stay identical.
	 */
	private String getOrderInfo(PItem pitem) {
		String strOrderInfo = "partner=" + "\"" + "ALIPAY_PARTNER_ID_PLACEHOLDER" + "\"";
		strOrderInfo += "&";
		strOrderInfo += "seller=" + "\"" + "ALIPAY_PARTNER_ID_PLACEHOLDER" + "\"";
		strOrderInfo += "&";
		strOrderInfo += "out_trade_no=" + "\"" + getOutTradeNo() + "\"";
		strOrderInfo += "&";
		strOrderInfo += "subject=" + "\"" + pitem.title + "\"";
		strOrderInfo += "&";
		strOrderInfo += "body=" + "\"" + pitem.title + "\"";
		strOrderInfo += "&";
		strOrderInfo += "total_fee=" + "\"" + pitem.money + "\"";
		strOrderInfo += "&";
		
		// The notify URL carries the account, bound phone number and mcid as query parameters. The
		// server can then attribute the payment notice without parsing the order.
		String notify_url = Common.iServerUrl + Common.iAlipayNotifyPath() + "?account=" + Common.iAccount + "&phonenumber=" + Common.iMyPhoneNumber + "&mcid=" + Common.iMcid;
		strOrderInfo += "notify_url=" + "\"" + notify_url + "\"";
		return strOrderInfo;
	}

	private String getSignType() {
		String getSignType = "sign_type=" + "\"" + "RSA" + "\"";
		return getSignType;
	}

	private String getCharset() {
		String charset = "charset=" + "\"" + "utf-8" + "\"";
		return charset;
	}

	private String sign(String signType, String content) {

		// The signType argument is not consulted; the content is always signed through Rsa.sign
		// with the fixed key.
		return Rsa.sign(content, "RSA_PRIVATE_KEY_PLACEHOLDER");
	}

	/**
	 * Safe to call repeatedly because the field is nulled after dismissal. Exceptions from dismiss
	 * are caught, since this also runs from onDestroy and from the result handler.
	 */
	private void closeProgress() {
		try {
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
