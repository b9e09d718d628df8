/*
 * Shows the phone's call log as a list with one row per number and a count of repeated calls. An
 * on-screen keypad in a sliding drawer filters phone contacts by digits, and calls, texts, new
 * contacts and detail screens start from this list. setListItemAdapter fills calllogList from the
 * call log and getPhoneContacts fills contactList. The keypad's text watcher copies matching
 * contacts into searchList, and itemType records which list the ListView currently shows. The
 * account balance comes from an XML POST made by submitQuery; postExecute passes the reply to
 * parserXmlBalance. The number to dial, the call-prefix settings and several one-shot flags are
 * static fields of Common, shared with other screens.
 */
package com.pelrefen;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrefen.http.RequestTask;
import com.pelrefen.http.RequestTaskInterface;
import com.pelrefen.tools.XmlReader;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Implements OnClickListener for the keypad and drawer views, RequestTaskInterface so that
 * postExecute receives the balance reply, and YaloeActivity.KeyInterface, whose popup method is
 * empty here.
 */
public class LatestActivity extends ListActivity implements YaloeActivity.KeyInterface,OnClickListener, RequestTaskInterface {
	private static final String TAG = "LatestActivity";
	/** The projection to use when querying the phone contacts */
	private static final String[] PHONES_PROJECTION = new String[] {
																	Phone._ID,
																	Phone.DISPLAY_NAME,
																	Phone.NUMBER,
																	Phone.SORT_KEY_PRIMARY,
																	Phone.PHOTO_ID,
																	Phone.CONTACT_ID
																	};
	protected String sort = "DESC";
	
	/**
	 * Loaded once in onCreate and shared by every row of CalllogAdapter to mark a call as
	 * incoming, outgoing or missed.
	 */
	private Drawable drawableIncoming;
	private Drawable drawableOutgoing;
	private Drawable drawableMissed;
	
	/**
	 * Wraps calllogList and is rebuilt by each setListItemAdapter call; it is put back on screen
	 * when the search text becomes empty or the drawer handle is clicked.
	 */
	CalllogAdapter calllogAdapter = null;
	private SlidingLayout mSlidingDraw;
	
	/**
	 * Keypad display. Each change to its text triggers the contact search, so setting its text
	 * also switches the list.
	 */
	EditText numberTextView = null;
	
	ImageButton btn1 = null;
	ImageButton btn2 = null;
	ImageButton btn3 = null;
	
	ImageButton btn4 = null;
	ImageButton btn5 = null;
	ImageButton btn6 = null;
	
	ImageButton btn7 = null;
	ImageButton btn8 = null;
	ImageButton btn9 = null;
	
	ImageButton btn10 = null;
	ImageButton btn11 = null;
	ImageButton btn12 = null;
	
	ImageView btnHide = null;
	ImageButton btnCall = null;
	ImageButton btnDel = null;
	ImageButton btnAdd = null;
	ImageView btnDelete = null;
	
	LinearLayout btn_ly;
	TextView mLeftTextView;
	TextView mRightButton;
	ImageView mRightImage;
	
