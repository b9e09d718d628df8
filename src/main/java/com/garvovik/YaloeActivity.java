/*
 * Main tabbed screen that hosts five child activities, switched by a row of bottom radio buttons,
 * and runs a chain of server requests at startup. When the "login" preferences hold both an
 * account and a phone number, onCreate posts a login request. Every response comes back through
 * postExecute, which decides how to parse it from the shared request_type field, so whichever
 * submit method ran last decides how the next result is read. A successful login can trigger an
 * APK download and then a message fetch. Storing messages in turn requests ads, and the ad reply
 * can start a ring download. onResume counts unread messages for the badge and launches any
 * pending call.
 */
package com.garvovik;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.garvovik.ads.AsyncImageLoader;
import com.garvovik.callback.NewCallWaitActivity;
import com.garvovik.config.NetContants;
import com.garvovik.config.Switchs;
import com.garvovik.hb.wxapi.MembershipActivty;
import com.garvovik.http.Contants;
import com.garvovik.http.DownloadRequestTask;
import com.garvovik.http.RequestTask;
import com.garvovik.http.RequestTaskInterface;
import com.garvovik.message.MessageActivity;
import com.garvovik.message.MessageDBUtil;
import com.garvovik.more.MoreActivity;
import com.garvovik.parse.test.AdBeanHander;
import com.garvovik.parse.test.AppBean;
import com.garvovik.parse.test.AppBeanHander;
import com.garvovik.parse.test.AppBeanObj;
import com.garvovik.parse.test.DengLu;
import com.garvovik.parse.test.DengLuHander;
import com.garvovik.parse.test.Help;
import com.garvovik.parse.test.Message;
import com.garvovik.parse.test.ParseXmlTools;
import com.garvovik.parse.test.TestHander;
import com.garvovik.tools.DatabaseHelper;
import com.garvovik.tools.LogUtil;
import com.garvovik.tools.StringUtils;
import com.garvovik.txl.ContactsActivity;
import com.garvovik.zjth.LatestActivity01;
import com.yaloe.platform.PlatformConfig;
import com.pelrefen.R;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * 主界面,通过底部的单选按钮切换各个标签页,并在启动时处理登录、更新、消息和广告请求.
 */
public class YaloeActivity extends TabActivity implements CompoundButton.OnCheckedChangeListener,RequestTaskInterface {
	
	private static final String TAG = "YaloeActivity";
	
	/**
	 * Set in onCreate and not cleared in the shown onDestroy, so it keeps referring to the most
	 * recently created instance.
	 */
	private static YaloeActivity instance;

	/**
	 * True once onCreate has run at least once in this process.
	 */
	static final boolean isInstanciated() {
		return instance != null;
	}
	/**
	 * Throws instead of returning null, so callers that reach it before onCreate fail immediately.
	 */
	public static final YaloeActivity instance() {
		if (instance == null)
			throw new RuntimeException("YaloeActivity not instantiated yet");
		return instance;
	}
	private MessageDBUtil dbUtil;
	
	private LinearLayout main_tab_group;
	private Intent mZJTHIntent ;
	private Intent mTXLIntent;
	private Intent mJIFENIntent;
	private Intent mMoreIntent;
	private Intent mMessageIntent;
	private TabHost mHost;
	private DisplayMetrics displayMetrics ; // 屏幕大小
	/**
	 * Server text taken from a successful login reply; showMessageTip shows it only when it is
	 * non-empty.
	 */
	private String message = "";
	
	private TextView main_tab_new_message;

	Runnable xiazai = null;

	public final static String LAST_KNOWN_VERSION_PREF = "last_known_version";

	/**
	 * The current tab's child activity implements this to be told when the first tab's button is
	 * clicked again.
	 */
	public static interface OnTabReselectListener {
		void onTabReselect();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		instance = this;
		Common.loadMP3(this); // 加载声音
		// Runs first so the tab host, screen size and any saved settings files are in place before
		// the login request reads Common values.
		initView();
		//用于用户登录
		sp = getSharedPreferences("login", Context.MODE_PRIVATE);
		
