/*
 * Shows the call-log entries for one phone number passed in the launching intent, lists numbers to
 * dial back, and offers delete, save-to-contacts and SMS-invite actions. onCreate reads the
 * number, builds the header and the number rows, and fills the list through myAdapter from
 * getDataArray. Tapping a number row goes through submitCall, which dials directly, dials a
 * rewritten prefixed number, or starts CallWaitActivity, all using values kept in Common. The SMS
 * action is a chain: GetMsg posts a request, postExecute parses the reply or falls back to the
 * local cache and a string resource, then opens the SMS composer. When the composer returns,
 * onActivityResult calls submitCommend, whose reply postExecute hands to parserXml, and the shared
 * iRequestType field tells postExecute which reply it has.
 */
package com.pelrefen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrefen.http.RequestTask;
import com.pelrefen.http.RequestTaskInterface;
import com.pelrefen.tools.DatabaseHelper;
import com.pelrefen.tools.XmlReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

//通话记录详情Activity
public class CallLogDetail  extends Activity  
	implements RequestTaskInterface
{
	private LinearLayout mSMSLayout;		//信息按钮
	private LinearLayout mEditAddLayout;	//保存号码按钮--新建联系人或者更新已有联系人
	private LinearLayout mLayout;			//显示电话号码的布局
	private ListView mList;					//当前通话记录列表
	private TextView mCallTimes;			//通话次数
	/**
	 * Set from the call-log cursor's row count in getDataArray; each row adds one entry, so it
	 * equals mDataArray's size once loading ends.
	 */
	private int times;					//当前通话记录列表长度
	private Button mBackBtn;			//标题栏返回按钮
	private TextView mTitle;				//标题栏标题
	private TextView mDelLog;				//删除当前通话记录
	private Drawable drawableIncoming ;		//呼入
	private Drawable drawableOutgoing ;		//呼出
	private Drawable drawableMissed ;		//未接
	private TextView mNameView;				//姓名
	/**
	 * Filled once by getDataArray, newest first, and handed to myAdapter by reference, so the
	 * adapter reads this same list.
	 */
	private ArrayList<CallLogData> mDataArray = new ArrayList<CallLogData>();		//当前通话记录数据
	private String mNumber;//当前电话号码
	private String mName;//当前姓名
	/**
	 * True only when the intent extra "inphone" is 1; it decides whether the name or the number is
	 * shown, whether a contact is edited or inserted, and whether getContactphone runs.
	 */
	private boolean bInphone = false;//是否是手机联系人
	
	/**
	 * Numbers of the contact matched by name in getContactphone; stays empty when bInphone is
	 * false or no contact matches, and onCreate then shows a single Common.iCallNumber row.
	 */
	private ArrayList<phoneData> dataArray = new ArrayList<phoneData>();

	/**
	 * Request code for the SMS composer started in postExecute; onActivityResult reacts to it by
	 * sending the recommendation request.
	 */
	private final int SMS_SEND = 0x584;
	
	private ProgressDialog progressDialog = null; 
	/**
	 * Sent as msg_version by GetMsg; getLocalMsg overwrites it with the cached version, so a later
	 * request carries that value.
	 */
	private String version = "1.0";
	private int type = 11;//短信邀请ID
	/**
	 * GetMsg sets 1 and submitCommend sets 2 before starting their RequestTask, and postExecute
	 * reads it to pick a parser, so it reflects whichever request was started last.
	 */
	private int iRequestType = 1;//1:GetMsg
	
	/**
	 * parserMsgXml sets it from a non-empty msg element; postExecute may replace it with the
	 * cached or resource text.
	 */
	private String sms_body = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calllogdetail);
		mNumber = getIntent().getStringExtra("number");
		// The name comes from Common.iCallName, not from the intent; Common.iCallNumber is seeded
		// with this number so submitCall dials it when no contact numbers are listed.
		mName = Common.iCallName;
		int inphone = getIntent().getIntExtra("inphone", 0);
		Common.iCallNumber = mNumber;
		mList = (ListView)findViewById(R.id.calllogdetail_list);
		mNameView =(TextView)findViewById(R.id.callogdetail_name);
		if( inphone == 1)
		{
			bInphone = true;
			mNameView.setText(mName);
		}
		else
			mNameView.setText(mNumber);
		
		mCallTimes = (TextView)findViewById(R.id.callogdetail_times);
		mLayout = (LinearLayout)findViewById(R.id.calllogdetail_num_layout);
		mSMSLayout = (LinearLayout)findViewById(R.id.calllogdetail_sms_button);
		mEditAddLayout = (LinearLayout)findViewById(R.id.calllogdetail_edit_add);
		// For numbers not in the contacts, the save button's label switches to the add-contact
		// text.
		if(!bInphone)
			((TextView)findViewById(R.id.calllogdetail_edit_add_text)).setText(R.string.calllog_detail_add);
		mDelLog = (TextView)findViewById(R.id.calllogdetail_button_del);
		
		//标题栏
    	mBackBtn = (Button)findViewById(R.id.title_btn1);
    	mBackBtn.setText(R.string.app_back_tip);
    	mBackBtn.setVisibility(View.VISIBLE);
    	mTitle = (TextView)findViewById(R.id.app_title_center);
    	mTitle.setGravity(Gravity.CENTER_HORIZONTAL);
    	mTitle.setText(R.string.calllog_detail_title);
    	mBackBtn.setOnClickListener(new OnClickListener(){
    		@Override
			public void onClick(View v) {
				CallLogDetail.this.finish();
			}
    	});

    	mDelLog.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				View view=LayoutInflater.from(CallLogDetail.this).inflate(R.layout.dialog_title, null);
				//提示用户是否要删除当前通话记录
				new AlertDialog.Builder(CallLogDetail.this)  
		        
                .setCustomTitle(view)  
                .setMessage(R.string.dialog_del_calllog) 
                .setNegativeButton(R.string.app_cancel, //取消，
                		new DialogInterface.OnClickListener() {  
                    @Override
                    public void onClick(DialogInterface dialog, int which) {//不做处理
                    }  
                })  
                .setPositiveButton(R.string.app_ok, //确认 
                		new DialogInterface.OnClickListener() {  
                    @Override
                    public void onClick(DialogInterface dialog,//从通话记录中删除
                    		int which) {  
                    	ContentResolver cr = CallLogDetail.this.getContentResolver();
						// Deletes every call-log row whose NUMBER equals mNumber exactly; the
						// result is the count removed, so zero leaves the page open and shows the
						// failure toast.
						int num = cr.delete(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER+"=?", new String[]{mNumber});
						
						if(num > 0)
						{
							// Raised only when rows were actually removed, just before the page
							// closes.
							Common.deleteCalllogFlag=true;
							CallLogDetail.this.finish();
						}
						else
						{
							//删除失败
							Toast.makeText(CallLogDetail.this,  R.string.calllog_detail_has_del_fail, Toast.LENGTH_SHORT).show();
						}
                        	
                    }  
                }).show();  
			}
		});

    	
    	mSMSLayout.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// An empty number skips the invitation flow; GetMsg(true) also shows a progress
				// dialog that postExecute dismisses.
				if(!mNumber.equals(""))
				{
					GetMsg(true);
				}
			}
    		
    	});

    	mEditAddLayout.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				if(bInphone)
				{
					//根据姓名查询联系人，进入编辑页面
					ContentResolver cr = CallLogDetail.this.getContentResolver();
					// Contacts are matched by display name, so with several same-named contacts
					// only the first row returned is opened for editing; if none matches, nothing
					// is started.
					Cursor contactCursor = cr.query(Contacts.CONTENT_URI, null,Contacts.DISPLAY_NAME + "=?",
							new String[] { mName }, null);
					if (contactCursor.moveToFirst()) {
						String contact_key = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
						Long contact_id = contactCursor.getLong(contactCursor.getColumnIndex(ContactsContract.Contacts._ID));
						// The edit intent targets a lookup URI built from both the row id and its
						// lookup key.
						Uri mSelectedPerson = Contacts.getLookupUri(contact_id, contact_key);
						Intent mIntent = new Intent(Intent.ACTION_EDIT, mSelectedPerson);
						mIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
						mIntent.putExtra("addToDefaultDirectory", "");
						startActivity(mIntent);
					}
					contactCursor.close();
				}
				else
				{
					// Unknown numbers open the system insert screen with the number prefilled.
					Intent intent = new Intent(Intent.ACTION_INSERT,Contacts.CONTENT_URI);  
					intent.putExtra(ContactsContract.Intents.Insert.PHONE,mNumber);
			        startActivity(intent);
			        		
				}
				// Both flags are set and the page closes whether or not an editor was started, for
				// example when the name query found no contact.
				Common.deleteContactFlag = true;//标识：通讯录已变更
				
				Common.deleteCalllogFlag = true;//标识：通话记录已变更
				CallLogDetail.this.finish();//关闭本页面
			}
    		
		});
    	
    	
		//通话类型图标
		drawableIncoming = getResources().getDrawable(R.drawable.ic_call_log_list_incoming_call);
		drawableOutgoing = getResources().getDrawable(R.drawable.ic_call_log_list_outgoing_call);
		drawableMissed = getResources().getDrawable(R.drawable.ic_call_log_list_missed_call);
		
		
		//初始化通话数据
		getDataArray();
		//显示通话次数
		mCallTimes.setText(String.valueOf(times));
		// The adapter holds the list object getDataArray filled, so it must be built after
		// getDataArray runs.
		myAdapter adt = new myAdapter(this, mDataArray);
		mList.setAdapter(adt);
		mList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

			}

		});
		//如果是手机联系人，获取其电话号码
		if(bInphone)
			getContactphone();
			// Only getContactphone depends on bInphone; this check runs for every number, so a
			// non-contact gets one row showing Common.iCallNumber labelled as other.
			if(dataArray.isEmpty()) {
				View view=LayoutInflater.from(this).inflate(R.layout.calllog_detail_number_view, null);
				
				TextView phone_type = (TextView)view.findViewById(R.id.contact_detail_number_type);
				String type = getString(R.string.phone_type_other);
				phone_type.setText(type);
				((TextView) view.findViewById(R.id.contact_detail_number_no)).setText(Common.iCallNumber);
				((NumTextView)view.findViewById(R.id.calllog_detail_number_location)).SetPhoneNum(Common.iCallNumber);
				LinearLayout layout = (LinearLayout)view.findViewById(R.id.calllog_detail_num_call_layout);
				// This row dials whatever Common.iCallNumber holds, seeded with mNumber in
				// onCreate.
				layout.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View v) {
						submitCall();
					}
					
				});
				mLayout.addView(view);
			}
			else{
				for(int index=0;index<dataArray.size();++index) {
					// Each row captures its own number in a final local, and its click handler
					// copies it into Common.iCallNumber before submitCall reads it.
					final String number=dataArray.get(index).number;
					String type = parseType(dataArray.get(index).type);
					LayoutInflater inflater=LayoutInflater.from(this);
					View view=inflater.inflate(R.layout.calllog_detail_number_view, null);
					
					TextView phone_type = (TextView)view.findViewById(R.id.contact_detail_number_type);
				
					phone_type.setText(type);
					((TextView) view.findViewById(R.id.contact_detail_number_no)).setText(number);
					((NumTextView)view.findViewById(R.id.calllog_detail_number_location)).SetPhoneNum(number);
					LinearLayout layout = (LinearLayout)view.findViewById(R.id.calllog_detail_num_call_layout);
					layout.setOnClickListener(new OnClickListener(){

						@Override
						public void onClick(View v) {
							Common.iCallNumber = number;
							submitCall();
						}
						
					});
					mLayout.addView(view);
				}
		}
		
		
		
		
		
	}
	//获取当前电话号码的通话记录
	private void getDataArray()
	{
		ContentResolver cr = getContentResolver();
		// Selects DATE, NUMBER, CACHED_NAME, TYPE and DURATION for rows whose NUMBER equals
		// mNumber exactly, newest first; a differently formatted copy of the same number is not
		// matched.
		Cursor cursor = cr.query(CallLog.Calls.CONTENT_URI,
				new String[]{CallLog.Calls.DATE,CallLog.Calls.NUMBER,CallLog.Calls.CACHED_NAME,CallLog.Calls.TYPE,CallLog.Calls.DURATION}, 
				CallLog.Calls.NUMBER+"=?", 
				new String[]{mNumber}, 
				CallLog.Calls.DATE + " DESC");
		
		// startManagingCursor leaves closing the cursor to the activity, which is why the loop
		// never closes it.
		this.startManagingCursor(cursor);
		times = cursor.getCount();
		
		while(cursor.moveToNext())
		{
			CallLogData calllogData = new CallLogData();
			calllogData.number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
			calllogData.name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
			calllogData.date = cursor.getString(cursor.getColumnIndex(CallLog.Calls.DATE));
			calllogData.type = cursor.getString(cursor.getColumnIndex(CallLog.Calls.TYPE));
			calllogData.duration = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.DURATION));

			// A stored number of "-2" is replaced by the number_private string before it also
			// serves as the name fallback below.
			if(calllogData.number.equals("-2")){
				calllogData.number=getString(R.string.number_private);
			}
			// A null or empty cached name falls back to the possibly replaced number.
			if(calllogData.name==null||calllogData.name.equals("")){
				calllogData.name=calllogData.number;
			}
			mDataArray.add(calllogData);

		}
	}


	
	public void submitCall(){
		// Initialises the call settings in Common that the branches below read.
		Common.InitCallSetData(this, MODE_PRIVATE);
		// Three outcomes: a direct system call when Common.isSystemPhoneCall accepts the number, a
		// system call with a rewritten number when iCallType is 1 and both iCallIPprf and
		// iCallIPdiv are non-empty, otherwise CallWaitActivity.
		if(Common.isSystemPhoneCall(Common.iCallNumber)){
			Intent intent=new Intent();
			intent.setAction(Intent.ACTION_CALL);
			intent.setData(Uri.parse("tel:"+Common.iCallNumber));
			this.startActivity(intent);
		}
		else if(Common.iCallType == 1
				&&Common.iCallIPprf!=null&&Common.iCallIPprf.length()>0
				&&Common.iCallIPdiv!=null&&Common.iCallIPdiv.length()>0){
			Common.iCallNumber = Common.analysePhoneNumber(Common.iCallNumber);
			Common.iOutgingChooserFlag += 1;
			int index = 0,len=0;
			// Strips an existing prefix first, trying prefix+divider+show-prefix before
			// prefix+divider, so a rewritten number is not prefixed twice; with prefix "P",
			// divider "D" and show prefix "S", "PDS123%23" loses "PDS" and becomes "123%23".
			index = Common.iCallNumber.indexOf(Common.iCallIPprf+Common.iCallIPdiv+Common.iShowNumberPrefix);
			if(index==0){
				len = (Common.iCallIPprf+Common.iCallIPdiv+Common.iShowNumberPrefix).length();
				Common.iCallNumber = Common.iCallNumber.substring(len);
			}
			else
			{
				index = Common.iCallNumber.indexOf(Common.iCallIPprf+Common.iCallIPdiv);
				if(index==0){
					len = (Common.iCallIPprf+Common.iCallIPdiv).length();
					Common.iCallNumber = Common.iCallNumber.substring(len);
				}
			}
			// index > 0 cuts at the first encoded "%23" or literal "#", so "123%23" becomes "123";
			// a marker at position 0 is left in place.
			index = Common.iCallNumber.indexOf("%23");
			if(index>0)
				Common.iCallNumber = Common.iCallNumber.substring(0,index);//截取呼号键字符
			index = Common.iCallNumber.indexOf("#");
			if(index>0)
				Common.iCallNumber = Common.iCallNumber.substring(0,index);//截取呼号键字符
			// iCallShowNumber picks the show or hide prefix; any other value adds neither prefix
			// nor divider. Continuing the example with 1, "123" becomes "PDS123" and then
			// "PDS123%23", the same string as before, so repeated taps yield a stable number.
			if(Common.iCallShowNumber == 1){
				Common.iCallNumber = Common.iCallIPprf+Common.iCallIPdiv+Common.iShowNumberPrefix + Common.iCallNumber;
			}
			else if(Common.iCallShowNumber == 0){
				Common.iCallNumber = Common.iCallIPprf+Common.iCallIPdiv+Common.iHideNumberPrefix + Common.iCallNumber;
			}
			// Appended in encoded form because a literal "#" in the tel: string would be read by
			// Uri.parse as the start of a fragment.
			Common.iCallNumber += "%23";//呼号键
			Common.iTempUseSystemTel = true;
			
			Intent intent=new Intent();
			intent.setAction(Intent.ACTION_CALL);
			intent.setData(Uri.parse("tel:"+Common.iCallNumber));
			this.startActivity(intent);
		}
		else{	
			// No extras are attached; the number is left in Common.iCallNumber.
			Intent outgoingIntent = new Intent();
			outgoingIntent.setClass(this, CallWaitActivity.class);
	
			this.startActivity(outgoingIntent);
		}
	}

	/**
	 * Fills dataArray with the numbers of the first contact whose display name equals
	 * Common.iCallName; both cursors come from managedQuery, so the activity closes them.
	 */
	private void getContactphone(){
		//按姓名查询联系人基本信息
		Cursor cursor = managedQuery(Contacts.CONTENT_URI, 
				new String[]{Contacts._ID,Contacts.HAS_PHONE_NUMBER},
				Contacts.DISPLAY_NAME + "=?", 
					new String[]{Common.iCallName}, null);
			if(cursor.getCount()!=0)
			{
				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(Contacts._ID);
				int pID = cursor.getInt(columnIndex);//获得当前联系人ID
				//获得联系人号码
				columnIndex = cursor.getColumnIndex(Contacts.HAS_PHONE_NUMBER);//获得是否有联系电话的列索引
				// Phone rows are queried only when HAS_PHONE_NUMBER is 1; otherwise dataArray
				// stays empty.
				if (cursor.getInt(columnIndex) == 1) {
					Cursor pCursor = managedQuery(Phone.CONTENT_URI, 
							null, 
							Phone.CONTACT_ID + "=" + pID,
							null, null);
					
					//获得电话号码
					while (pCursor.moveToNext()) {//遍历电话
						columnIndex = pCursor.getColumnIndex(Phone.NUMBER);//获得号码的列索引
						
						phoneData phone_data = new phoneData();
						// Removing "-" and " " turns "138-0013 8000" into "13800138000" for both
						// display and dialing.
						phone_data.number = pCursor.getString(columnIndex).replace("-", "").replace(" ", "");//获得联系电话
						columnIndex = pCursor.getColumnIndex(Phone.TYPE);
						phone_data.type = pCursor.getInt(columnIndex);
						
						dataArray.add(phone_data);
							
							
					}
				}

			}
	}
	
	/**
	 * Home, work and mobile get their own labels and every other type, custom ones included, gets
	 * the other label; the initial home value is always overwritten by the switch.
	 */
	private String parseType(int type) {
        String label = getString(R.string.phone_type_home);
        switch (type) {
            case Phone.TYPE_HOME:  //住宅
                label = getString(R.string.phone_type_home);
                break;
            case Phone.TYPE_WORK:  //工作
                label = getString(R.string.phone_type_work);
                break;
            case Phone.TYPE_MOBILE:  //手机
                label = getString(R.string.phone_type_mobile);
                break;
            default:  //其他
                label = getString(R.string.phone_type_other);
                break;
        }
        return label;
		
	}
	//mDataArray适配器
	public class myAdapter extends BaseAdapter {
		private Context mContext;
		private ArrayList<CallLogData> dataArray;
		public myAdapter(Context context, ArrayList<CallLogData> data)
		{
			dataArray = data;
			mContext = context;
		}

		@Override
		public int getCount() {
			// A null list gives zero rows and a null item.
			return (dataArray == null) ? 0 : dataArray.size();
		}

		@Override
		public Object getItem(int position) {
			return (dataArray == null) ? null : dataArray.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			CallLogData calllogData = dataArray.get(position);
			// Views are inflated only when no recycled view is passed; the ViewHolder stored as
			// the tag spares repeated findViewById lookups on reuse.
			if(convertView == null)
			{
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.calllogdetail_item, null);
				holder.typeView = (TextView)convertView.findViewById(R.id.calllogdetail_item_type);

				holder.dateView = (TextView)convertView.findViewById(R.id.calllogdetail_item_date);
				holder.durationView = (TextView)convertView.findViewById(R.id.calllogdetail_item_duration);
				convertView.setTag(holder);

			}
			else
			{
				holder = (ViewHolder)convertView.getTag();

			}
			
			// DATE holds epoch milliseconds. A minResolution of MINUTE_IN_MILLIS keeps the relative span
			// no finer than minutes.
			long date = Long.parseLong(calllogData.date);//获得时间
			// Abbreviates the relative phrase produced below.
			int flag =  DateUtils.FORMAT_ABBREV_RELATIVE;
			holder.dateView.setText(DateUtils.getRelativeTimeSpanString(date, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, flag));
			// DURATION is in seconds; zero shows the not-connected text, otherwise 75 becomes "75"
			// plus the seconds suffix, with no conversion to minutes.
			if(calllogData.duration == 0)
				holder.durationView.setText(getString(R.string.calllog_call_wjt));//未接通
			else
				holder.durationView.setText(String.valueOf(calllogData.duration)+ CallLogDetail.this.getString(R.string.calllogdetail_sec));
			// Missed calls get the same incoming label as incoming calls; any other type value
			// sets no text here.
			if(calllogData.type != null && calllogData.type != ""){
				int type = Integer.parseInt(calllogData.type);
				if(CallLog.Calls.INCOMING_TYPE == type){//呼入
					holder.typeView.setText(R.string.calllog_type_in);
				}
				else if(CallLog.Calls.OUTGOING_TYPE == type) {//呼出
					holder.typeView.setText(R.string.calllog_type_out);
				}
				else if(CallLog.Calls.MISSED_TYPE == type)
				{//未接，按呼入显示
					holder.typeView.setText(R.string.calllog_type_in);
				}
			}
			return convertView;
		}
		
		
	}
	
	/**
	 * Holds the three row TextViews so getView can reuse them.
	 */
	public class ViewHolder{
		public TextView typeView;
		public TextView dateView;
		public TextView durationView;
	}
	
	/**
	 * One contact number with its Phone.TYPE code, rendered through parseType.
	 */
	public class phoneData {
		
		public String number ;
		//电话类型
		public int type;
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only SMS_SEND is handled and the result code is not checked, so the recommendation is
		// sent whenever the composer returns, whether or not a message went out.
		if(requestCode == SMS_SEND){
			submitCommend();
		}
	}
	
	@Override
	public void postExecute(String Result) {
		// Type 1 is the message-text reply: the dialog is dismissed, then the text is chosen in
		// order of server reply, local cache, string resource.
		if(iRequestType==1){
			if(progressDialog!=null)
				progressDialog.dismiss();
			
			int retCode = parserMsgXml(Result);
			// On any non-zero code (-1 for a failed or unparsed reply, -2 for an empty one) the
			// cached text replaces sms_body when the cache has one.
			if(retCode != 0){
				//默认取本地短信
				String smsBody = getLocalMsg();
				if(smsBody!=null) sms_body = smsBody;
			}
			if(sms_body==null||sms_body.length()==0){
				sms_body = getString(R.string.invite_sms_conent);
			}
			if(sms_body!=null){
				// startActivityForResult with SMS_SEND is what brings control back to
				// onActivityResult and on to submitCommend.
				Uri smsToUri = Uri.parse("smsto:" + mNumber);
				Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
				intent.putExtra("sms_body", sms_body);
				startActivityForResult(intent,SMS_SEND);
			}
		}
		else{
			// Any other type is the recommendation reply; its code is parsed but the result is not
			// used.
			parserXml(Result);
		}
	}

	private void submitCommend(){
		iRequestType = 2;
		// Null Common values are sent as empty elements rather than omitted.
		String iaccount = Common.iAccount ==null ? "" : Common.iAccount;
	    String mynumber = Common.iMyPhoneNumber==null ? "" : Common.iMyPhoneNumber;
	    String commendnumber = mNumber ==null ? "" : mNumber;
	    String password = Common.iPassword ==null ? "" : Common.iPassword;
	    
	    
		String strURL = Common.iServerUrl+Common.iCommendFirendPath();
		
		//字段值需转义，避免破坏XML结构
		String strXML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
		strXML += "<request>";
		strXML += "<account>"+TextUtils.htmlEncode(iaccount)+"</account>";
		strXML += "<msisdn>"+TextUtils.htmlEncode(mynumber)+"</msisdn>";

		strXML += "<password>"+TextUtils.htmlEncode(password)+"</password>";
		strXML += "<commendnumber>"+TextUtils.htmlEncode(commendnumber)+"</commendnumber>";
        strXML += "</request>";
        
        // The task gets this activity as its callback, so the reply arrives in postExecute while
        // iRequestType is 2.
        RequestTask requestTask = new RequestTask(this,strURL,strXML,"POST",this);
        requestTask.execute(strURL);
	}
	//解析推荐请求返回的响应
	private int parserXml(String strResult){
		// Returns -2 for null or empty input, 0 only when ret/code reads "0", and -1 otherwise,
		// including parse errors, which are printed and swallowed.
		int retCode = -1;
		if((strResult!=null)&&(strResult.length()>0))
		{
			InputStream inputstream=null;
			InputStreamReader inputstreamreader=null;
			try{
				inputstream=new ByteArrayInputStream(strResult.getBytes("UTF-8"));
				inputstreamreader=new InputStreamReader(inputstream,"UTF-8");

				XmlReader xmlreader=new XmlReader(inputstreamreader);

				xmlreader.next();
				// The document must open with a Root start tag; require throws on anything else
				// and the catch keeps retCode at -1.
				xmlreader.require(XmlReader.START_TAG, "Root");
				while(xmlreader.next()!=XmlReader.END_DOCUMENT)
				{
					String name = xmlreader.getName();
					if("ret".equals(name))
					{
						xmlreader.require(XmlReader.START_TAG, name);
						// Only a code child is read inside ret: text "0" gives 0, other non-empty
						// text that is not "null" gives -1, and empty or "null" text leaves the
						// prior value.
						while(xmlreader.next() == XmlReader.START_TAG)
						{
							String name2 = xmlreader.getName();
							if("code".equalsIgnoreCase(name2))
							{
								xmlreader.require(XmlReader.START_TAG, name2);
								xmlreader.next();
								String value = xmlreader.readText();
								if(value.length()>0&&!value.equals("null")){
									if(value.equals("0"))
										retCode = 0;
									else
										retCode = -1;
								}
								xmlreader.require(XmlReader.END_TAG, name2);
							}    
						}
						xmlreader.require(XmlReader.END_TAG, name);
					}
				}
				xmlreader.require(XmlReader.END_DOCUMENT, null);
				// Closed and nulled on success so finally does not close it again; finally still
				// closes the byte stream.
				inputstreamreader.close();
				inputstreamreader=null;
			}	
			catch(Exception e){
				e.printStackTrace();
			}	
			finally {
				try {
					if(inputstreamreader !=null)
						inputstreamreader.close();
					if(inputstream != null)
						inputstream.close();
				}catch(IOException ioex) {
				}
			}
		}
		else
		{
			retCode=-2;
		}
		return retCode;
	}
	
	//获取短信内容
	private void GetMsg(boolean block){
		// Set before the task starts so postExecute routes the reply to parserMsgXml.
		iRequestType = 1;
		String strURL = Common.iServerUrl+Common.iGetMsgPath();
		
		String strXML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
		strXML += "<request>";
		// type is the invitation message id, version the cached or default text version.
		strXML += "<msg_type>"+type+"</msg_type>";
		strXML += "<msg_version>"+version+"</msg_version>";
		strXML += "</request>";

		RequestTask requestTask = new RequestTask(this,strURL,strXML,"POST",this);
        requestTask.execute(strURL);
        
        if(block)
        	progressDialog = ProgressDialog.show(CallLogDetail.this, null,
					getString(R.string.app_more_progress_tip), true);
	}
	
	//解析网络短信内容
	private int parserMsgXml(String strResult){
		// Same Root/ret layout and return codes as parserXml, with msg and msg_version children
		// read besides code.
		int retCode = -1;
		if((strResult!=null)&&(strResult.length()>0))
		{
			InputStream inputstream=null;
			InputStreamReader inputstreamreader=null;
			try{
				inputstream=new ByteArrayInputStream(strResult.getBytes("UTF-8"));
				inputstreamreader=new InputStreamReader(inputstream,"UTF-8");

				XmlReader xmlreader=new XmlReader(inputstreamreader);

				xmlreader.next();
				xmlreader.require(XmlReader.START_TAG, "Root");
				String sms = "";
				String msg_version = "1.0";
				while(xmlreader.next()!=XmlReader.END_DOCUMENT)
				{
					String name = xmlreader.getName();
					if("ret".equals(name))
					{
						xmlreader.require(XmlReader.START_TAG, name);
						while(xmlreader.next() == XmlReader.START_TAG)
						{
							String name2 = xmlreader.getName();
							if("code".equalsIgnoreCase(name2))
							{
								xmlreader.require(XmlReader.START_TAG, name2);
								xmlreader.next();
								String value = xmlreader.readText();
								if(value.length()>0&&!value.equals("null")){
									if(value.equals("0"))
										retCode = 0;
									else
										retCode = -1;
								}
								xmlreader.require(XmlReader.END_TAG, name2);
							}
							else if("msg".equalsIgnoreCase(name2)){
								xmlreader.require(XmlReader.START_TAG, name2);
								xmlreader.next();
								String value = xmlreader.readText();
								if(value.length()>0&&!value.equals("null")){
									// A literal backslash-n in the text becomes a real line break;
									// sms_body is updated here even when code is not 0.
									sms = value.replace("\\n", "\n");
									sms_body = sms;
								}
								xmlreader.require(XmlReader.END_TAG, name2);
							}
							else if("msg_version".equalsIgnoreCase(name2)){
								xmlreader.require(XmlReader.START_TAG, name2);
								xmlreader.next();
								String value = xmlreader.readText();
								if(value.length()>0&&!value.equals("null")){
									msg_version = value;
								}
								xmlreader.require(XmlReader.END_TAG, name2);
							}
						}
						xmlreader.require(XmlReader.END_TAG, name);
					}
				}
				xmlreader.require(XmlReader.END_DOCUMENT, null);
				inputstreamreader.close();
				inputstreamreader=null;
				// Only a reply with code 0 replaces the cache row for this type, delete then
				// insert leaving one row with the new version and text; if an exception follows a
				// code of 0, caching is skipped yet 0 is still returned.
				if(retCode==0){
					DatabaseHelper dbh = new DatabaseHelper(CallLogDetail.this, "msg_db", null, 1);
					dbh.delete(type);
					dbh.insert(type, msg_version, sms);
					dbh.close();
				}
			}	
			catch(Exception e){
				e.printStackTrace();
			}	
			finally {
				try {
					if(inputstreamreader !=null)
						inputstreamreader.close();
					if(inputstream != null)
						inputstream.close();
				}catch(IOException ioex) {
				}
			}
		}
		else
		{
			retCode=-2;
		}
		return retCode;
	}
	
	//获取本地短信内容
	private String getLocalMsg(){
		// Returns the cached text for type, or null when there is no cursor, no row or the read
		// fails; as a side effect version takes the cached version, which the next GetMsg sends.
		String sms = null;
		DatabaseHelper dbh = new DatabaseHelper(this, "msg_db", null, 1);
		Cursor cursor = dbh.getCursor(type);
		if(cursor!=null)
		{
			if(cursor.moveToFirst())
			{
				try{
					int index = cursor.getColumnIndex("version");
					version = cursor.getString(index);
					index = cursor.getColumnIndex("string");
					sms = cursor.getString(index);
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
			cursor.close();
		}
		dbh.close();
		return sms;
	}
	
}