	/**
	 * Rebuilt on every non-empty text change from the contactList entries whose number contains
	 * the typed text.
	 */
	ArrayList<CallLogData>	searchList = new ArrayList<CallLogData>();
	/**
	 * Holds one entry per distinct normalized number, with times counting the further calls to
	 * that number.
	 */
	ArrayList<CallLogData>	calllogList = new ArrayList<CallLogData>();
	/**
	 * Holds every phone row of the contacts provider, with dashes and spaces removed from the
	 * number.
	 */
	ArrayList<CallLogData>	contactList = new ArrayList<CallLogData>();
	/**
	 * Must change whenever setListAdapter switches lists, because onListItemClick uses it to
	 * decide whether a position indexes calllogList or searchList.
	 */
	private int itemType = 0;//0: all, 1: search
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.latest);
		// Registers this activity as the KeyInterface callback held by YaloeActivity.KeyCallback.
		YaloeActivity.KeyCallback.SetKeyCallback(this);
		
		mLeftTextView = (TextView) findViewById(R.id.index_left_tx);
		mLeftTextView.setText(R.string.bar_zjth);
		LinearLayout ly = (LinearLayout)findViewById(R.id.index_btn_ly);
		ly.setVisibility(View.VISIBLE);
		mRightButton = (TextView)findViewById(R.id.index_btn_tx);
		// Shows the last known balance from Common followed by a suffix string; parserXmlBalance
		// and onRestart refresh it later.
		String tmp = Common.account_balance + getString(R.string.balance_20);
		mRightButton.setText(tmp);
		btn_ly = (LinearLayout)findViewById(R.id.index_btn_ly);
		mRightButton.setVisibility(View.VISIBLE);
		// A tap asks the server for a fresh balance only when both the own phone number and the
		// account are non-empty; otherwise it shows a toast asking the user to bind them.
		btn_ly.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(Common.iMyPhoneNumber != null && Common.iMyPhoneNumber.length() > 0
						&& Common.iAccount != null && Common.iAccount.length() > 0) {
					submitQuery();
				} else {
					String tip = LatestActivity.this.getString(R.string.app_tip_bangding);
					Toast.makeText(LatestActivity.this, tip, Toast.LENGTH_SHORT).show();
				}
			}
		});
		mRightImage = (ImageView)findViewById(R.id.index_btn_img);
		mRightImage.setBackgroundResource(R.drawable.more_balance_inquiry);
		
		// Enables the long-press menu built in onCreateContextMenu for the rows of the list.
		registerForContextMenu(getListView());
		
		// Contacts are loaded before the text watcher is attached, because that watcher searches
		// contactList.
		getPhoneContacts();
		drawableIncoming = getResources().getDrawable(R.drawable.ic_call_log_list_incoming_call);
		drawableOutgoing = getResources().getDrawable(R.drawable.ic_call_log_list_outgoing_call);
		drawableMissed = getResources().getDrawable(R.drawable.ic_call_log_list_missed_call);
		
		// Tells the custom drawer which child is its handle, which other view it holds and which
		// is its content; the open and close listeners swap the handle icon between hide and show.
		mSlidingDraw = (SlidingLayout)findViewById(R.id.latest_sd);
		mSlidingDraw.setHandleid(R.id.latest_sd_hide);
		mSlidingDraw.setOtherID(new int[]{R.id.latest_sd_text});
		mSlidingDraw.setContentID(R.id.latest_sd_content);
		mSlidingDraw.setOnClickListener(this);
		mSlidingDraw.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener(){
			@Override
			public void onDrawerClosed() {
				if(btnHide != null) {
					btnHide.setBackgroundResource(R.drawable.kbnn_show_selector);
				}
			}
		});
		
		mSlidingDraw.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener(){
			@Override
			public void onDrawerOpened() {
				if(btnHide != null) {
					btnHide.setBackgroundResource(R.drawable.kbnn_hide_selector);
				}
			}
		});
		
		numberTextView = (EditText)findViewById(R.id.latest_sd_text);
		// TYPE_NULL keeps the soft keyboard from appearing, so digits enter only through the
		// keypad buttons and keyPressed.
		numberTextView.setInputType(InputType.TYPE_NULL);
		numberTextView.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {				
				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// For example, typing "138" keeps every contact whose normalized number contains
				// "138" and shows them through a new adapter built on each keystroke. This search
				// covers contacts, not the call log. Clearing the text puts the full call log
				// adapter back and resets itemType to 0.
				if(s.length() != 0) {
					searchList.clear();
					for(int i=0;i<contactList.size();i++) {
						CallLogData cCallLogData = contactList.get(i);
						if(cCallLogData.number.contains(s)) {
							searchList.add(cCallLogData);
						}
					}
					CalllogAdapter adapter = new CalllogAdapter(LatestActivity.this, searchList);
					setListAdapter(adapter);
					itemType = 1;
				} else {
					setListAdapter(calllogAdapter);
					itemType = 0;
				}
			}			
		});
		
		// All twelve keypad buttons route to onClick: btn10 is star, btn11 is zero and btn12 is
		// hash.
		btn1 = (ImageButton)findViewById(R.id.popup_key_btn1);
		btn1.setOnClickListener(this);
		
		btn2 = (ImageButton)findViewById(R.id.popup_key_btn2);
		btn2.setOnClickListener(this);
		
		btn3 = (ImageButton)findViewById(R.id.popup_key_btn3);
		btn3.setOnClickListener(this);
		
		btn4 = (ImageButton)findViewById(R.id.popup_key_btn4);
		btn4.setOnClickListener(this);
		
		btn5 = (ImageButton)findViewById(R.id.popup_key_btn5);
		btn5.setOnClickListener(this);
		
		btn6 = (ImageButton)findViewById(R.id.popup_key_btn6);
		btn6.setOnClickListener(this);
		
		btn7 = (ImageButton)findViewById(R.id.popup_key_btn7);
		btn7.setOnClickListener(this);
		
		btn8 = (ImageButton)findViewById(R.id.popup_key_btn8);
		btn8.setOnClickListener(this);
		
		btn9 = (ImageButton)findViewById(R.id.popup_key_btn9);
		btn9.setOnClickListener(this);
		
		btn10 = (ImageButton)findViewById(R.id.popup_key_btn_star);
		btn10.setOnClickListener(this);
		
		btn11 = (ImageButton)findViewById(R.id.popup_key_btn0);
		btn11.setOnClickListener(this);
		
		btn12 = (ImageButton)findViewById(R.id.popup_key_btn_hash);
		btn12.setOnClickListener(this);
		
		btnHide = (ImageView)findViewById(R.id.latest_sd_hide);
		btnHide.setBackgroundResource(R.drawable.kbnn_show_selector);
		btnHide.setOnClickListener(this);
		
		btnCall = (ImageButton)findViewById(R.id.popup_key_btn_call);
		btnCall.setOnClickListener(this);
		
		btnAdd = (ImageButton)findViewById(R.id.popup_key_btn_add);
		btnAdd.setOnClickListener(this);
		
		btnDel = (ImageButton)findViewById(R.id.popup_key_btn_del);
		btnDel.setOnClickListener(this);
		
		btnDelete = (ImageView)findViewById(R.id.latest_sd_del);
		btnDelete.setOnClickListener(this);
		
		// An empty selection and a null order load every call log row in the default order.
		setListItemAdapter("",null);
		
		// After an eight-second wait, a background thread requests the balance. submitQuery does
		// nothing if the own number or the account is still empty.
		new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					Thread.sleep(8000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				submitQuery();
			}
			
		}).start();
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.e(TAG, "start onRestart~~~");
	}
	
	@Override
	protected void onRestart() {
		
		super.onRestart();
		// Other screens set these Common flags; onClick sets deleteCalllogFlag after adding a
		// contact. Each flag is cleared before its deletion runs, so the deletion happens once per
		// setting. Rows stored as "-2" are removed for the first flag, and rows whose number
		// equals the IP call prefix for the second.
		if(Common.deleteCalllogFlag) {
			Common.deleteCalllogFlag = false;
			PhoneUtilsFunction.deleteCallLogByNumber(this,"-2");
		}
		if(Common.insertCalllogFlag) {
			Common.insertCalllogFlag = false;
			if(Common.iCallIPprf != null && Common.iCallIPprf.length() > 0) {
				PhoneUtilsFunction.deleteCallLogByNumber(this,Common.iCallIPprf);
			}
		}
		// Reloads contacts and the call log so that changes made in other apps or screens show up,
		// then refreshes the balance label from Common.
		getPhoneContacts();
		setListItemAdapter("",null);
		String tmp = Common.account_balance + getString(R.string.balance_20);
		mRightButton.setText(tmp);
		Log.e(TAG, "start onRestart~~~");
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		Log.e(TAG, "start onResume~~~");
	}
	
	@Override
	protected void onPause() {
		
		super.onPause();
		Log.e(TAG, "start onPause~~~");
	}
	
	@Override
	protected void onStop() {
		
		super.onStop();
		Log.e(TAG, "start onStop~~~");
	}
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		Log.e(TAG, "start onDestroy~~~");
	}
	
	/**
	 * Set a WHERE clause to apply to the call log.
	 * 
	 * @param where
	 *            the selection
	 * @param order
	 *            the order
	 * 
	 */
	public void setListItemAdapter(String where, String order) {
		// A null order falls back to CallLog.Calls.DEFAULT_SORT_ORDER, which lists the newest
		// calls first. The where string is passed through unchanged as the selection.
		if (order == null) {
			order = CallLog.Calls.DEFAULT_SORT_ORDER;
		}
		// Cleared before requerying so that repeated calls, such as from onRestart, do not pile up
		// duplicate rows.
		calllogList.clear();
		// ref : android.provider.CallLog.Calls.java 
		Cursor cursor= getContentResolver().query(
				CallLog.Calls.CONTENT_URI,// android定义的常量，内容解析的Uri
				new String[] { CallLog.Calls.DATE, CallLog.Calls.NUMBER,CallLog.Calls.CACHED_NAME,CallLog.Calls.TYPE},// select的字段名，如果为null的话就会检索匹配所有的字段
				where, // 选择的对象，这里目前只有电话号码，等同于SQL语句中的where后面的语句，?表示占位符， 如果你使用参数?的话，参数值将按照在此对象中从左到右的顺序出现
				null, 
				order);// 等同于sql语句中的ORDER
		
			
		// startManagingCursor ties the cursor to the activity lifecycle, so the activity manages
		// it rather than this method.
		startManagingCursor(cursor);
		while (cursor.moveToNext()) {
			Log.d(TAG, "cc:" + cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER)));
			String num = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
			// For example, "138-0013 8000" becomes "13800138000". Numbers shorter than three
			// characters after this step are left out of the list.
			num = num.replace("-", "").replace(" ", "");
			if(num.length() < 3) {
				continue;
			}
			// Linear search for the same normalized number. Because rows arrive newest first by
			// default, each entry keeps the name, date and type of the most recent call, and every
			// older call only increments times.
			boolean find = false;
			for(int i=0;i<calllogList.size();i++) {
				if(calllogList.get(i).number.equals(num)) {
					find = true;
					calllogList.get(i).times++;
					break;
				}
			}
			if(!find) {
				CallLogData cCallLogData = new CallLogData();
				cCallLogData.number = num;
				cCallLogData.name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
				cCallLogData.date = cursor.getString(cursor.getColumnIndex(CallLog.Calls.DATE));
				cCallLogData.type = cursor.getString(cursor.getColumnIndex(CallLog.Calls.TYPE));
				// A call with no cached name is marked as not in the phone's contacts. Otherwise
				// In_Phone keeps the default that CallLogData gives it.
				if (cCallLogData.name == null || cCallLogData.name.equals("")) {
					cCallLogData.In_Phone = 0;//Not in Phone
				}
				calllogList.add(cCallLogData);
			}
		}
		// A new adapter wraps the refilled list, and itemType goes back to 0 to match it.
		calllogAdapter = new CalllogAdapter(this, calllogList);
		setListAdapter(calllogAdapter);
		itemType = 0;
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		com.pelrefen.csipsimple.utils.Log.i(TAG,"pos:" + position +" id:" + id);
		String numberText;
		// Call log rows pass their own In_Phone flag. Search rows come from contacts, so they
		// always pass 1. Common.iCallName is set before the detail screen starts.
		if(itemType == 0) {
			numberText = calllogList.get(position).number; // 获取 number
			Common.iCallName = calllogList.get(position).name;
			if (numberText != null) {
				switchDetailActivity(numberText,calllogList.get(position).In_Phone);
			}
		} else {
			numberText = searchList.get(position).number; // 获取 number
			Common.iCallName = searchList.get(position).name;
			if (numberText != null) {
				switchDetailActivity(numberText, 1);
			}
		}
		
	}
	
	/**
	 * Item ids shared by onCreateContextMenu and onContextItemSelected to tell the two delete
	 * actions apart.
	 */
	public static final int MENU_ITEM_DELETE_CALL = 1;
	public static final int MENU_ITEM_DELETE_ALL = 2;
	
	/*
	 * 长按弹出菜单的创建
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(Menu.NONE, MENU_ITEM_DELETE_CALL, Menu.NONE, R.string.callLog_delete_entry);
		menu.add(Menu.NONE, MENU_ITEM_DELETE_ALL, Menu.NONE, R.string.callLog_delete_all);
	}	
	
	/*
	 * 长按弹出菜单功能实现
	 * (non-Javadoc)
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo;
		try {
			// A menu that does not come from an adapter view cannot be mapped to a row, so the
			// method returns false.
			menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			e.printStackTrace();
			return false;
		}
		// Reads the row through the current adapter, so the long press works on both the call log
		// list and the search list.
		final CallLogData model = (CallLogData) getListAdapter().getItem(menuInfo.position);
		if (model != null) {
			switch (item.getItemId()) {
			case MENU_ITEM_DELETE_CALL:
				String number = model.number;
				if(number != null) {
					if(number.length() > 0) {
						String pNumber = getString(R.string.number_private);//private number
						// The private-number label shown in the list maps back to "-2" before the
						// delete. The number is formatted with PhoneNumberUtils before
						// PhoneUtilsFunction deletes the matching rows, and the list is reloaded
						// only on success.
						if(number.equals(pNumber)){
							number = "-2";
						}
						number = PhoneNumberUtils.formatNumber(number);
						Log.d(TAG,"Format:" + number);
						boolean ret = PhoneUtilsFunction.deleteCallLogByNumber(this,number);
						if(ret) {
							String tip = getString(R.string.callLog_delete_success);
							Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
							setListItemAdapter("", null);
						} else {
							String tip = getString(R.string.callLog_delete_fail);
							Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
						}
					}	
				}		
				return true;
			case MENU_ITEM_DELETE_ALL:
				// Asks for confirmation before wiping the whole log. Yes calls clearCallLog; the
				// No button has no listener and only closes the dialog.
				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				
				alertDialog.setTitle(R.string.callLog_delDialog_title);			
				alertDialog.setMessage(getString(R.string.callLog_delDialog_message));
				
				alertDialog.setButton(getString(R.string.callLog_delDialog_yes),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						clearCallLog();
					}					
				});
				
				alertDialog.setButton2(getString(R.string.callLog_delDialog_no),
						(DialogInterface.OnClickListener) null);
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
		return false;
	}
	
	/**
	 * Wipes the call log through PhoneUtilsFunction, shows a toast either way, and reloads the
	 * list only when the wipe succeeds.
	 */
	private void clearCallLog() {
		boolean ret = PhoneUtilsFunction.clearCallLog(this);
		if(ret) {
			String tip = getString(R.string.callLog_delete_success);
			Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
			setListItemAdapter("", null);
		} else {
			String tip = getString(R.string.callLog_delete_fail);
			Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
		}
	}
	
    /**
     * 弹出CallLog细节界面
     */
    public void switchDetailActivity(String number,int inphone) {
    	com.pelrefen.csipsimple.utils.Log.i(TAG, "NO"+number);
    	// The private-number label cannot be opened and only shows a toast. Any other number
    	// starts CallLogDetail with the extras "number" and "inphone".
    	String pNumber = getString(R.string.number_private);//private number
		if(number.equals(pNumber)){
			String tip = getString(R.string.app_net_tip1);
			Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
		} else {
			Intent i = new Intent();
			i.setClass(this, CallLogDetail.class);
			i.putExtra("number", number);
			i.putExtra("inphone", inphone);
			com.pelrefen.csipsimple.utils.Log.i("----InPhone:",String.valueOf(inphone));
			startActivity(i);
		}
	}
    
    /**
     * Dials Common.iCallNumber by one of three routes. If isSystemPhoneCall accepts the number, it
     * goes straight to the system dialer. If iCallType is 1 and both IP prefix fields are
     * non-empty, it is rewritten for IP dialing. Otherwise CallWaitActivity opens. InitCallSetData
     * runs first so that these checks read the current call settings.
     */
    public void submitCall() {
    	Common.InitCallSetData(this, MODE_PRIVATE);
    	if(Common.isSystemPhoneCall(Common.iCallNumber)) {
    		Intent i=new Intent();         
    		i.setAction(Intent.ACTION_CALL); 
    		i.setData(Uri.parse("tel:"+Common.iCallNumber));         
    		startActivity(i);
    	} else if(Common.iCallType == 1 && Common.iCallIPprf != null && Common.iCallIPprf.length() > 0
    			&& Common.iCallIPdiv != null && Common.iCallIPdiv.length() > 0){
    		// Say iCallIPprf is "900", iCallIPdiv is "*" and iShowNumberPrefix is "1". Then
    		// "900*113800138000#" loses its leading "900*1", is cut at "#" and leaves
    		// "13800138000". With iCallShowNumber 1 it becomes "900*113800138000%23". Stripping an
    		// existing prefix keeps a redial from doubling it. The cut at "%23" or "#" applies
    		// only when the mark is not the first character.
    		Common.iCallNumber = Common.analysePhoneNumber(Common.iCallNumber);
    		Common.iOutgingChooserFlag+=1;
    		if(Common.iCallNumber.indexOf(Common.iCallIPprf + Common.iCallIPdiv + Common.iShowNumberPrefix) == 0) {
    			int len = (Common.iCallIPprf + Common.iCallIPdiv + Common.iShowNumberPrefix).length();
    			Common.iCallNumber = Common.iCallNumber.substring(len);
    		} else if(Common.iCallNumber.indexOf(Common.iCallIPprf + Common.iCallIPdiv) == 0) {
    			int len = (Common.iCallIPprf + Common.iCallIPdiv).length();
    			Common.iCallNumber = Common.iCallNumber.substring(len);
    		}
    		int pos = Common.iCallNumber.indexOf("%23");
    		if( pos > 0) {
    			Common.iCallNumber = Common.iCallNumber.substring(0, pos);
    		}
    		pos = Common.iCallNumber.indexOf("#");
    		if( pos > 0) {
    			Common.iCallNumber = Common.iCallNumber.substring(0, pos);
    		}
    		if(Common.iCallShowNumber == 1) {
    			Common.iCallNumber = Common.iCallIPprf + Common.iCallIPdiv + Common.iShowNumberPrefix + Common.iCallNumber;
    		} else if(Common.iCallShowNumber == 0) {
    			Common.iCallNumber = Common.iCallIPprf + Common.iCallIPdiv + Common.iHideNumberPrefix + Common.iCallNumber;
    		}
    		// "%23" is the URL-encoded "#", which the tel: URI needs to carry a literal hash.
    		Common.iCallNumber += "%23";
    		Common.iTempUseSystemTel = true;
    		Intent i=new Intent();         
    		i.setAction(Intent.ACTION_CALL); 
    		i.setData(Uri.parse("tel:"+Common.iCallNumber));         
    		startActivity(i);
    	} else {
			Intent i = new Intent();
			i.setClass(this, CallWaitActivity.class);
			startActivity(i);
		}
    }
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 获取联系人列表
	 */
	private void getPhoneContacts() {
		// Cleared first because onRestart reloads the contacts. Date and type are set to empty
		// strings, so the adapter shows no time or call-type icon for search rows.
		contactList.clear();
        ContentResolver resolver =  this.getContentResolver();
        Cursor cursor = resolver.query(Phone.CONTENT_URI,PHONES_PROJECTION,null,null,null);
        startManagingCursor(cursor);
        while (cursor.moveToNext()) {
        	CallLogData cCallLogData = new CallLogData();
            // Index 2 is NUMBER and index 1 is DISPLAY_NAME in PHONES_PROJECTION, so reordering
            // that array changes what lands in number and name.
            cCallLogData.number = cursor.getString(2).replaceAll("-", "").replace(" ", "");
            com.pelrefen.csipsimple.utils.Log.i(TAG, "Contact number: " + cCallLogData.number);
            cCallLogData.name = cursor.getString(1);
            cCallLogData.date = "";
			cCallLogData.type = "";
			contactList.add(cCallLogData);
        }
	}
	
	@Override
	public void onClick(View v) {
		// Digit, star, hash and delete keys go through keyPressed, which types into numberTextView
		// and so also runs the contact search.
		int view_id = v.getId();
		Log.i(TAG, "onclick:" + view_id);
		switch(view_id) {
       	// Toggles the drawer and shows the full call log again, without clearing the typed number.
       	case R.id.latest_sd_hide:
       		mSlidingDraw.animateToggle();
       		setListAdapter(calllogAdapter);
       		itemType = 0;
       		break;
       	case R.id.latest_sd_text:
       		if(numberTextView.length() != 0) {  
       			numberTextView.setCursorVisible(true);
       		}
       		break;
       	case R.id.latest_sd_del:
       		keyPressed(KeyEvent.KEYCODE_DEL);
       		break;
		case R.id.popup_key_btn1:
			keyPressed(KeyEvent.KEYCODE_1);
			break;
		case R.id.popup_key_btn2:
			keyPressed(KeyEvent.KEYCODE_2);
			break;
		case R.id.popup_key_btn3:
			keyPressed(KeyEvent.KEYCODE_3);
			break;
			
		case R.id.popup_key_btn4:
			keyPressed(KeyEvent.KEYCODE_4);
			break;
		case R.id.popup_key_btn5:
			keyPressed(KeyEvent.KEYCODE_5);
			break;
		case R.id.popup_key_btn6:
			keyPressed(KeyEvent.KEYCODE_6);
			break;
			
		case R.id.popup_key_btn7:
			keyPressed(KeyEvent.KEYCODE_7);
			break;
		case R.id.popup_key_btn8:
			keyPressed(KeyEvent.KEYCODE_8);
			break;
		case R.id.popup_key_btn9:
			keyPressed(KeyEvent.KEYCODE_9);
			break;
			
		case R.id.popup_key_btn_star:
			keyPressed(KeyEvent.KEYCODE_STAR);
			break;
		case R.id.popup_key_btn0:
			keyPressed(KeyEvent.KEYCODE_0);
			break;
		case R.id.popup_key_btn_hash:
			keyPressed(KeyEvent.KEYCODE_POUND);
			break;
		
		// Opens the system insert-contact screen prefilled with the typed number. The flag read by
		// onRestart then removes the "-2" call log rows when this activity comes back.
		case R.id.popup_key_btn_add:
			String number = numberTextView.getText().toString();
			if(number != null && number.length() > 0 ) {
				Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
				intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
				startActivity(intent);
				Common.deleteContactFlag = true;
				Common.deleteCalllogFlag = true;
			}
			break;
		case R.id.popup_key_btn_call:
			// An empty field only shows a toast. Otherwise the number goes to Common.iCallNumber
			// for submitCall, and clearing the field afterwards makes the text watcher bring back
			// the call log list.
			if(numberTextView.getText()==null || numberTextView.getText().toString().equals("")) {
				com.pelrefen.csipsimple.utils.Log.i(TAG, "null number");
				String tip = getString(R.string.app_msg_phone_number_1);
				Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();
				return;
			}
			String num = numberTextView.getText().toString();
			if(num != null) {
				Common.iCallNumber = num;
			}
			submitCall();
			numberTextView.setText("");
			break;
		case R.id.popup_key_btn_del:
			keyPressed(KeyEvent.KEYCODE_DEL);
			break;
		}
	}
	
	/**
	 * Takes the view's hit rectangle in its parent's coordinates and shifts it by the parent's
	 * screen position. For example, a parent at (0, 200) and a hit rect with top 30 give a screen
	 * top of 230.
	 */
	public Rect getRectOnScreen(View v) {  
        Rect rect = new Rect();  
        int[] location = new int[2];  
        View parent = v;  
        if (v.getParent() instanceof View) {  
            parent = (View) v.getParent();  
        }  
        parent.getLocationOnScreen(location);  
        v.getHitRect(rect);  
        rect.offset(location[0], location[1]);  
        return rect;  
    } 
	
	/**
	 * Feeds a synthetic ACTION_DOWN event to the EditText, so it inserts the character or deletes
	 * one as if a hardware key were pressed, even with TYPE_NULL input.
	 */
	private void keyPressed(int keyCode) {
		com.pelrefen.csipsimple.utils.Log.i(TAG,"keycode:" + keyCode);
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN,keyCode);
        boolean b = numberTextView.onKeyDown(keyCode, event);
        com.pelrefen.csipsimple.utils.Log.i(TAG,"keycode result:" + b);
        int len = Common.iCallNumber.length();
        if(len > 0) {
        	String tmp = Common.iCallNumber.substring(0,len-1);
        	Common.iCallNumber = tmp;
        }
    }
	
	/**
	 * Builds an XML body with the account and own number and POSTs it to iServerUrl plus
	 * iQueryPath() through RequestTask; the reply arrives later in postExecute.
	 */
	private void submitQuery() {
		if(Common.iMyPhoneNumber != null && Common.iMyPhoneNumber.length() > 0 
				&& Common.iAccount != null && Common.iAccount.length() > 0) {
			String url = Common.iServerUrl + Common.iQueryPath();
			String content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
					+ "<request>"
					+ "<account>" + Common.iAccount + "</account>"
					+ "<msisdn>" + Common.iMyPhoneNumber + "</msisdn>"
					+ "</request>";
			RequestTask task = new RequestTask(this,url,content,"POST",this);
			task.execute(url);
		}
	}
	
	/* 返回charge数据
	 * 
	 */
	private int parserXmlBalance(String xml) {
		int ret = -1;
		if(xml != null && xml.length() > 0) {
			ByteArrayInputStream bais = null;
	    	InputStreamReader isrx = null;
	    	try {  
	    		bais = new ByteArrayInputStream(xml.getBytes("UTF-8"));  
	    		isrx = new InputStreamReader(bais,"UTF-8"); 
	    		XmlReader parser = new XmlReader(isrx);
	    		String tagname = null;
	            parser.next();
	            // The document must open with a Root start tag; otherwise require throws, and the
	            // catch below leaves ret at -1.
	            parser.require(XmlPullParser.START_TAG,"Root");
	            
				while (parser.next() != XmlPullParser.END_DOCUMENT) {
					tagname = parser.getName();
					if ("ret".equals(tagname)) {
						parser.require(XmlPullParser.START_TAG,tagname);
						// Reads the child elements of ret one after another for as long as the
						// next event is a start tag. Only code and balance are kept; valid,
						// series, integral and grade are read and discarded to move past them.
						while(parser.next() == XmlPullParser.START_TAG) {
							String name = parser.getName();
							if("code".equalsIgnoreCase(name)) {
								parser.require(XmlPullParser.START_TAG,name);
								parser.next();
								String text = parser.readText();
								if(text.length() > 0 && !text.equals("null")) {
									if(text.equals("0")) {
										ret = 0;
									} else {
										ret = -1;
									}
								}
								parser.require(XmlPullParser.END_TAG,name);
							} else if("balance".equalsIgnoreCase(name)) {
								parser.require(XmlPullParser.START_TAG,name);
								parser.next();
								String text = parser.readText();
								if(text.length() > 0 && !text.equals("null")) {
									Common.account_balance = text;
									String tmp = text + getString(R.string.balance_20);
									mRightButton.setText(tmp);
								}
								parser.require(XmlPullParser.END_TAG,name);
							} else if("valid".equalsIgnoreCase(name)) {
								parser.require(XmlPullParser.START_TAG,name);
								parser.next();
								parser.readText();
								parser.require(XmlPullParser.END_TAG,name);
							} else if("series".equalsIgnoreCase(name)) {
								parser.require(XmlPullParser.START_TAG,name);
								parser.next();
								parser.readText();
								parser.require(XmlPullParser.END_TAG,name);
							} else if("integral".equalsIgnoreCase(name)) {
								parser.require(XmlPullParser.START_TAG,name);
								parser.next();
								parser.readText();
								parser.require(XmlPullParser.END_TAG,name);
							} else if("grade".equalsIgnoreCase(name)) {
								parser.require(XmlPullParser.START_TAG,name);
								parser.next();
								parser.readText();
								parser.require(XmlPullParser.END_TAG,name);
							}
						}
						parser.require(XmlPullParser.END_TAG,tagname);
					}
				}
				parser.require(XmlPullParser.END_DOCUMENT,null);
	        } catch (Exception e) {  
	            e.printStackTrace();  
	        } finally {
	        	try {
	        		if(isrx != null) isrx.close();
					if(bais != null) bais.close();
				} catch (IOException e) {
				}  
	        }
		} else {
			ret = -2;
		}
		return ret;
	}
	
	/**
	 * Serves whichever list it was given, calllogList or searchList, by reference. getItemId
	 * simply returns the position.
	 */
	class CalllogAdapter extends BaseAdapter {
		Context context;
		private ArrayList<CallLogData> arraylist;
		final int DAY = 1440;

		public CalllogAdapter(Context context, ArrayList<CallLogData> list) {
			this.context = context;
			arraylist = list;
		}	   

		@Override
		public int getCount() {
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Standard view-holder reuse: a row layout is inflated only when no recycled view is
			// passed in, and its child views are cached in the tag.
			final CallLogData cCallLogData = arraylist.get(position);
			viewholder holder = null;

			if (convertView == null) {
				holder = new viewholder();
				convertView = LayoutInflater.from(context).inflate(R.layout.latest_list_item, null);

				holder.number = (TextView) convertView.findViewById(R.id.TextNumber);
				holder.name = (TextView) convertView.findViewById(R.id.TextName);
				holder.date = (TextView) convertView.findViewById(R.id.TextDuration);
				holder.mailButton = (ImageView) convertView.findViewById(R.id.MailButton);
				holder.type = (ImageView) convertView.findViewById(R.id.call_type_icon);
				convertView.setTag(holder);

			} else {
				holder = (viewholder) convertView.getTag();
			}
			// The name line shows the private-number label for "-2" or an empty number, the number
			// itself when there is no name, and the name otherwise.
			if(cCallLogData.number.equals("-2") || cCallLogData.number == null || cCallLogData.number.equals("")) {
				holder.name.setText(context.getString(R.string.number_private));
			} else if(cCallLogData.name == null || cCallLogData.name.equals("")) {
				holder.name.setText(cCallLogData.number);
			} else {
				holder.name.setText(cCallLogData.name);
			}
			
			if( cCallLogData.date != null && cCallLogData.date != "") {
				// The date is epoch milliseconds. It is shown relative to now, abbreviated and to
				// the minute, instead of as a clock time.
				long date = Long.parseLong(cCallLogData.date);
				int flags = DateUtils.FORMAT_ABBREV_RELATIVE;  
				holder.date.setText(DateUtils.getRelativeTimeSpanString(date,  // 将时间格式化的东西
		        		System.currentTimeMillis(), 
		                DateUtils.MINUTE_IN_MILLIS,   // 时间间隔其实是一个常量，毫秒单位
		                flags));// 为了简洁饱满的显示，这里只显示相对时间  
			}
			// A repeated number gets its count appended; for example, times 3 shows
			// "13800138000(3)".
			if(cCallLogData.number != null && !cCallLogData.number.equals("-2") && !cCallLogData.number.equals("")) {
				if(cCallLogData.times > 1) {
					holder.number.setText(cCallLogData.number + "(" + cCallLogData.times + ")");
				} else {
					holder.number.setText(cCallLogData.number);
				}
			} else {
				holder.number.setText(context.getString(R.string.number_private));
			}
			if(cCallLogData.type != null && cCallLogData.type != "") {
				// The stored type string is parsed back to the CallLog.Calls type constants to
				// choose the icon.
				int type = Integer.parseInt(cCallLogData.type);
				if(CallLog.Calls.INCOMING_TYPE == type) {
					holder.type.setImageDrawable(drawableIncoming);
				} else if(CallLog.Calls.OUTGOING_TYPE == type) {
					holder.type.setImageDrawable(drawableOutgoing);
				} else if(CallLog.Calls.MISSED_TYPE == type) {
					holder.type.setImageDrawable(drawableMissed);
				}
			}
			// Captured for the row's SMS and call buttons. SMS opens a smsto: URI with
			// ACTION_SENDTO.
			final String number = cCallLogData.number;
			holder.mailButton.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {					
					Uri smsToUri = Uri.parse("smsto://" + number);
					Intent smsIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
					context.startActivity(smsIntent);
				}
				
			});
			ImageView btnCall = (ImageView)convertView.findViewById(R.id.latest_btn_call);
			btnCall.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Sets the shared number before submitCall reads it. A row showing the
					// private-number label only shows a toast.
					Common.iCallNumber = number;
					String pNumber = getString(R.string.number_private);
					if(number.equals(pNumber)){
						String tip = getString(R.string.app_net_tip1);
						Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
					} else {
						submitCall();
					}
				}
			});
			return convertView;
		}
	}  
	
	/**
	 * Holds the cached child views of one list row and is stored in the row's tag by getView.
	 */
	public class viewholder {
		public TextView number;
		public TextView name;
		public TextView date;
		public ImageView mailButton;
		public ImageView type;
	}

	@Override
	public void popup() {}


	@Override
	public void postExecute(String Result) {
		parserXmlBalance(Result);
		Log.i(TAG,"rrr:" + Result);
	}
}