		// An empty default means nothing is saved; login runs only when both the account and the
		// phone number are non-empty.
		Common.iAccount = sp.getString("iAccount", "");
		Common.iMyPhoneNumber = sp.getString("iMyPhoneNumber", "");
		if(Common.iAccount != null && Common.iAccount.length()>0 && Common.iMyPhoneNumber != null && Common.iMyPhoneNumber.length() > 0)
		{
			// 调用登录过程
			submitLogin();
		}
		
		// The extra "yijianzuce" equal to "0" pops up the account and password; its only button
		// just dismisses the dialog.
		String type = getIntent().getStringExtra("yijianzuce");
		if(type != null && "0".equals(type)){
			// 转入用户  一键注册，弹出用户 帐号信息
			new AlertDialog.Builder(YaloeActivity.this).setTitle(getString(R.string.zhanghuxinxi))
			.setMessage(getString(R.string.zhanghuxinxi_zhanghao) + Common.iAccount + "\n" + getString(R.string.zhanghuxinxi_mima) + Common.iPassword)
			.setNegativeButton(getString(R.string.shouhouzaishuo), null).show();
		}
		
		main_tab_new_message = (TextView) findViewById(R.id.main_tab_new_message); 
		//未读消息提示
		dbUtil = new MessageDBUtil(this);
		
		// A cached app list from an earlier run is parsed at startup, and the icon of each entry
		// is fetched.
		File f = new File(appDataPath);
		if (f.exists()) 
		{
			setAppList(FilesUtil.ChangeFiletoString(appDataPath));
		}
		
	}
	
	@Override
	protected void onDestroy() {

		super.onDestroy();

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}



