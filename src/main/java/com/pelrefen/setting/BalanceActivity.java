/*
 * Shows the account balance. onCreate wires the back and refresh buttons and starts the first
 * query. submitQuery posts an XML request built from Common through RequestTask, and postExecute
 * parses the reply with YECXHander and writes the result into mText. Each refresh repeats the same
 * path, and a failed parse or a code other than "0" shows the failure text in both the view and a
 * toast.
 */
package com.pelrefen.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.garvovik.parse.test.YECX;
import com.garvovik.parse.test.YECXHander;
import com.pelrefen.Common;
import com.pelrefen.FilesUtil;
import com.pelrefen.R;
import com.pelrefen.http.RequestTask;
import com.pelrefen.http.RequestTaskInterface;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * 余额查询: posts the balance query for the bound account and shows the balance, validity and the
 * other fields of the reply.
 */
public class BalanceActivity extends Activity implements RequestTaskInterface {
	private Button title_btn_back;
	private Button title_btn_ok;
	TextView mTitleView;
	TextView mText;
	/**
	 * Set by each submitQuery and dismissed in postExecute; a second refresh replaces the
	 * reference with the new dialog.
	 */
	ProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.balance);
		mTitleView = (TextView) findViewById(R.id.app_title_center);
		mTitleView.setText(R.string.balance_title);
		mText = (TextView) findViewById(R.id.balance_msg);
		title_btn_back = (Button) findViewById(R.id.title_btn1);
		title_btn_back.setVisibility(View.VISIBLE);
		title_btn_back.setText(R.string.app_back_tip);
		title_btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		title_btn_ok = (Button) findViewById(R.id.title_btn4);
		title_btn_ok.setVisibility(View.VISIBLE);
		title_btn_ok.setText(R.string.app_refurbish_tip);
		title_btn_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submitQuery();
			}
		});
		submitQuery();
	}

	private void submitQuery() {
		// Indeterminate and cancelable, so the user can dismiss it while the request is still
		// running.
		progressDialog = ProgressDialog.show(this, getString(R.string.app_progress_title),
				getString(R.string.app_progress_tip), true, true);
		String url = Common.iServerUrl + Common.iQueryPath();
		// The account and phone number are read from Common at the moment of the call, so they
		// must already be loaded when this screen opens.
		String content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<request>"
				+ "<account>" + Common.iAccount + "</account>"
				+ "<msisdn>" + Common.iMyPhoneNumber + "</msisdn>"
				+ "</request>";
		RequestTask task = new RequestTask(this, url, content, "POST", this);
		task.execute(url);
	}

	public void postExecute(String Result) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		YECX yecx = null;
		// Any parse failure, including an empty or null Result, is caught and leaves yecx null,
		// which the next check treats as failure.
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			SAXParser parser = factory.newSAXParser();
			YECXHander hander = new YECXHander();
			parser.parse(FilesUtil.getStringInputStream(Result), hander);
			yecx = hander.getParsedData();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// For example, a reply with code "1", or one that cannot be parsed, shows balance_fail and
		// leaves Common.account_balance unchanged.
		if (yecx == null || !"0".equals(yecx.getCode())) {
			String tip = getString(R.string.balance_fail);
			mText.setText(tip);
			Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
			return;
		}
		// The shared Common field is updated only after a successful reply.
		Common.account_balance = yecx.getBalance();
		StringBuilder sb = new StringBuilder();
		// The balance line is always shown; the six lines after it are added only when their value
		// is present.
		sb.append(getString(R.string.balance_1)).append(yecx.getBalance()).append(getString(R.string.balance_20));
		line(sb, R.string.balance_2, yecx.getValid());
		line(sb, R.string.balance_3, yecx.getSeries());
		line(sb, R.string.balance_4, yecx.getGrade());
		line(sb, R.string.balance_5, yecx.getIntegral());
		line(sb, R.string.balance_6, yecx.getConsumptionbonuspoint());
		line(sb, R.string.balance_7, yecx.getExchange());
		mText.setText(sb.toString());
	}

	/**
	 * Appends a new line of label and value only when value is non-empty. A valid of "" or null
	 * adds nothing, which keeps blank fields out of the text.
	 */
	private void line(StringBuilder sb, int label, String value) {
		if (value != null && value.length() > 0) {
			sb.append("\n").append(getString(label)).append(value);
		}
	}
}
