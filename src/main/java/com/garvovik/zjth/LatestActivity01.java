/*
 * Shows the phone's recent calls as a deduplicated list, with a dial pad and a rotating ad banner
 * above it. Dial pad buttons send simulated key events into an EditText that takes no
 * soft-keyboard input. keyboardState then copies that text into the header MTextView, whose
 * TextWatcher swaps the banner for a contact search list or back again. The call log is read into
 * calllogList and the contacts into contactList, and CalllogAdapter renders either one; itemType
 * records which list the ListView shows, so item clicks read the matching list. onPause sets
 * isRequest so the next onResume reloads contacts and the log, while onStart and onStop start and
 * stop a timer that advances the banner.
 */
package com.garvovik.zjth;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garvovik.BaseActivity;
import com.garvovik.CallLogData;
import com.garvovik.Common;
import com.garvovik.FilesUtil;
import com.garvovik.PhoneUtilsFunction;
import com.garvovik.YaloeActivity;
import com.garvovik.YaloeApplication;
import com.garvovik.adapter.MarketHeadAdapter;
import com.garvovik.config.Switchs;
import com.garvovik.contacts.ContactTool;
import com.garvovik.http.Contants;
import com.garvovik.parse.test.AdBean;
import com.garvovik.parse.test.ParseXmlTools;
import com.garvovik.parse.test.YECX;
import com.garvovik.parse.test.YECXHander;
import com.garvovik.tools.LogUtil;
import com.garvovik.tools.StringUtils;
import com.garvovik.tools.Tools;
import com.garvovik.widgets.MTextView;
import com.pelrefen.R;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for keypad clicks, list item clicks, tab reselection and banner
 * page changes, so all of those callbacks below share its fields.
 */
@SuppressLint("NewApi")
public class LatestActivity01 extends BaseActivity implements YaloeActivity.KeyInterface, View.OnClickListener, AdapterView.OnItemClickListener, YaloeActivity.OnTabReselectListener, ViewPager.OnPageChangeListener {
	
	/**
	 * HH is the 24-hour field, so morning and afternoon times differ.
	 */
	private final String DATE_FORMAT = "MM-dd,HH:mm";
	
	/**
	 * Item ids added in onCreateContextMenu and matched in onContextItemSelected.
	 */
	public static final int MENU_ITEM_DELETE_CALL = 1;
	public static final int MENU_ITEM_DELETE_ALL = 2;
	
	
	/**
	 * Loaded once in init and shared by every row that CalllogAdapter binds.
	 */
	private Drawable drawableIncoming;
	/** Drawable representing an outgoing call. */
	private Drawable drawableOutgoing;
	/** Drawable respresenting a missed call. */
	private Drawable drawableMissed;
	
	/**
	 * Adapter over the filtered call log; it is rebuilt by each call to setListItemAdapter.
	 */
	CalllogAdapter calllogAdapter=null;
	
	EditText numberTextView=null;
	
	ImageButton btn1=null;
	ImageButton btn2=null;
	ImageButton btn3=null;
	ImageButton btn4=null;
	ImageButton btn5=null;
	ImageButton btn6=null;
	ImageButton btn7=null;
	ImageButton btn8=null;
	ImageButton btn9=null;
	ImageButton btn10=null;
	ImageButton btn11=null;
	ImageButton btn12=null;
	ImageButton btnCall=null;
	private TextView emptyText;
	ImageView btnDel=null;
	ImageButton btnAdd=null;
	ImageButton pop_key_btn_txl = null;
	
	MTextView mLeftTextView ;
	private MTextView index_center_tx01;
	
	
	/**
	 * Contact matches for the dialed digits; onItemClick reads it by position when itemType is 1.
	 */
	ArrayList<CallLogData> searchList = new ArrayList<CallLogData>();
	/**
	 * One entry per distinct cleaned number, in the order the call log query returns them.
	 */
	ArrayList<CallLogData> calllogList=new ArrayList<CallLogData>();
	/**
	 * Filled by PhoneUtilsFunction.getPhoneContacts and searched by ContactTool.search.
	 */
	ArrayList<CallLogData> contactList=new ArrayList<CallLogData>();
	private int itemType = 0;//0表示最近通话，1表示拨号盘搜索
	/**
	 * Set in onPause, so the reload branch in onResume runs only when the activity comes back, not
	 * on its first resume.
	 */
	private boolean isRequest = false;
	/**
	 * True while the dial field has text; the header TextWatcher reads it to decide between search
	 * mode and the banner.
	 */
	private boolean inDial ;
	
	private SharedPreferences sp = null;
	