	/**
	 * GONE rather than INVISIBLE, so the child content takes over the space the bar used.
	 */
	public void showBottomBar(boolean show) {

		if (show)
			main_tab_group.setVisibility(View.VISIBLE);
		else {

			main_tab_group.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Builds the five tabs and their radio buttons, stores the screen size in Common, and loads
	 * the settings files if they exist.
	 */
	private void initView()
	{
		main_tab_group = (LinearLayout) findViewById(R.id.main_tab_group);
		
		
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		
		// Screen size is published through Common for other screens to read.
		Common.iWidthPixels = displayMetrics.widthPixels;
		Common.iheightPixels = displayMetrics.heightPixels;
		
		mTXLIntent = new Intent(this,ContactsActivity.class);
		mZJTHIntent = new Intent(this,LatestActivity01.class);
		mJIFENIntent = new Intent(this,MembershipActivty.class);
		mMoreIntent = new Intent(this,MoreActivity.class);
		mMessageIntent = new Intent(this,MessageActivity.class);
		((RadioButton) findViewById(R.id.main_tab_zjth)).setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.main_tab_txl)).setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.main_tab_message)).setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.main_tab_jifen)).setOnCheckedChangeListener(this);
		// Relabels the fourth button only; the tab spec below already uses the same bar_hyzq label
		// for its indicator.
		if(Switchs.HUIYUANZHUANQU)
		{
			((RadioButton) findViewById(R.id.main_tab_jifen)).setText(getString(R.string.bar_hyzq));
		}
		((RadioButton) findViewById(R.id.main_tab_more)).setOnCheckedChangeListener(this);
		
		// These tag strings must match the ones used in onCheckedChanged, or switching to that tab
		// will not show it.
		mHost = getTabHost();
		mHost.addTab(buildTabSpec("mzjth_tab", R.string.bar_zjth,
				R.drawable.tab_bhjp_normal, mZJTHIntent));
		mHost.addTab(buildTabSpec("mtxl_tab", R.string.bar_txl,
				R.drawable.tab_txl_normal, mTXLIntent));
		mHost.addTab(buildTabSpec("mtxl_message", R.string.bar_message,
				R.drawable.tab_txl_normal, mMessageIntent));
		mHost.addTab(buildTabSpec("mjifen_tab", R.string.bar_hyzq,
				R.drawable.tab_zqhf_normal, mJIFENIntent));
		mHost.addTab(buildTabSpec("more_tab", R.string.bar_more,
				R.drawable.tab_more_normal, mMoreIntent));
		
		// The first tab is shown and its button checked; checking it goes through
		// onCheckedChanged, which selects the same tab again.
		mHost.setCurrentTabByTag("mzjth_tab");
		((RadioButton) findViewById(R.id.main_tab_zjth)).setChecked(true);
		((RadioButton) findViewById(R.id.main_tab_zjth))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						// Calls the registered KeyInterface, then flips SHOW_KEYBOARD between 1
						// and 2; any value other than 1, for example 0, becomes 1.
						KeyCallback.KeyRun();
						if(Switchs.SHOW_KEYBOARD == 1)
						{
							Switchs.SHOW_KEYBOARD = 2;
						}
						else
						{
							Switchs.SHOW_KEYBOARD = 1;
						}
						
						// The current tab's view belongs to the embedded child activity, so its
						// context is that activity and may implement OnTabReselectListener.
						final View currentView = getTabHost().getCurrentView();
						final Context context = currentView.getContext();
						if (context instanceof OnTabReselectListener)
						{
							final OnTabReselectListener listener= (OnTabReselectListener) context;
							listener.onTabReselect();
						}
					}
					
				});
				
				// Each settings file is loaded only if it already exists; on first run both steps
				// are skipped.
				Common.androidOsInfo();
				//设置文件存在时加载 setting.dat
				String weima = "/data/data/com.garvovik/files/setting.dat";
				boolean file = FilesUtil.isExist(weima);
				if(file == true)
				{
					FilesUtil.InitSettingsFile(this, MODE_PRIVATE);
				}
				String weima2 = "/data/data/com.garvovik/files/callset.dat";
				boolean file2 = FilesUtil.isExist(weima2);
				if(file2 == true)
				{
					FilesUtil.InitCallSetData(this, MODE_PRIVATE);
				}
	}
	
	/**
	 * Static holder for the single KeyInterface; SetKeyCallback must run before KeyRun, because
	 * KeyRun calls popup on the stored reference without a null check.
	 */
	public static class KeyCallback {
		
		static KeyInterface keyInterface;
		public static void SetKeyCallback(KeyInterface face)
		{
			keyInterface = face;
		}
		
		public static void KeyRun()
		{
			keyInterface.popup();
		} 
	}
	
	public interface KeyInterface{
		
		void popup();
		
	}
	
    /**
     * Shows the login message as a one-button dialog, and does nothing when it is null or empty;
     * any exception is printed and swallowed.
     */
    private void showMessageTip()//根据type返回的数据进行提示
    {
    	try
		{
        	String mTitle = getString(R.string.app_tip);
        	String mOk = getString(R.string.app_ok);
        	String mMsg = message;
        	
        	if(!(null == mMsg || mMsg.length() <= 0))
        	{
        		new AlertDialog.Builder(YaloeActivity.this).setTitle(mTitle)
    			.setMessage(mMsg)
    			.setPositiveButton(mOk, null).show();
        	}
		}
    	catch(Exception ex1)
		{
    		ex1.printStackTrace();
		}
    }
    
    
	/**
	 * The buttons sit in a plain LinearLayout rather than a RadioGroup, so exclusive selection is
	 * kept by hand through this reset.
	 */
	private void setRadioButtonCheckedToFalse() {
		((RadioButton) findViewById(R.id.main_tab_zjth)).setChecked(false);
		((RadioButton) findViewById(R.id.main_tab_txl)).setChecked(false);
		((RadioButton) findViewById(R.id.main_tab_jifen)).setChecked(false);
		((RadioButton) findViewById(R.id.main_tab_more)).setChecked(false);
		((RadioButton) findViewById(R.id.main_tab_message)).setChecked(false);
	}

	/**
	 * Acts only on a button becoming checked: it unchecks all five, selects the matching tab, and
	 * re-checks that button. The unchecks fire callbacks with isChecked false on the other
	 * buttons, and the guard ignores them.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		if (isChecked) {
			setRadioButtonCheckedToFalse();
			switch (buttonView.getId()) {
			case R.id.main_tab_zjth:
				mHost.setCurrentTabByTag("mzjth_tab");
				((RadioButton) findViewById(R.id.main_tab_zjth)).setChecked(true);
				break;
			case R.id.main_tab_txl:
				mHost.setCurrentTabByTag("mtxl_tab");
				((RadioButton) findViewById(R.id.main_tab_txl)).setChecked(true);
				break;
			case R.id.main_tab_message:
				mHost.setCurrentTabByTag("mtxl_message");
				((RadioButton) findViewById(R.id.main_tab_message)).setChecked(true);
				break;
			case R.id.main_tab_jifen:
				mHost.setCurrentTabByTag("mjifen_tab");
				((RadioButton) findViewById(R.id.main_tab_jifen)).setChecked(true);
				break;
			case R.id.main_tab_more:
				mHost.setCurrentTabByTag("more_tab");
				((RadioButton) findViewById(R.id.main_tab_more)).setChecked(true);
				break;
			}
		}
	}

	/**
	 * Uses mHost, so it must be called after getTabHost has assigned it; the label and icon come
	 * from resource ids.
	 */
	private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int resIcon,
			final Intent content) {
		return mHost
				.newTabSpec(tag)
				.setIndicator(getString(resLabel),
						getResources().getDrawable(resIcon))
				.setContent(content);
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Closes a download progress dialog that may still be showing when the user returns to
		// this screen.
		if(null != progressDialog)
		{
			progressDialog.dismiss();
		}
		// A pending number is moved into iCallNumber with iSubmitCall set to 1 and then cleared,
		// so the call screen starts only once per request.
		if(null != Common.iTempCallPhoneNumber && Common.iTempCallPhoneNumber.length() > 0)
		{
			//弹提交过度框
			Intent ct = new Intent(YaloeActivity.this,
					NewCallWaitActivity.class);
			Common.iCallNumber = Common.iTempCallPhoneNumber;
			Common.iSubmitCall = 1;
			Common.iTempCallPhoneNumber = "";
			startActivity(ct);
		}
		
		//统计未读消息条数
		int tiaoshu = 0;
		// Counts messages whose state is 0. For example, 5 shows "5", 150 shows "99+", and 0 hides
		// the badge; an empty or null list leaves the badge as it was.
		List<Message> data_messages = dbUtil.queryAll();
		if(null != data_messages && data_messages.size() > 0){
			for(int i=0;i<data_messages.size();i++){
				if(data_messages.get(i).getState() == 0){
					tiaoshu=tiaoshu+1;
				}
			}
			
			if(tiaoshu <= 0){
				main_tab_new_message.setVisibility(View.GONE);
			}else if(tiaoshu <= 99){
				main_tab_new_message.setVisibility(View.VISIBLE);
				main_tab_new_message.setText(""+tiaoshu);
			}else{
				main_tab_new_message.setVisibility(View.VISIBLE);
				main_tab_new_message.setText(""+"99"+"+");
			}
		}
		
		
	}
	
	private SharedPreferences sp = null;
	private DengLuHander dengLuHander = null;
	/**
	 * Sets request_type to 10 before starting the task, so postExecute parses the reply as a login
	 * result.
	 */
	private void submitLogin()
	{
		
		
		String myurl = Contants.iServerUrl()+Contants.iLoginPath();
		
		Map<String ,Object> param = new HashMap<String, Object>();
		
		param.put("account", Common.iAccount);
		param.put("msisdn", Common.iMyPhoneNumber);
		param.put("password", Common.iPassword);
		
		String content = Common.Map2String(param);
		this.request_type = 10;
		RequestTask mTask = new RequestTask(this, myurl, content, "POST",this,"");
		mTask.execute(myurl);
	}
	private TestHander testHander = null;
	/**
	 * request_type is set before the task starts; in the shown code it is always called with type
	 * 7 and version "1.0".
	 */
	private void submitGetMsg(int msg_type,String msg_version) 
	{
		request_type = 7;
		String myurl = Contants.iServerUrl()+Contants.iGetMsgPath();
		
		Map<String ,Object> param = new HashMap<String, Object>();
		param.put("msg_type", msg_type);
		param.put("msg_version", msg_version);
		
		String content = Common.Map2String(param);
		RequestTask mTask = new RequestTask(this, myurl, content, "POST",this,"");
		mTask.execute(myurl);
	}
	
	private String apk_url = "";
	
	private ProgressDialog progressDialog = null;
	
	/**
	 * Shared by every request in this class; postExecute reads its value at the time a result
	 * arrives, not at the time the request was sent.
	 */
	int request_type = 1; //10为登录、2为apk更新、7为获取消息、9为获取广告
	
	private String apk_file = "";
	/**
	 * Set when the download result arrives; the progress thread polls it to stop.
	 */
	private boolean isDownloadFinish = false;
	
	/**
	 * Dispatches on request_type to handle login, APK download, message or ad replies, and each
	 * branch may start the next request in the chain.
	 */
	@Override
	public void postExecute(String Result) 
	{
		LogUtil.loge("返回数据:"+Result);
		if (request_type == 10)//登录
		{
			dengLuHander = new DengLuHander();
			ParseXmlTools.XmlParse(Result, dengLuHander);
		    DengLu denglu = null ;
		    if(!(null == dengLuHander))
		    {
		    	denglu = dengLuHander.getParsedData();
		    }
		    // An unparsable login reply still leads to the message fetch, but a non-empty code
		    // other than "0" ends the chain: no config update, no messages and no ads.
		    if(null == denglu)
		    {
		    	submitGetMsg(7,"1.0");
		    }
		    else if(!(denglu.getCode() == null) && !StringUtils.isNull(denglu.getCode()))
		    {
		    	if("0".equals(denglu.getCode()))
		    	{
		    		// Copies payment, sharing, service and number-prefix settings from the login
		    		// reply into the static Switchs fields.
		    		Switchs.alipaypartner = denglu.getAlipaypartner();
		    		Switchs.alipayrsaprivate = denglu.getalipayrsaprivate();
		    		Switchs.alipayrsapublic = denglu.getalipayrsapublic();
		    		Switchs.alipayseller = denglu.getalipayseller();
		    		Switchs.GuanWang = denglu.getGuangw();
		    		Switchs.iHideNumberPrefix = denglu.getHidePrefix();
		    		Switchs.iShowNumberPrefix = denglu.getShowPrefix();
		    		Switchs.serviceTel = denglu.getKefu();
		    		Switchs.weixinkey = denglu.getweixinkey();
		    		Switchs.smsshare = denglu.getSmsshare();
		    		Switchs.weixinshare = denglu.getWeixinshare();
		    		Switchs.weiboshare = denglu.getWeiboshare();
		    		Switchs.weixinfriendshare = denglu.getWeixinfriendshare();
		    		
		    		Common.iUpdateType = denglu.getUpdateType();
		    		if(!(denglu.getHost() == null || denglu.getHost().length() <= 0||denglu.getHost().equals("null")))
		    		{
		    			if(denglu.getHost().indexOf("http://")!=-1){
		    				NetContants.iServerTmpUrl = denglu.getHost();
		    			}else{
		    				NetContants.iServerTmpUrl = "http://"+ denglu.getHost();
		    			}
		    		
		    		}
		    		
		    		Common.iUpdateUrl = denglu.getUpdateUrl();
		    		message = denglu.getMsg();
		    		// Writes the values just received to the settings file so later launches start
		    		// with them.
		    		FilesUtil.updateSettingFile(this, MODE_PRIVATE);
		    		//0不更新   1强制更新  2提示更新
		    		if(StringUtils.isNull(Common.iUpdateType) || StringUtils.isNull(Common.iUpdateUrl))//如果是空的话
		    		{
		    			showMessageTip();
		    			submitGetMsg(7,"1.0");
		    		}
		    		else if(Common.iUpdateType.equals("1") && Common.iUpdateUrl.length() > 0)
		    		{
		    			submitDownloadAPK();
		    			submitGetMsg(7,"1.0");
		    		}
		    		else if(Common.iUpdateType.equals("2")  && Common.iUpdateUrl.length() > 0)
		    		{
		    			shoeTipUpdate();
		    			submitGetMsg(7,"1.0");
		    		}
		    		else
		    		{
		    			showMessageTip();
		    			submitGetMsg(7,"1.0");
		    		}
		    	}
		    }
		}
		else if(request_type == 2) //文件下载完成   2
		{
			// The flag ends the progress thread. The APK is installed only when its signature set
			// matches the installed app's.
			isDownloadFinish = true;
			if (hasSameSignatures(this.apk_file))
			{
				Common.installApk(this, this.apk_file);
			}
		}
		else if(request_type == 7)
		{
			// Called before the reply is parsed, so request_type becomes 9 and the ad request goes
			// out whatever this reply holds.
			getGGResourse();
			String oVersion = "1.0";
			
			if(!(Result == null || "".equals(Result) || Result.length() == 0))
			{
				testHander = new TestHander();
				ParseXmlTools.XmlParse(Result,testHander);
				if(!(testHander == null))
				{
					Help help = testHander.getParsedData();
					if(!(help == null || StringUtils.isNull(help.getCode())) && "0".equals(help.getCode()))
					{
						// Replaces the stored type-7 row: the old one is deleted, and the new text
						// is inserted with version "1.0".
						DatabaseHelper dbHelper = new DatabaseHelper(this, "msg_db", null, 1);
						dbHelper.delete(7);
						dbHelper.insert(7, oVersion, help.getMsg());
						dbHelper.close();
					}
				}
			}
		}
		else if(request_type == 9) {
				 if(!(Result == null || Result.equals("")|| Result.length() <= 0)){
					   // "&amp;" is replaced with "#13" before parsing, and the same altered text
					   // is what gets written to guanggao.xml.
					   Result =  Result.replaceAll("&amp;", "#13"); 
					   AdBeanHander adBh = new AdBeanHander();
	        		   adBh.getAdItems(Result);
	        		  
	        		   FilesUtil.updateSettingFile(this, MODE_PRIVATE); 
	        		   FilesUtil.writeCZList2Xml(Result, Common.Image(true)+"guanggao.xml");
				 }
				 
				 // Starts the ring check whenever AUDIO_URL is set, even if the ad reply was
				 // empty.
				 if(Common.AUDIO_URL!=null){
					 checkDownloadRing(Common.AUDIO_URL);
				 }
		}
	}
	
	/**
	 * Compares the signatures as sets, so their order does not matter. A missing archive, an
	 * archive without signatures, or an unknown package name all give false.
	 */
	private boolean hasSameSignatures(String archivePath) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(archivePath, PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| installed == null || installed.signatures == null) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(archive.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * Returns at once if either path is null. The ImageView is never attached and the callback is
	 * empty, so nothing on screen is updated here.
	 */
	private void loadImgPath(String imagePath,String imgUrl,final int msgType) {
		if (imagePath == null||imgUrl == null)
			return;
		AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
		asyncImageLoader.loadBitmap(msgType ,this,imagePath,
				new ImageView(this), imgUrl,
				new AsyncImageLoader.ImageCall_Back() {
					@Override
					public void imageLoad() {
					}
		});
	}
	/**
	 * Computed when the activity object is constructed, which is before onCreate runs.
	 */
	private final String appDataPath = Common.Image(true)+"appbean.xml";
	
	private AppBeanObj appList ;
	
	/**
	 * Replaces "&amp;" with "#" here (ads use "#13"), then fetches every app icon into the "/app/"
	 * folder under Common.Image(false) with type 8.
	 */
	private void setAppList(String result) {
		if(!StringUtils.isNull(result)){
			AppBeanHander appHander = new AppBeanHander();
			result = result.replaceAll("&amp;", "#");
			appList = appHander.getAppItems(result);
			if(appList!=null){
				for (int i = 0; i < appList.getData().size(); i++) {
					loadImgPath(Common.Image(false)+"/app/",((AppBean) appList.getData().get(i)).getIcon(),8);
				}
			}
		}
	}
	
	/**
	 * OK starts the download. Cancel only closes the dialog, because the caller has already
	 * requested messages.
	 */
	private void shoeTipUpdate()//根据type返回的数据进行提示
    {
    	String mTitle = getString(R.string.app_tip);
    	String mOk = getString(R.string.app_ok);
    	String mCancel = getString(R.string.app_cancel);
    	String mMsg = getString(R.string.app_update_new);
    	
    	new AlertDialog.Builder(YaloeActivity.this).setTitle(mTitle)
			.setMessage(mMsg)
			.setPositiveButton(mOk, new DialogInterface.OnClickListener() {
		         public void onClick(DialogInterface dialog, int whichButton) {
		        	 submitDownloadAPK();           	 
		         }
		     })
		     .setNegativeButton(mCancel, new DialogInterface.OnClickListener() {
	             public void onClick(DialogInterface dialog, int whichButton) {
	            	 
	             }
	         })
		     .show();
    }
	
	/**
	 * Resets the download counters, sets request_type to 2, shows a horizontal progress dialog,
	 * starts a thread that updates it, and then downloads the APK to apk_file.
	 */
	private void submitDownloadAPK()
	{
				String title = getString(R.string.app_progress_title);
        		String tip = getString(R.string.app_update_tip2);
        		
        		Common.iDownloadFileSize = 0;
        		Common.iDownloadFileCurrentSize = 0;				
				
        		apk_url = Common.iUpdateUrl;
        		isDownloadFinish = false;
				request_type = 2;
				
				progressDialog = null;
				progressDialog = new ProgressDialog(YaloeActivity.this);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setTitle(title);
				progressDialog.setMessage(tip);
				progressDialog.setProgress(100);
				progressDialog.setIndeterminate(false);
				progressDialog.setCancelable(true);
				progressDialog.show();
				
				new Thread() {
				    public void run() {
					boolean runFlag = true;
				    while (runFlag) 
				    {
				     try {
				    	 // Once the total size is known, progress is recomputed about every 200
				    	 // ms. The loop ends at 100 percent or when isDownloadFinish is set, and
				    	 // any exception cancels the dialog and leaves the loop.
				    	 if (Common.iDownloadFileSize > 0)
				    	 {
				    		 double d = Common.iDownloadFileCurrentSize/Common.iDownloadFileSize*100;
				    		 progressDialog.setProgress((int)d);
				    		 if (d >= 100 || isDownloadFinish)
				    		 {
				    			runFlag = false;
				    		 }
				    		 else
				    		 {
				    			 Thread.sleep(200);
				    		 }
				    	 }
				    } catch (Exception e) {
				        e.printStackTrace();
				        progressDialog.cancel();
				        break;
				    	}
				    }
				    }
				}.start();
            	File mFile = null;

    			if (Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED)) 
				{
    				mFile = new File(Environment.getExternalStorageDirectory(),"Yaloe.apk");
				} else 
				{
					File files = YaloeActivity.this.getDir("abc", Context.MODE_WORLD_READABLE | Context.MODE_WORLD_WRITEABLE);
					mFile = new File(files.getPath() + "/"+ "Yaloe.apk");
				}
    			
    			// This path is the download target, and it is later passed to hasSameSignatures
    			// and installApk.
    			apk_file = FilesUtil.getAPKLoadPath(YaloeActivity.this);
            		
            	LogUtil.loge("请求的url--->>>>>"+apk_url);
            	DownloadRequestTask mTask = new DownloadRequestTask(this,apk_file, this, apk_url,"","GET");
        		mTask.execute(apk_url);
	}
	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after the default back handling, which finishes the activity.
		Common.back1(this,0);
	}
	
	
	/**
	 * Sets request_type to 9 and posts the account details together with Common.iVersionGG to the
	 * ad URL.
	 */
	private void getGGResourse()
	{
		request_type = 9;
		
		String myurl = Contants.HG_GG_URL;
		
		Map<String ,Object> param = new HashMap<String, Object>();
		param.put("account", Common.iAccount);
		param.put("msisdn", Common.iMyPhoneNumber);
		param.put("password", Common.iPassword);
		param.put("version", Common.iVersionGG);
		
		String content = Common.Map2String(param);
		
		LogUtil.loge("请求的url--->>>>>"+apk_url);
		RequestTask mTask = new RequestTask(this, myurl, content, "POST",this,"");
		mTask.execute(myurl);
	}
	

	/**
	 * Clears the saved "call_ring_url" before downloading and stores the URL again in the download
	 * callback. A URL ending in ".../ring.mp3" saves to CALL_RING_PATH + "customcallring.mp3",
	 * while a URL with no dot downloads nothing.
	 */
	private void checkDownloadRing(String  userUrl ){//检查是否有自定义彩铃，如果有，需要下载
		if (userUrl == null)return;
		if(Common.isNeedDownRing(userUrl)){//如果没有下载，就去下载了
			PlatformConfig.setValue("call_ring_url", null);
			String ringPath = "";
			int extIndex = userUrl.lastIndexOf(".");
			if (extIndex != -1) {
				ringPath = Common.CALL_RING_PATH + "customcallring"
						+ userUrl.substring(extIndex);
				final String  url = userUrl;
				DownloadRequestTask downTask = new DownloadRequestTask(
						this, ringPath, new RequestTaskInterface() {
							@Override
							public void postExecute(String result) {
								// Runs whatever result text comes back, so the URL is recorded as
								// soon as the download task completes.
								PlatformConfig.setValue("call_ring_url", url);
							}
						}, userUrl, "", "GET");
				downTask.execute(userUrl);
			}
		}
	}

}
