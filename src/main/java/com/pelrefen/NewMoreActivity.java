/*
 * Shows the "more" menu, where each entry opens another screen, opens a web address in a browser,
 * or starts an update check. The update runs in two network steps that both report to postExecute
 * on this activity. First, a GET to the update path returns XML, and parserXml reads a result code
 * and an APK address from it. Second, the APK is downloaded to a file, which is installed only if
 * its package name and signatures match the running app. request_type tells postExecute which step
 * finished, while apk_url and apk_file carry values between the steps, and a background thread
 * polls download counters in Common to move a progress bar.
 */
package com.pelrefen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrefen.http.DownloadRequestTask;
import com.pelrefen.http.RequestTask;
import com.pelrefen.http.RequestTaskInterface;
import com.pelrefen.setting.AccountManagerActivity;
import com.pelrefen.setting.BalanceActivity;
import com.pelrefen.setting.CallSettingActivity;
import com.pelrefen.setting.CommendActivity;
import com.pelrefen.setting.HelpActivity;
import com.pelrefen.setting.NewFavourableActivity;
import com.pelrefen.tools.XmlReader;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

/**
 * 目的：更多
 */

public class NewMoreActivity extends Activity implements
OnClickListener, RequestTaskInterface {

	private TextView index_left_tx;
	private TextView index_center_tx;

	private TextView setting_zixun_youhui;
	private TextView setting_zixun_tuijian;
	private TextView setting_dianhua_cxye;
	private TextView setting_dianhua_zhgl;
	private TextView setting_dianhua_bdsz;
	private TextView setting_qita_guanwang;
	private TextView setting_qita_zxsj;
	private TextView setting_qita_xgsm;

	/**
	 * Holds the dialog for the current step: a spinner during the update check, then a horizontal
	 * bar during the download.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * 1 means the update-check request is outstanding and 2 means the APK download is; postExecute
	 * branches on it because both tasks use the same callback.
	 */
	private int request_type = 1;
	/**
	 * Set by parserXml only when the reply carries a url that is non-empty and not the text
	 * "null"; otherwise it keeps its earlier value.
	 */
	private String apk_url = "";
	private String apk_file = "";
	/**
	 * Volatile because the progress thread reads it while postExecute writes it on another thread.
	 */
	private volatile boolean isDownloadFinish = false;

	/**
	 * Inflates the layout and routes every menu entry's click to onClick; onCreate calls it once.
	 */
	private void init() {
		setContentView(R.layout.new_more);

		index_center_tx = (TextView)this.findViewById(R.id.app_title_center);
		index_center_tx.setText(getString(R.string.bar_more));

		setting_zixun_youhui = (TextView)this.findViewById(R.id.setting_zixun_youhui);
		setting_zixun_youhui.setOnClickListener(this);

		setting_zixun_tuijian = (TextView)this.findViewById(R.id.setting_zixun_tuijian);
		setting_zixun_tuijian.setOnClickListener(this);

		setting_dianhua_cxye = (TextView)this.findViewById(R.id.setting_dianhua_cxye);
		setting_dianhua_cxye.setOnClickListener(this);

		setting_dianhua_zhgl = (TextView)this.findViewById(R.id.setting_dianhua_zhgl);
		setting_dianhua_zhgl.setOnClickListener(this);

		setting_dianhua_bdsz = (TextView)this.findViewById(R.id.setting_dianhua_bdsz);
		setting_dianhua_bdsz.setOnClickListener(this);

		setting_qita_guanwang = (TextView)this.findViewById(R.id.setting_qita_guanwang);
		setting_qita_guanwang.setOnClickListener(this);

		setting_qita_zxsj = (TextView)this.findViewById(R.id.setting_qita_zxsj);
		setting_qita_zxsj.setOnClickListener(this);

		setting_qita_xgsm = (TextView)this.findViewById(R.id.setting_qita_xgsm);
		setting_qita_xgsm.setOnClickListener(this);

	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		init();

	}

	@Override
	public void onClick(View v) {

		Intent intent = null;

		switch (v.getId()) {

		case R.id.setting_zixun_youhui:
			intent = new Intent();
			intent.setClass(this, NewFavourableActivity.class);
			startActivity(intent);
			break;
		case R.id.setting_zixun_tuijian:
			intent = new Intent();
			intent.setClass(this, CommendActivity.class);
			startActivity(intent);
			break;
		// The balance screen needs a bound phone number, so an empty value triggers one reload of
		// the settings file before the user gets a toast instead.
		case R.id.setting_dianhua_cxye:
			if (Common.iMyPhoneNumber.length() == 0) {
				Common.InitSettingsFile(getApplicationContext(), MODE_PRIVATE);
			}
			if (Common.iMyPhoneNumber.length() == 0) {
				String tip = getApplicationContext().getString(R.string.app_tip_bangding);
				Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
				break;
			}
			intent = new Intent();
			intent.setClass(this, BalanceActivity.class);
			startActivity(intent);
			break;
		case R.id.setting_dianhua_zhgl:
			intent = new Intent();
			intent.setClass(this, AccountManagerActivity.class);
			startActivity(intent);
			break;
		case R.id.setting_dianhua_bdsz:
			intent = new Intent();
			intent.setClass(this, CallSettingActivity.class);
			startActivity(intent);
			break;
		case R.id.setting_qita_guanwang:
			// The address comes from string resources and opens in whichever app handles
			// ACTION_VIEW for it.
			String url = getApplicationContext().getString(R.string.app_wap_url);
			Uri uri = Uri.parse(url);  
			intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
			break;
		case R.id.setting_qita_zxsj:
			submitUpdate();
			break;
		case R.id.setting_qita_xgsm:
			intent = new Intent();
			intent.setClass(this, HelpActivity.class);
			startActivity(intent);
			break;

		}
	}

	/**
	 * Starts the first step: it shows an indeterminate dialog, marks request_type as 1, and sends
	 * a GET to the server URL plus the update path; the reply comes back through postExecute.
	 */
	private void submitUpdate() {
		String title = getString(R.string.app_progress_title);
		String tip = getString(R.string.app_progress_tip);
		// The dialog is created non-cancelable and then made cancelable on the next line, so back
		// can close it while the request keeps running.
		progressDialog = ProgressDialog.show(this, title, tip, true, false);
		progressDialog.setCancelable(true);
		request_type = 1;
		String url = Common.iServerUrl + Common.iUpdatePath();
		RequestTask task = new RequestTask(this,url,"","GET", this);
		task.execute(url);
	}

	@Override
	public void postExecute(String Result) {

		if (request_type == 1) {
			if (progressDialog != null)
				progressDialog.dismiss();
			// A result of 0 with a non-empty apk_url starts the download. A result of -1 (wrong
			// code or a parse failure) or -2 (empty reply) shows the failure toast. For example, a
			// reply of <Root><ret><code>0</code><url>x</url></ret></Root> yields 0 with apk_url
			// set to "x".
			int ret = parserXml(Result);
			if (ret == 0 && apk_url.length() > 0) {
				submitDownloadAPK();
			} else {
				String tip = getString(R.string.app_update_tip1);
				Toast.makeText(getApplicationContext(),tip,Toast.LENGTH_SHORT).show();
			}

		}
		else {
			progressDialog.setProgress(100);
			if (progressDialog != null)
				progressDialog.dismiss();
			// Lets the polling thread stop even if the counters never reached 100 percent.
			isDownloadFinish = true;
			// The downloaded file is deleted, and the failure toast shown, unless it names this
			// app's package and carries the same signatures.
			if (!isSignedLikeThisApp(apk_file)) {
				new File(apk_file).delete();
				String tip = getString(R.string.app_update_tip1);
				Toast.makeText(getApplicationContext(),tip,Toast.LENGTH_SHORT).show();
				return;
			}
			// Passes the file to the system's installer through the APK MIME type.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(apk_file)),
					"application/vnd.android.package-archive");
			startActivity(intent);
		}


	}
	/**
	 * Returns true only when the archive parses, has at least one signature, names this app's
	 * package, and has a signature array equal to the installed one element by element. Any
	 * exception counts as a mismatch.
	 */
	private boolean isSignedLikeThisApp(String path) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
			PackageInfo self = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| self.signatures == null) {
				return false;
			}
			return getPackageName().equals(archive.packageName)
					&& Arrays.equals(archive.signatures, self.signatures);
		} catch (Exception e) {
			return false;
		}
	}
	/**
	 * Returns -2 for null or empty content. Otherwise it returns 0 when the last non-empty,
	 * non-"null" code under ret is "0" and -1 in other cases. It also stores the url into apk_url.
	 * If parsing throws, ret keeps whatever value it had reached.
	 */
	private int parserXml(String content){
		int ret = -1;
		if (content != null && content.length()>0) {
			ByteArrayInputStream bais = null;
			InputStreamReader reader = null;
			try {
				// The string is turned back into UTF-8 bytes and decoded again as UTF-8 so that
				// XmlReader receives a Reader.
				bais = new ByteArrayInputStream(content.getBytes("UTF-8"));
				reader = new InputStreamReader(bais,"UTF-8");
				XmlReader parser = new XmlReader(reader);

				// 从文档开始前移动到第一个标签
				parser.next();
				// <Root>
				parser.require(XmlPullParser.START_TAG, "Root");
				// Reads events to the end of the document and descends only into a tag named ret;
				// other events are passed over.
				while (parser.next() != XmlPullParser.END_DOCUMENT) {
					String tagSub = parser.getName();
					if ("ret".equals(tagSub)) {
						// <ret>
						parser.require(XmlPullParser.START_TAG, tagSub);
						// The code and url branches each finish on their own end tag, so the next
						// call to next() lands on the following sibling or on </ret>.
						while (parser.next() == XmlPullParser.START_TAG) {
							String tagSubs = parser.getName();

							if ("code".equalsIgnoreCase(tagSubs)) {
								parser.require(XmlPullParser.START_TAG, tagSubs);
								parser.next();
								// next() moves onto the text node; after readText, the require
								// below expects the parser to sit on the closing tag.
								String value = parser.readText();
								if (value.length() > 0 && !value.equals("null")) {
									if (value.equals("0")) {
										// Any value other than "0" sets -1, so a non-zero code
										// blocks the download even when a url is present.
										ret = 0;
									}else {
										ret = -1;
									}
								}
								parser.require(XmlPullParser.END_TAG, tagSubs);
							} else if ("url".equalsIgnoreCase(tagSubs)) {
								parser.require(XmlPullParser.START_TAG, tagSubs);
								parser.next();
								String value = parser.readText();
								if (value.length() > 0 && !value.equals("null")) {
									apk_url = value;
								}
								parser.require(XmlPullParser.END_TAG, tagSubs);
							}

						}
						//退出<ret>这个子树
						parser.require(XmlPullParser.END_TAG, tagSub);
					}
				}
				// 退出文档
				parser.require(XmlPullParser.END_DOCUMENT, null);
				reader.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (reader != null) {
						reader.close();
					}
					if (bais != null) {
						bais.close();
					}
				} catch (IOException exe) {
				}
			}

		}else{
			// -2 separates an empty or missing reply from -1, which means a bad code.
			ret = -2;
		}

		return ret;
	}
	/**
	 * Second step. It resets the shared counters and the finish flag so the polling thread does
	 * not see a previous download's values. It then shows a determinate horizontal dialog, starts
	 * the polling thread, and downloads apk_url into a file.
	 */
	private void submitDownloadAPK() {
		String title = getString(R.string.app_progress_title);
		String tip = getString(R.string.app_update_tip2);

		Common.iDownloadFileSize = 0;
		Common.iDownloadFileCurrentSize  = 0;
		isDownloadFinish = false;

		progressDialog = new ProgressDialog(this);
		// 设置进度条风格，风格为长形
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// 设置ProgressDialog 标题
		progressDialog.setTitle(title);
		// 设置ProgressDialog 提示信息
		progressDialog.setMessage(tip);
		progressDialog.setProgress(100);
		// 设置ProgressDialog 的进度条是否不明确
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(true);
		// 让ProgressDialog显示
		progressDialog.show();

		// Reads the shared download counters every 200 ms and updates the bar. It stops at 100
		// percent or when postExecute sets isDownloadFinish, also when the size never came.
		new Thread(){
			@Override
			public void run() {
				boolean runFlag = true;
				while (runFlag) {
					try {
						double pre = 0;
						// No percentage is computed until the download reports a total size;
						// before that, the loop ends only once isDownloadFinish is set.
						if (Common.iDownloadFileSize > 0) {
							// The received-to-total ratio times 100 becomes the bar's value, and
							// 100 or more ends the loop.
							pre = Common.iDownloadFileCurrentSize / Common.iDownloadFileSize;
							pre = pre * 100;
							progressDialog.setProgress((int)pre);
							if (pre >= 100) {
								runFlag = false;
								continue;
							}
							if (isDownloadFinish) {
								runFlag = false;
								continue;
							}
							Thread.sleep(200);
						} else if (isDownloadFinish) {
							runFlag = false;
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Any failure, including an interrupted sleep, cancels the dialog and ends
						// the thread.
						progressDialog.cancel();
						break;
					}
				}

			}
		}.start();
		// Set before the task starts so that postExecute treats the next callback as the download
		// result.
		request_type = 2;
		File apkFile = null;
		// Saves to the root of external storage when it is mounted, and otherwise to the app
		// directory returned by getDir.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			apkFile = new File(Environment.getExternalStorageDirectory(),Common.FILE_APK);
		} else {
			File file = this.getDir("abc", Context.MODE_WORLD_READABLE);
			apkFile = new File(file.getPath() + "/" + Common.FILE_APK);
		}
		
		// Kept so that postExecute checks and installs the same path the task writes.
		apk_file = apkFile.getPath();
		DownloadRequestTask task = new DownloadRequestTask(this,apk_file,this,apk_url,"","GET");
		task.execute(apk_url);


	}

}