	private ViewPager vkoov_zjth_gg_tupian;
	private LinearLayout vkoov_latest_btn;
	private LinearLayout show_keyboard_state;
	private ListView zuijintonghu_list;
	private MarketHeadAdapter headAdapter;
	/**
	 * Ads of type "5" and stype "1", picked from the application's ad list; backs the banner
	 * pager.
	 */
	private ArrayList<AdBean> adList = new ArrayList<AdBean>();
	private ArrayList<AdBean> data = new ArrayList<AdBean>();
	Handler jzth_handler ;
	/**
	 * Banner page to show next; it is written by the timer task on a background thread and by
	 * onPageSelected.
	 */
	private int currentItem;
	private YECXHander testHander = null;
	private ScheduledExecutorService scheduledExecutorService;
	protected String sort = "DESC" ;


	/**
	 * Rebuilds adList from YaloeApplication's data. When that list is empty, adList keeps its
	 * previous entries.
	 */
	private void gg_init(){
		data = YaloeApplication.getInstance().data;
		if(data.size()>0){
			adList.clear();
			for(int i=0; i<data.size(); i++){
				if("5".equals(data.get(i).getType())){
					if("1".equals(data.get(i).getStype())){
						adList.add(data.get(i));
					}
				}
			}
		}
		// Needs headAdapter, which setupTopAd creates in onCreate before the first onResume calls
		// this method.
		headAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Binds the views, loads contacts and the call log, and wires up the dial pad. emptyText and
	 * the list must be bound before setListItemAdapter runs at the end.
	 */
	private void init(){
		
		vkoov_zjth_gg_tupian = (ViewPager) findViewById(R.id.vkoov_zjth_gg_tupian);
		vkoov_latest_btn = (LinearLayout) findViewById(R.id.vkoov_latest_btn);
		show_keyboard_state = (LinearLayout) findViewById(R.id.show_keyboard_state);
		zuijintonghu_list = (ListView) findViewById(R.id.zuijintonghu_list);
		zuijintonghu_list.setVisibility(View.GONE);
		
		YaloeActivity.KeyCallback.SetKeyCallback(this);
		
		mLeftTextView=(MTextView) findViewById(R.id.index_center_tx);
		index_center_tx01 = (MTextView) findViewById(R.id.index_center_tx02);
		// Common.ISPMD chooses which of the two header text views is visible.
		if(Common.ISPMD){
			mLeftTextView.setVisibility(View.GONE);
			index_center_tx01.setVisibility(View.VISIBLE);
		}else{
			mLeftTextView.setText(R.string.bar_zjth);
			topShow();
		}
		
		findViewById(R.id.index_left_tx).setVisibility(View.GONE);
		
		//初始化文件
		FilesUtil.InitSettingsFile(this, MODE_PRIVATE);
		
		
		// Long pressing a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(zuijintonghu_list);
		
		PhoneUtilsFunction.getPhoneContacts(this, contactList);
		
		// Create the Drawables for the list icons.
		drawableIncoming = getResources().getDrawable(
		        R.drawable.ic_call_log_header_incoming_call);
		drawableOutgoing = getResources().getDrawable(
		        R.drawable.ic_call_log_header_outgoing_call);
		drawableMissed = getResources().getDrawable(
		        R.drawable.ic_call_log_header_missed_call);
		
		
		
		numberTextView=(EditText)findViewById(R.id.latest_sd_text);
		// With TYPE_NULL no soft keyboard appears, so digits arrive only through keyPressed.
		numberTextView.setInputType(InputType.TYPE_NULL);
		// The watcher sits on the header view, not the dial field; keyboardState writes the dialed
		// text into the header, and that write drives the search.
		mLeftTextView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				// The header also holds the plain title when nothing is dialed, so inDial tells a
				// typed number apart from that label and restores the banner and the call log
				// adapter.
				if((s.length()==0)||!inDial){
					vkoov_zjth_gg_tupian.setVisibility(View.VISIBLE);
					zuijintonghu_list.setVisibility(View.GONE);
					zuijintonghu_list.setAdapter(calllogAdapter);
					
					itemType = 0;
					return ;
				}
				vkoov_zjth_gg_tupian.setVisibility(View.GONE);
				zuijintonghu_list.setVisibility(View.VISIBLE);
				
				String s1=s.toString();
				
				s1=s1.toLowerCase();
				
				// Search runs only when the input starts with 0, 1 or +. For any other first key
				// the list is made visible but keeps its previous adapter.
				if(s1.startsWith("0")||s1.startsWith("1")||s1.startsWith("+")){
						searchList.clear();
					// The list is cleared first and then replaced by what ContactTool.search
					// returns.
					searchList = ContactTool.search(s1, contactList,searchList);
						
						
						// This local adapter only feeds the search results. The field
						// calllogAdapter stays on the call log; the context menu reads the row
						// from the adapter the list shows.
						CalllogAdapter calllogAdapter = new CalllogAdapter(LatestActivity01.this,getOnlyData(searchList));
						
						if(searchList.size() > 0)
						{
							emptyText.setVisibility(View.GONE);
							zuijintonghu_list.setAdapter(calllogAdapter);
							itemType = 1;
						}
						else
						{
							// With no match, both the list and the empty text are hidden, and the
							// banner stays hidden from the step above.
							zuijintonghu_list.setVisibility(View.GONE);
							emptyText.setVisibility(View.GONE);
						}
					
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				
			}
		});
		
		
		ininKeyBoard();
		
		
		emptyText = (TextView)findViewById(R.id.emptyText);
		emptyText.setVisibility(View.GONE);
		
		
		btnDel=(ImageButton)findViewById(R.id.latest_sd_del);
		// A long press on delete clears the whole dial field.
		btnDel.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				numberTextView.setText("");
				// Returning false leaves the long press unconsumed, so the click listener also
				// runs on release; it sends a delete key to the now empty field and refreshes
				// keyboardState.
				return false;
			}
		});
		btnDel.setOnClickListener(this);
		// A null order falls back to CallLog.Calls.DEFAULT_SORT_ORDER, newest first.
		setListItemAdapter("", null);
		submitQuery(false);
		
		zuijintonghu_list.setOnItemClickListener(this);
		

	}
	
	/**
	 * Wires the twelve dial keys in layout order: 1 to 9, then star, 0 and hash.
	 */
	private void ininKeyBoard() {
		initImageButton(btn1,R.id.popup_key_btn1);
		initImageButton(btn2,R.id.popup_key_btn2);
		initImageButton(btn3,R.id.popup_key_btn3);
		
		initImageButton(btn4,R.id.popup_key_btn4);
		initImageButton(btn5,R.id.popup_key_btn5);
		initImageButton(btn6,R.id.popup_key_btn6);
		
		initImageButton(btn7,R.id.popup_key_btn7);
		initImageButton(btn8,R.id.popup_key_btn8);
		initImageButton(btn9,R.id.popup_key_btn9);
		
		initImageButton(btn10,R.id.popup_key_btn_star);
		initImageButton(btn11,R.id.popup_key_btn0);
		initImageButton(btn12,R.id.popup_key_btn_hash);
		
		
		// Opens the system screen for adding a new contact.
		btnAdd = (ImageButton)findViewById(R.id.popup_key_btn_add);
		btnAdd.setOnClickListener(this);
		btnAdd.getBackground().setAlpha(240);
		
		btnCall = (ImageButton)findViewById(R.id.popup_key_btn_call);
		btnCall.setOnClickListener(this);
		// 定义背景的透明度
		btnCall.getBackground().setAlpha(240);
	}
	
	/**
	 * Text shown in index_center_tx01 when Common.ISPMD is set and the dial field is empty.
	 */
	String str_new="";
	/**
	 * Order matters: saved login values reach Common before init loads data, and setupTopAd
	 * creates headAdapter before onResume fills it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.latest);
		saveUserInfo();
		init();
		setupTopAd();
	}
	
	/**
	 * Copies the non-empty saved account and phone number from the "login" preferences into
	 * Common, then writes the settings file.
	 */
	private void saveUserInfo(){
		sp = getSharedPreferences("login", Context.MODE_PRIVATE);
		String account = sp.getString("iAccount", "");
		String number = sp.getString("iMyPhoneNumber", "");
		if(!account.equals("")){
			Common.iAccount = account;
		}
		if (!number.equals("")) {
			Common.iMyPhoneNumber = number ;
		}
		FilesUtil.updateSettingFile(this, MODE_PRIVATE);
		position = 1 ;
		// Keeps the first onResume from repeating the load that init has just done.
		isRequest = false;
	}

	/**
	 * Looks up each key by id, so the views come from the layout and not from the argument.
	 */
	private void initImageButton(ImageButton btnCall,int res) {
		btnCall=(ImageButton)findViewById(res);
		// Each key is a tenth of the height that Tools.getHeight returns; alpha 240 of 255 makes
		// the background slightly see-through.
		btnCall.getLayoutParams().height = Tools.getHeight(this)/10 ;
		btnCall.setOnClickListener(this);
		btnCall.getBackground().setAlpha(240);
	}
	
	/**
	 * Drops entries whose number is "-2" or "-1" and returns a new list, leaving the input list
	 * unchanged.
	 */
	private ArrayList<CallLogData> getOnlyData(ArrayList<CallLogData> list){
		ArrayList<CallLogData> data = new ArrayList<CallLogData>();
		if(list.size()>0){
			for(int i=0; i<list.size(); i++){
				if(!list.get(i).number.equals("-2") && !list.get(i).number.equals("-1")){
					data.add(list.get(i));
				}
			}
			return data;
		}else{
			return data;
		}
	}
	
	/**
	 * Both handlers are created on the main thread, so the timer task can post page changes to
	 * them from its background thread.
	 */
	private void setupTopAd(){
		headAdapter = new MarketHeadAdapter(LatestActivity01.this, adList);
		vkoov_zjth_gg_tupian.setAdapter(headAdapter);
		vkoov_zjth_gg_tupian.setOnPageChangeListener(this);
		
		jzth_handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				vkoov_zjth_gg_tupian.setCurrentItem(currentItem);  
			}
		};
	}
	
	
	/**
	 * Each resume refreshes the banner ads and the keyboard header state, then reloads data when
	 * returning from a pause.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		gg_init();
		
		FilesUtil.InitSettingsFile(this, MODE_PRIVATE);
		
		show_keyboard_state.setVisibility(View.VISIBLE);
		
		keyboardState();
		
		if (Switchs.isNeed == 1 ) {
			Switchs.isNeed = 0 ;
		}
		if(isRequest){
			
			// Flags set elsewhere in Common ask for call log rows to be removed here: the "-2"
			// rows, or rows matching Common.iCallIPprf when it is non-empty.
			if(Common.deleteCalllogFlag||Common.insertCalllogFlag)
			{
				if(Common.deleteCalllogFlag)
				{
					Common.deleteCalllogFlag = false;
					PhoneUtilsFunction.deleteCallLogByNumber(LatestActivity01.this, "-2");
				}
				if(Common.insertCalllogFlag)
				{
					Common.insertCalllogFlag = false;
					if(Common.iCallIPprf!=null&&Common.iCallIPprf.length()>0)
					PhoneUtilsFunction.deleteCallLogByNumber(LatestActivity01.this, Common.iCallIPprf);
				}
			}
			
			
			// Contacts and the call log are read again, since either may have changed while the
			// activity was paused.
			PhoneUtilsFunction.getPhoneContacts(this, contactList);
			
			setListItemAdapter("", null);
			
			
			if (FilesUtil.isExist("/data/data/com.garvovik/files/callset.dat")) {
				
				FilesUtil.InitCallSetData(this, MODE_PRIVATE);
			}
			
		}
		
		
		// The tab icon shows the keypad-up image while this screen is in front; onPause swaps it
		// back.
		Drawable drawable = getResources().getDrawable(R.drawable.tab_key_up);
		showKeyBoard(drawable);
		
		
	}

	/**
	 * Sets the image on the parent tab bar's RadioButton for this screen. The bounds are set by
	 * hand only on SDK levels below 14; later levels use the relative variant with intrinsic
	 * bounds.
	 */
	private void showKeyBoard(Drawable drawable) {
		if (Integer.parseInt(Build.VERSION.SDK) < 14) {
			drawable.setBounds(0, 0, 30, 30);
			((RadioButton) getParent().findViewById(R.id.main_tab_zjth)).setCompoundDrawables(null, drawable, null, null);
		} else {
			((RadioButton) getParent().findViewById(R.id.main_tab_zjth)).setCompoundDrawablesRelativeWithIntrinsicBounds(null, drawable, null, null);
		}
	}
	
	/**
	 * Marks that a reload is due and records keyboard state 2, which onTabReselect treats as
	 * hiding the keypad.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		isRequest = true;
		Switchs.SHOW_KEYBOARD = 2;
		
		Drawable drawable = getResources().getDrawable(R.drawable.tab_bhjp_normal);
		showKeyBoard(drawable);
	}
	
	/**
	 * Reads date, number, cached name and type from the system call log and groups rows by cleaned
	 * number. For example, three rows for "138-0000" give one entry "1380000", whose times is
	 * incremented twice.
	 */
	public void setListItemAdapter(String where, String order){

		if(order==null)
			order = CallLog.Calls.DEFAULT_SORT_ORDER;
		
		calllogList.clear();
		String[] projection = new String[]{CallLog.Calls.DATE,CallLog.Calls.NUMBER,CallLog.Calls.CACHED_NAME,CallLog.Calls.TYPE};
		
		// Whatever the where argument holds is used as the selection.
		Cursor cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, projection, where, null, order);
		int count=0;
		
		long time = (long) System.currentTimeMillis();
		
		if(cursor!=null&&cursor.getCount()>0)
		while(cursor.moveToNext()){
			
			//---------- *** 去掉横线和空格 *** ----------//
			String num = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER)).replace("-", "").replace(" ", "");
			
			// The number has dashes and spaces stripped first; cleaned numbers shorter than three
			// characters are skipped entirely.
			if(num.length()>=3)
			{
				boolean add=true;
				// The rows come newest first, so the kept entry holds the most recent name, date
				// and type, and each later row with the same number only adds to times.
				for(int i=0;i<calllogList.size();i++)
				{
					if(calllogList.get(i).number.equals(num))
					{
						calllogList.get(i).times++;
						add=false;
						break;
					}
				}
				
				if(add){
					CallLogData callLogData = new CallLogData();
					callLogData.number = num;
					//----------- *** 取出名字 *** ----------------------//
					callLogData.name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
					callLogData.date = cursor.getString(cursor.getColumnIndex(CallLog.Calls.DATE));
					callLogData.type = cursor.getString(cursor.getColumnIndex(CallLog.Calls.TYPE));
					// A blank cached name marks the number as not in the contacts.
					if(callLogData.name==null||callLogData.name.equals(""))
						callLogData.In_Phone = 0;
					calllogList.add(callLogData);
					
					count++;
				}
				
			}
			
		}
		
		long time1 = System.currentTimeMillis() - time;

		Common.closeCursor(cursor);
		
		
		// The adapter gets the filtered copy, while calllogList itself keeps every entry.
		calllogAdapter = new CalllogAdapter(LatestActivity01.this,getOnlyData(calllogList));
		
		if(calllogList.size() > 0)
		{
			zuijintonghu_list.setAdapter(calllogAdapter);
			itemType = 0;
		}
		else
		{
			emptyText.setVisibility(View.GONE);
		}
	}
	
	
