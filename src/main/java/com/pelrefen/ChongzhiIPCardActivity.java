/*
 * Card top-up screen: it reads plan details and the caller's phone number from the launching
 * intent's "key" bundle and shows them. When the user taps confirm, it checks the login state and
 * the card number and password fields, then posts an XML request through RequestTask, with the
 * activity itself as the callback. When the task finishes, postExecute closes the progress dialog
 * and calls parserXml. That call yields a result code, stores the order id in Common and keeps any
 * server message in mChongzhiTip. A toast reports the outcome, and on success the screen closes.
 */
package com.pelrefen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrefen.http.RequestTask;
import com.pelrefen.http.RequestTaskInterface;
import com.pelrefen.tools.XmlReader;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ChongzhiIPCardActivity extends Activity implements RequestTaskInterface {
	
	private ProgressDialog progressDialog = null;
	/**
	 * Sent as series_type in every request; nothing in this class changes it from "2".
	 */
	private String mSeries_type = "2";
	private String mChongzhiTip = "";
	private EditText kaohaoText,passwordText;

	private Button title_btn_back,title_btn_ok;
	
	private TextView mTitleView,telephoneNumberTextView,tiprTextView;
	/**
	 * These are defaults only. When the bundle is present, each key missing from it becomes ""
	 * rather than keeping the value here.
	 */
	private String mCharge_type="1",m_type="1",m_title="",m_money="",m_destmoney="",m_url="";
	
	private String phoneNum = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chongzhiipcard);
		
		Intent intent = getIntent();		
		if(intent != null){
			Bundle bundle = intent.getBundleExtra("key");
			if(bundle != null){
				// The charge type is read from key "m_mtype", not "m_type". If that key is absent,
				// the "1" default is replaced by "", so the request carries an empty charge_type.
				mCharge_type = bundle.getString("m_mtype")==null?"":bundle.getString("m_mtype");
				m_type = bundle.getString("m_type")==null?"":bundle.getString("m_type");
				m_title = bundle.getString("m_title")==null?"":bundle.getString("m_title");
				m_money = bundle.getString("m_money")==null?"":bundle.getString("m_money");
				
				m_destmoney = bundle.getString("m_destmoney")==null?"":bundle.getString("m_destmoney");
				m_url = bundle.getString("m_url")==null?"":bundle.getString("m_url");
				mTitleView = (TextView) findViewById(R.id.app_title_center);		
				//传递过来的电话号码
				phoneNum  = bundle.getString("phoneNum");
				System.out.println("电话号码的值："+phoneNum);
				// m_title cannot be null at this point, because a null from the bundle was already
				// turned into "".
				if(m_title!=null){
					mTitleView.setText(m_title);
				}
			}
		}
		
		//当前电话号码
		telephoneNumberTextView = (TextView) findViewById(R.id.czs2_tip1);
		// If no phone number was passed, phoneNum is null, and Java string concatenation appends
		// the literal text "null".
		String sMyPhone = getString(R.string.app_telephone_tip)+phoneNum;		
		telephoneNumberTextView.setText(sMyPhone);
		
		//文字提示信息
		String sChongzhiTip = getString(R.string.chongzhi_intro3);
		tiprTextView = (TextView) findViewById(R.id.czs2_tip2);
		tiprTextView.setText(sChongzhiTip);
		kaohaoText = (EditText) findViewById(R.id.czs2_edit1);
		passwordText = (EditText) findViewById(R.id.czs2_edit2);
		
		title_btn_back = (Button)findViewById(R.id.title_btn1);
		
		title_btn_back.setVisibility(1);
		//点击返回。关闭Activity
		title_btn_back.setText(R.string.app_back_tip);
		title_btn_back.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
		//充值按钮
		title_btn_ok = (Button) findViewById(R.id.title_btn4);
		title_btn_ok.setVisibility(1);
		title_btn_ok.setText(R.string.app_cz_tip);
		title_btn_ok.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				chongzhi();
			}
		});
		
	}
	
	/**
	 * The checks run in a fixed order: login (account and bound phone in Common), then card
	 * number, then password. The first one that fails shows its toast and returns before any
	 * dialog or network request starts.
	 */
	private void chongzhi(){
		//系统当前是否登陆
		if( Common.iAccount==null || Common.iAccount.length()==0 || 
			Common.iMyPhoneNumber==null || Common.iMyPhoneNumber.length()==0
		){
			String tip = this.getApplicationContext().getString(R.string.app_tip_bangding);
			Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
			return;
		}		
		//当前充值
		String kaohao = kaohaoText.getText().toString();
		if(kaohao.length()==0){
			String tip = getString(R.string.chongzhi_4);
			Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
			return;
		}
		String password = passwordText.getText().toString();
		if(password.length()==0){
			String tip = getString(R.string.chongzhi_5);
			Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// ka_balance is always sent as "1". The plan's m_money and m_destmoney values are not used
		// here.
		String money = "1";
		submitChongzhi(kaohao,password,money);
	}
	
	private void submitChongzhi(String kaohao,String password,String money){
		//充值中
		String title = getString(R.string.app_progress_title);
		String tip = getString(R.string.app_progress_tip);
		// Cleared before each request so that a message left over from an earlier reply is not
		// shown for this one.
		mChongzhiTip = "";
		this.progressDialog = ProgressDialog.show(this,title,tip,true,false);
		// The dialog can be dismissed with the back key. The request keeps running, and its result
		// still arrives at postExecute.
		this.progressDialog.setCancelable(true);
		
		// Only the card number and password are escaped, because they are typed by the user.
		// Account, charge type and series type go into the XML as they are.
		String url = Common.iServerUrl+Common.iChongzhiPath();
		//POST 请求
		String requestXML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
				"<request>"+
				"<account>"+Common.iAccount+"</account>"+
				"<charge_type>"+ mCharge_type +"</charge_type>"+
				"<series_type>"+mSeries_type+"</series_type>"+
				"<ka_number>"+escapeXml(kaohao)+"</ka_number>"+
				"<ka_password>"+escapeXml(password)+"</ka_password>"+
				"<ka_balance>"+money+"</ka_balance>"+
				"</request>";
		// Passing this as the callback is what routes the server reply to postExecute.
		RequestTask requestTask = new RequestTask(this,url,requestXML,"POST",this);
		requestTask.execute(url);
	}
	
	//转义XML特殊字符
	private static String escapeXml(String s){
		if(s == null){
			return null;
		}
		// "&" must be replaced first, or the "&" inside entities added by later replacements would
		// be escaped again: "a<b" would become "a&amp;lt;b" instead of "a&lt;b".
		return s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;")
				.replace("\"","&quot;").replace("'","&apos;");
	}
	
	/**
	 * The shared order id is cleared first, so a reply with no usable orderid leaves "" rather
	 * than the previous order's id. On failure the screen stays open so the user can correct the
	 * card details.
	 */
	@Override 
	public void postExecute(String Result) {
		if(this.progressDialog != null){
			this.progressDialog.dismiss();
		}
		//处理返回结果
		Common.iChongZhiOrderId="";
		int rc = parserXml(Result);
		if( rc == 0 ){
			if(mChongzhiTip.length() > 0){
				Toast.makeText(getApplicationContext(), mChongzhiTip, Toast.LENGTH_SHORT).show();
			}else{
				String tip = getString(R.string.app_chongzhi_success);
				Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
			}
			finish();
		}else{
			if(mChongzhiTip.length() > 0){
				Toast.makeText(getApplicationContext(), mChongzhiTip, Toast.LENGTH_SHORT).show();
			}else{
				String tip = getString(R.string.app_chongzhi_fail);
				Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * The reply is expected in the form
	 * <Root><ret><code>…</code><orderid>…</orderid><balance>…</balance><msg>…</msg></ret></Root>.
	 * The method returns -10000 for an empty reply or when no usable code is read, 0 for code "1",
	 * and -1 for any other non-empty value other than "null". Exceptions are caught and printed,
	 * and rc is returned as last set, so a code read before a parse error still counts.
	 */
	private int parserXml(String Result) {
		//未收到有效的code时的返回值
		int rc = -10000;
		if (Result == null || Result.length() <= 0) {
			return rc;
		}
		InputStream in = null;
		InputStreamReader isr = null;
		try {
			in = new ByteArrayInputStream(Result.getBytes("UTF-8"));
			isr = new InputStreamReader(in, "UTF-8");
			XmlReader xmlReader = new XmlReader(isr);

			xmlReader.next();
			// If the first element is not Root, this throws, and the method returns -10000.
			xmlReader.require(XmlPullParser.START_TAG, "Root");

			while (xmlReader.next() != XmlPullParser.END_DOCUMENT) {
				String tagname = xmlReader.getName();
				String text = "";
				// ret result
				if ("ret".equals(tagname)) {
					xmlReader.require(XmlPullParser.START_TAG, tagname);

					// Each known child branch ends with the reader on that child's end tag. The
					// next() call here then moves to the following child's start tag; when that
					// event is not a start tag, the loop stops.
					while (xmlReader.next() == XmlPullParser.START_TAG) {
						String name = xmlReader.getName();

						if ("code".equalsIgnoreCase(name)) {
							xmlReader.require(XmlPullParser.START_TAG, name);
							text = "";
							xmlReader.next();
							text = xmlReader.readText();
							if (text.length() > 0 && !text.equals("null")) {
								// Only the exact text "1" counts as success. For example, "0" or
								// "-2" both give rc = -1.
								if(text.equals("1")){
									rc = 0;
								}else{
									rc = -1;
								}
							}
							xmlReader.require(XmlPullParser.END_TAG, name);
							continue;
						} else if ("orderid".equalsIgnoreCase(name)) {
							xmlReader.require(XmlPullParser.START_TAG, name);
							text = "";
							xmlReader.next();
							text = xmlReader.readText();
							if (text.length() > 0 && !text.equals("null")) {
								// This writes to state shared through Common, which postExecute
								// cleared before parsing.
								Common.iChongZhiOrderId = text;
							}
							xmlReader.require(XmlPullParser.END_TAG, name);
							continue;
						} else if ("balance".equalsIgnoreCase(name)) {
							xmlReader.require(XmlPullParser.START_TAG, name);
							text = "";
							xmlReader.next();
							text = xmlReader.readText();
							// The balance text is read only so that the reader moves past the
							// element to its end tag.
							xmlReader.require(XmlPullParser.END_TAG, name);
							continue;
						} else if ("msg".equalsIgnoreCase(name)) {
							xmlReader.require(XmlPullParser.START_TAG, name);
							text = "";
							xmlReader.next();
							text = xmlReader.readText();
							if (text.length() > 0 && !text.equals("null")) {
								// A non-empty msg replaces the default success or failure text in
								// the toast that postExecute shows.
								mChongzhiTip = text;
							}
							xmlReader.require(XmlPullParser.END_TAG, name);
							continue;
						}
					}
					xmlReader.require(XmlPullParser.END_TAG, tagname);
				} else {
					// skip other node
				}
			}
			// Confirms that the loop ended at the end of the document.
			xmlReader.require(XmlPullParser.END_DOCUMENT, null);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (isr != null)
					isr.close();
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
		}

		return rc;
	}
	//清除输入数据
	public void clearInputData(){
	if(this.kaohaoText!=null)
	{
		kaohaoText.setText("");
	}
	if(this.passwordText!=null)
	{
		passwordText.setText("");
		}
	}
}