/**
 * Binds a CallLogData list to latest_list_item rows and reuses inflated rows through the
 * viewholder tag.
 */
class CalllogAdapter extends BaseAdapter{
		
		final int DAY= 24*60; 
		
		public CalllogAdapter(Context context, ArrayList<CallLogData> arraylist){
			this.context=context;
			this.arraylist = arraylist;
		}
		
		
		
		private ArrayList<CallLogData> arraylist = null;
		
		Context context;

		@Override
		public int getCount() {
			// A null list counts as empty.
			return arraylist == null ? 0 : arraylist.size();
		}

		@Override
		public Object getItem(int position) {
			return arraylist == null ? null : arraylist.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			viewholder holder = null;
			final CallLogData data = arraylist.get(position);
			
			if(convertView==null){
				holder = new viewholder();
				
				convertView = LayoutInflater.from(context).inflate(R.layout.latest_list_item,null);
				
				holder.number = (TextView)convertView.findViewById(R.id.TextNumber);
				holder.name = (TextView)convertView.findViewById(R.id.TextName);
				holder.date = (TextView)convertView.findViewById(R.id.TextDuration);
				holder.type = (ImageView) convertView.findViewById(R.id.call_type_icon);
				
				convertView.setTag(holder);
				
			}else{
				holder = (viewholder)convertView.getTag();
			}
			
			// Number "-2" or an empty number shows the private-number label; otherwise the cached
			// name is shown, or the number when there is no name.
			if(data.number.equals("-2")||data.number==null||data.number.equals("")){
				holder.name.setText(context.getString(R.string.number_private));
			}else if (data.name==null||data.name.equals("")) {
				holder.name.setText(data.number);
			}else{
				holder.name.setText(data.name);
			}
			
			/**通话时间**/
			if ( data.date != null && data.date != "" ) {
				// The date column holds epoch milliseconds, which are formatted with DATE_FORMAT.
				Long date = Long.parseLong(data.date);
				holder.date.setText(DateFormat.format(DATE_FORMAT, date));
			}
			
			if(data.number==null||data.number.equals("-2")||data.number.equals("")){
				holder.number.setText(context.getString(R.string.number_private));
			}else {
				
				// The repeat count is appended only for numbers seen more than once, as in
				// "1380000(3)".
				if(data.times>1)
					holder.number.setText(data.number + "(" + data.times + ")");
				else
					holder.number.setText(data.number);
			}
			
			/**通话类型**/
			if ( data.type != null && data.type != "" ) {
				// Only the incoming, outgoing and missed types set an icon; any other type value
				// leaves the icon as it was.
				int type = Integer.parseInt(data.type);
				if(CallLog.Calls.INCOMING_TYPE == type) {
					holder.type.setImageDrawable(drawableIncoming);
				} else if (CallLog.Calls.OUTGOING_TYPE == type) {
					holder.type.setImageDrawable(drawableOutgoing);
				} else if (CallLog.Calls.MISSED_TYPE == type ) {
					holder.type.setImageDrawable(drawableMissed);
				}
			}
			
			final String number = data.number ;
			// The call button inside a row opens that number's detail screen instead of dialing
			// it.
			convertView.findViewById(R.id.latest_btn_call).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (data.number != null) {
						switchDetailActivity(data.number, data.In_Phone);
					}
				}
			});
			return convertView;
			
		}
		
	}

	/**
	 * A tap on a row dials that row's number. itemType picks the list to read, since search mode
	 * and the call log share the one ListView.
	 */
	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		
		String numberText = "";
		
		if(itemType == 0)
		{
			numberText = calllogList.get(position).number;
			Common.iCallName = calllogList.get(position).name;
		}
		else 
		{
			numberText = searchList.get(position).number;
			Common.iCallName = searchList.get(position).name;
		}
		
		// The private-number label cannot be dialed, so it shows an error instead.
		if(numberText != null && numberText.length() > 0)
		{
			String pNumber = getString(R.string.number_private);
			if(numberText.equals(pNumber))
			{
				Common.showErrorInfo(this, getString(R.string.app_net_tip1)).show();
				return;
			}
			else
			{
				Common.iCallNumber = numberText;
				submitCall();
			}
		}
	}

	
	 /**
	  * The same two entries appear for every row; the row itself is chosen in
	  * onContextItemSelected.
	  */
	 @Override
	    public void onCreateContextMenu(ContextMenu menu, View v,
	            ContextMenu.ContextMenuInfo menuInfo) {
	        menu.add(0, MENU_ITEM_DELETE_CALL, 0, R.string.callLog_delete_entry);
	        menu.add(0, MENU_ITEM_DELETE_ALL, 0, R.string.callLog_delete_all);
	        
	        
	     }

	@Override
	public boolean onContextItemSelected(MenuItem item) {

        boolean ret = false;
        AdapterView.AdapterContextMenuInfo menuInfo;
        try {
            // The cast fails if the menu did not come from an adapter view, and then nothing is
            // handled.
            menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            e.printStackTrace();
            return ret;
        }
        
        // The row is read from whichever adapter the list shows now, so the item matches what was
        // pressed in both modes.
        CallLogData data = (CallLogData) zuijintonghu_list.getAdapter().getItem(menuInfo.position);
        if (data != null) {
            switch (item.getItemId()) {
                case MENU_ITEM_DELETE_CALL:
                    String number = data.number;
                    if(number != null && number.length() > 0 )
                    {
                    	String pNumber = getString(R.string.number_private);
                    	// The private label is mapped back to "-2", the number such rows hold in
                    	// the log.
                    	if(number.equals(pNumber))
                    	{
                    		number = "-2";
                    	}
                    	// The number is formatted with PhoneNumberUtils before it is passed to
                    	// PhoneUtilsFunction.deleteCallLogByNumber.
                    	number = PhoneNumberUtils.formatNumber(number);
                    	boolean tag = PhoneUtilsFunction.deleteCallLogByNumber(this, number);
                    	clearCallLogTag(tag);
                    }
                    ret = true;
                    break;
                case MENU_ITEM_DELETE_ALL:
                	
                	// Clearing the whole log needs confirmation; only the yes button calls
                	// clearCallLog, and the no button just closes the dialog.
                	AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                	alertDialog.setTitle(R.string.callLog_delDialog_title);
                    alertDialog.setMessage(getString(R.string.callLog_delDialog_message));
                    alertDialog.setButton(getString(R.string.callLog_delDialog_yes),  new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                	clearCallLog();
                                }
                            });
                    alertDialog.setButton2(getString(R.string.callLog_delDialog_no), (DialogInterface.OnClickListener)null);
                    try {
                        alertDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                       
                    break;
                default:
                    break;
            }
        }  
		return ret;
	}

	private void clearCallLog()
	{
		boolean tag = PhoneUtilsFunction.clearCallLog(this);
    	clearCallLogTag(tag);
	}
	/**
	 * Shows success or failure; only on success is the list reloaded.
	 */
	private void clearCallLogTag(boolean tag)
	{
    	
    	if(tag)
    	{
    		Common.showErrorInfo(this, getString(R.string.callLog_delete_success)).show();
    		setListItemAdapter("", null);
    	}
    	else
    	{
    		Common.showErrorInfo(this, getString(R.string.callLog_delete_fail)).show();
    	}
	}
	/**
	 * Opens CallLogDetail with the number and the in-contacts flag as extras, unless the number is
	 * the private label.
	 */
	public void switchDetailActivity(String number ,int inphone){
		String pNumber = getString(R.string.number_private);
		if(number.equals(pNumber)){
			Common.showErrorInfo(this, getString(R.string.app_net_tip1)).show();
		}else{
			Intent i=new Intent();
			i.setClass(this, CallLogDetail.class);
			i.putExtra("number", number);
			i.putExtra("inphone", inphone);
			startActivity(i);
			Common.back(this,1);
			// Records keyboard state 1, so onTabReselect shows the keypad when this tab is picked
			// again.
			Switchs.SHOW_KEYBOARD = 1;
		}
	}
	
	
	public void submitCall()
	{
		Common.submitCall(this,this, 0, -1,1);
	}
	
	/**
	 * Each dial key calls topShow and then keyPressed, which types the digit and updates the
	 * header.
	 */
	@Override
	public void onClick(View v) {
		
		int view_id = v.getId();
		
		switch (view_id) {
		case R.id.popup_key_btn1:
			topShow();
			keyPressed(KeyEvent.KEYCODE_1);
			break;
		case R.id.popup_key_btn2:
			topShow();
			keyPressed(KeyEvent.KEYCODE_2);
			break;
		case R.id.popup_key_btn3:
			topShow();
			keyPressed(KeyEvent.KEYCODE_3);
			break;
		case R.id.popup_key_btn4:
			topShow();
			keyPressed(KeyEvent.KEYCODE_4);
			break;
		case R.id.popup_key_btn5:
			topShow();
			keyPressed(KeyEvent.KEYCODE_5);
			break;
		case R.id.popup_key_btn6:
			topShow();
			keyPressed(KeyEvent.KEYCODE_6);
			break;
		case R.id.popup_key_btn7:
			topShow();
			keyPressed(KeyEvent.KEYCODE_7);
			break;
		case R.id.popup_key_btn8:
			topShow();
			keyPressed(KeyEvent.KEYCODE_8);
			break;
		case R.id.popup_key_btn9:
			topShow();
			keyPressed(KeyEvent.KEYCODE_9);
			break;
		case R.id.popup_key_btn_star:
			topShow();
			keyPressed(KeyEvent.KEYCODE_STAR);
			break;
		case R.id.popup_key_btn0:
			topShow();
			keyPressed(KeyEvent.KEYCODE_0);
			break;
		case R.id.popup_key_btn_hash:
			topShow();
			keyPressed(KeyEvent.KEYCODE_POUND);
			break;
		case R.id.popup_key_btn_add:
			Intent i=new Intent(Intent.ACTION_INSERT,
				ContactsContract.Contacts.CONTENT_URI);
			this.startActivity(i);
			break;	
			
		// An empty dial field shows an error. Otherwise the number goes to Common.iCallNumber for
		// Common.submitCall, and the field is cleared afterwards.
		case R.id.popup_key_btn_call:
				topShow();
				if(numberTextView.getText() == null || numberTextView.getText().toString().equals("")){
					Common.showErrorInfo(this, getString(R.string.app_msg_phone_number_1)).show();
					return ;
				}
				String number = numberTextView.getText().toString();
				if(number != null){
					Common.iCallNumber = number ;
				}
				submitCall();
				numberTextView.setText("");
			break;
		// Deletes one character, the same way a hardware delete key would.
		case R.id.latest_sd_del:
			topShow();
				keyPressed(KeyEvent.KEYCODE_DEL);
				
			break;
				
		default:
			break;
		}
		
		
	}

	
	/**
	 * Shows the main header text and hides the alternate one.
	 */
	private void topShow() {
		mLeftTextView.setVisibility(View.VISIBLE);
		index_center_tx01.setVisibility(View.GONE);
	}
	
	/**
	 * getHitRect is relative to the parent, so the parent's screen position is added to it; a view
	 * with no View parent uses its own position instead.
	 */
	public Rect getRectOnScreen(View v) {
		Rect rect = new Rect();
		int[] location = new int[2];
		if (!(v.getParent() instanceof View)) {
			v.getLocationOnScreen(location);
			v.getHitRect(rect);
			rect.offset(location[0], location[1]);
			return rect;
		} else {
			View parent = ((View) v.getParent());
			parent.getLocationOnScreen(location);
			v.getHitRect(rect);
			rect.offset(location[0], location[1]);
			return rect;
		}
	}
	
	/**
	 * Delivers the key to the EditText as a key-down event, so it is inserted or deleted at the
	 * cursor just as a hardware key would be.
	 */
	private void keyPressed(int keyCode) {
		
		KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
		numberTextView.onKeyDown(keyCode, event);
		
		
		int len = Common.iCallNumber.length();
		if(len > 0) {
			String tmp=Common.iCallNumber.substring(0, len-1);
			Common.iCallNumber = tmp;
		}
		
		keyboardState();
	}
	
	/**
	 * Keeps the header, the action button row and the parent's bottom bar in step with the dial
	 * field.
	 */
	private void keyboardState() {
		
		String number = numberTextView.getText().toString().trim();
		if (number.length() > 0 ) {
			// inDial is set before the header text changes, because that change fires the
			// TextWatcher, which reads inDial.
			inDial = true ;
			mLeftTextView.setText(number) ;
			vkoov_latest_btn.setVisibility(View.VISIBLE);
			((YaloeActivity)getParent()).showBottomBar(false);
		} else {
			// Cleared before the title is written back, so the watcher restores the banner instead
			// of searching the title text.
			inDial = false ;
			if (Common.ISPMD) {
				mLeftTextView.setVisibility(View.GONE);
				index_center_tx01.setVisibility(View.VISIBLE);
				if (str_new != null) {
					index_center_tx01.setText(str_new);
				}
			} else {
				mLeftTextView.setText(R.string.bar_zjth);
				topShow();
			}
			
			vkoov_latest_btn.setVisibility(View.GONE);
			((YaloeActivity)getParent()).showBottomBar(true);
		}
	}
	
	

	/**
	 * Handles a network reply. Only request type 12 is processed: a balance read from JSON when
	 * Contants.IS9527 is set, otherwise from XML through YECXHander.
	 */
	@Override
	public void postExecute(String Result) {
		
		LogUtil.loge("返回数据:" + Result);
		dismissDialog();
		if ("".equals(Result) || Result.length() == 0) {
			return ;
		}
		if (request_type == 12) {
			
			if(Contants.IS9527){
				if (Result != null && Result.length() > 0) {
					try {
						JSONObject jsonObject = new JSONObject(Result);
						// The JSON key is spelled "banlance"; a missing key throws JSONException,
						// which is caught below.
						String balance = jsonObject.getString("banlance");
						if (balance != null && !"null".equals(balance)
								&& balance.length() > 0) {
							Common.account_balance = balance;
							Common.iBALANCE = balance;
							FilesUtil.updateSettingFile(this, MODE_PRIVATE);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}else{
			
			testHander = new YECXHander();
			ParseXmlTools.XmlParse(Result, testHander);
			
			if (testHander != null) {
				YECX yecx = testHander.getParsedData();
				// Only a result code of "0" counts as success.
				if (yecx != null && !StringUtils.isNull(yecx.getCode()) && "0".equals(yecx.getCode())) {
					Common.account_balance = yecx.getBalance() ;
					
					String yue = yecx.getBalance();
					// A balance with no decimal point has all non-digits removed, so "12 pts"
					// becomes "12"; a balance with a decimal point is only trimmed.
					if (!yue.contains(".")) {
						String regEx="[^0-9]";
						Pattern p = Pattern.compile(regEx);   
						Matcher m = p.matcher(yue);
						String value = m.replaceAll("");
						Common.iBALANCE = value.trim();
					} else {
						Common.iBALANCE = yue.trim();
					}
					// The cleaned balance is also saved to the preferences under "iBALANCE".
					sp.edit().putString("iBALANCE", Common.iBALANCE).commit();
					
					Common.iBALANCE = yecx.getBalance();
					FilesUtil.updateSettingFile(this, MODE_PRIVATE);
				}
			}
			}//else
		}
	}
	
	public void popup () {
		
	}
	
	
	/**
	 * Switchs.SHOW_KEYBOARD is 1 after leaving through the detail screen and 2 after a pause.
	 * State 1 shows the keypad and banner; any other value shows the call list and hides the
	 * keypad.
	 */
	@Override
	public void onTabReselect() {
		
		if ( Switchs.SHOW_KEYBOARD == 1 ) {
			show_keyboard_state.setVisibility(View.VISIBLE);
			zuijintonghu_list.setVisibility(View.GONE);
			vkoov_zjth_gg_tupian.setVisibility(View.VISIBLE);
			
			Drawable drawable = getResources().getDrawable(R.drawable.tab_key_up);
			showKeyBoard(drawable);
		} else {
			show_keyboard_state.setVisibility(View.GONE);
			zuijintonghu_list.setVisibility(View.VISIBLE);
			vkoov_zjth_gg_tupian.setVisibility(View.GONE);
			
			Drawable drawable = getResources().getDrawable(R.drawable.tab_key_down);
			showKeyBoard(drawable);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	/**
	 * Keeps currentItem in step with manual swipes, so the timer continues from the page the user
	 * chose.
	 */
	@Override
	public void onPageSelected(int position) {
		currentItem = position;
	}
	
	/**
	 * A fresh executor is made on every start, since onStop shuts the previous one down; the first
	 * tick comes after 2 seconds and then every 5 seconds.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		scheduledExecutorService.scheduleWithFixedDelay(new ViewPagerTask(), 2, 5, TimeUnit.SECONDS);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		scheduledExecutorService.shutdown();
	}
	
	/**
	 * Runs on the executor thread and changes only currentItem, leaving view work to the
	 * main-thread handlers.
	 */
	private class ViewPagerTask implements Runnable {
		public void run() {
			if (adList != null && adList.size() > 0) {
				// Wraps around at the end: with 3 ads, page 2 goes to (2 + 1) % 3 = 0.
				currentItem = (currentItem + 1) % adList.size();
				mHandler.obtainMessage().sendToTarget(); // 通过Handler切换图片
			} else {
				// With no ads, the pager is reset to page 0.
				currentItem = 0;
				jzth_handler.sendEmptyMessage(0);
			}
		}

	}
	/**
	 * Created when the activity is constructed on the main thread, so setCurrentItem runs there.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			vkoov_zjth_gg_tupian.setAnimationCacheEnabled(false);
			vkoov_zjth_gg_tupian.setCurrentItem(currentItem);
		};
	};
	
/**
 * Holds a row's views after one findViewById pass, so getView does not search again for recycled
 * rows.
 */
public class viewholder{

	public TextView number;
	public TextView name;
	public TextView date;
	public ImageView type; ;
	
}
}
