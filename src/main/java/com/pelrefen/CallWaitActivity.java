/*
 * Asks a server to call the user back on Common.iCallNumber, answers that callback when it rings,
 * and shows either an in-call screen (timer, end, speaker, mute) or a countdown screen, depending
 * on Common.iHideCallBack. onCreate resets the static state, registers the call-state listener,
 * starts the one-second countdown loop in countdown mode, and calls submitCall. submitCall sends
 * the request; postExecute parses the reply into retCode, which the countdown handler reads on
 * each tick. The listener then moves Common.iAutoAnswerFlag through 1 (callback requested), 2
 * (ringing in in-call mode) and 0 (handled or cleared).
 */
package com.pelrefen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;
import com.pelrefen.autoanswer.AutoAnswerIntentService;
import com.pelrefen.contacts.ContactTool;
import com.pelrefen.http.RequestTask;
import com.pelrefen.http.RequestTaskInterface;
import com.pelrefen.tools.XmlReader;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CallWaitActivity extends Activity implements RequestTaskInterface {
	private static final String TAG = "CallWaitActivity";
	/**
	 * Countdown length in ticks; each tick is posted one second after the previous one, so the
	 * wait lasts about 30 seconds.
	 */
	private static final int CANSTANTCOUNT = 30;	// 回拨结果反馈等待总时间
	
	/**
	 * Static, so this value outlives a single instance; the listener starts this activity again
	 * through intents while a call is in progress.
	 */
	private static TextView waitTextView = null;						// 文字提示
	private static int waitCount = CANSTANTCOUNT ;						// 回拨结果反馈等待时间               
	private static String waitMsg = "";									// 接通反馈显示消息
    /**
     * -1 means no reply yet, 1 means the server accepted, -2 means three unparseable replies in a
     * row, and -3 means any other code came back.
     */
    private static int retCode = -1;									// 接口调用返回结果
	/**
	 * Only becomes true when OFFHOOK arrives while iAutoAnswerFlag is 2; the IDLE branch closes
	 * the page only in that case.
	 */
	private static boolean isOFFHOOK = false;							// 是否已经接通可以拨打
	
    private static ITelephony mITelephony = null;

	private String introMsg = "";										// 等待过程显示消息
    private TextView numberTextView = null;
    private TextView nameTextView = null;
    private TextView statusTextView = null;
	private int submitCount = 0;										// 回拨接口调用（服务端）次数
	private String tipMsg = "";
	
	private Button cw_btn_end = null;
	private Button cw_btn_mt = null;
	private Button cw_btn_voice = null;
	
	private Chronometer chronometer = null;
	
	private Context context = null;
	private CallWaitActivity instance = null;
	/**
	 * msg.what carries the remaining count sent by runnable; a negative value means the countdown
	 * has run out.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			
            if(msg.what >= 0) {											// 等待回拨结果
				if(!Common.iHideCallBack) {
					if(Common.iShowAnswerCount) {							// 显示倒计时结果
						
						if ((retCode == -2) || (retCode == -3)) {		// 回拨接口调用失败
							// The first tick sends 29, so "what < 25" first holds on the sixth
							// tick (count 24); a failure therefore shows the fail text until then,
							// and the page closes at that point.
							if (msg.what < (CANSTANTCOUNT - 5)) {		// 等待超过5秒后提示并关闭页面
								String tip = getString(R.string.call_msg_5);
								Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
								finish();
							} else {
								waitMsg = getString(R.string.call_wait_fail) + "("+ waitCount + ")";						// 回拨调用失败
							}
						} else if (retCode == 1) {						// 接口调用成功
							waitMsg = getString(R.string.call_wait_ok) + "("+ waitCount + ")";							// 等待接通提示
						} else {
							waitMsg = getString(R.string.call_wait_init) + "("+ waitCount + ")";							// 等待接通提示
						}
				    	waitTextView.setText(waitMsg);

						// Reposting from here is what keeps the loop going: runnable decrements
						// and sends, and this branch schedules runnable again one second later.
						if (handler != null && runnable != null) {
							handler.postDelayed(runnable, 1000);
						}
					} else {
						// Reached once OFFHOOK clears iShowAnswerCount, so the countdown page
						// closes on the next tick after the call connects.
						finish();
					}
		        }
			} else {
			    // After 30 ticks runnable sends -1 and the wait ends here.
			    Common.iShowAnswerCount = false;

				if (handler != null) {
					handler.removeCallbacks(runnable);
					// Clearing the handler stops runnable from sending more ticks, and it also
					// makes the checks in onDestroy skip it.
					handler = null;
				}

				if(!Common.iHideCallBack) {				// 显示界面时关闭页面
					finish();
				}
		    }
            super.handleMessage(msg);
        }
    };
    
    Runnable runnable = new Runnable(){  
		@Override 
        public void run() {
            waitCount--;
            
            Message msg = new Message();             
            msg.what = waitCount;                
            if (handler != null) {
                handler.sendMessage(msg);
            }
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
		instance = this;
		
		// These statics keep their values from any earlier instance, so they must be reset before
		// a new request starts.
		isOFFHOOK = false;
		waitCount = CANSTANTCOUNT;
		retCode = -1;

		// iHideCallBack chooses between the in-call layout with controls and the countdown-only
		// layout; both listen to the phone state.
		if(Common.iHideCallBack) {
			setContentView(R.layout.callwait);
			
			initTelephone();
			// In-call mode runs no countdown; the chronometer is started later by the OFFHOOK
			// event.
			Common.iShowAnswerCount = false;
			
			chronometer = (Chronometer)findViewById(R.id.cw_callTimer);
			
			statusTextView = (TextView)findViewById(R.id.cw_status_tip);
			
		    nameTextView = (TextView)findViewById(R.id.cw_tv_name);
		    numberTextView = (TextView)findViewById(R.id.cw_tv_number);
		    
		    numberTextView.setText(Common.iCallNumber);

		    
			cw_btn_end = (Button)findViewById(R.id.cw_btn_end);
			cw_btn_end.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toEnd();
				}
			});
			cw_btn_mt = (Button)findViewById(R.id.cw_btn_mt);
			cw_btn_mt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setSpeakerphoneOn();
				}
			});
			cw_btn_voice = (Button)findViewById(R.id.cw_btn_voice);
			cw_btn_voice.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setMicrophoneMute();
				}
			});
		} else {
			setContentView(R.layout.callwait1);
			initTelephone();
			
			statusTextView = (TextView)findViewById(R.id.cw_status_tip1);
		    numberTextView = (TextView)findViewById(R.id.cw_tv_number1);
		    numberTextView.setText(Common.iCallNumber);
		    nameTextView = (TextView)findViewById(R.id.cw_tv_name1);

			waitTextView = (TextView)findViewById(R.id.callwait_wait_tip1);
			// Set before the first tick, because the handler closes the page as soon as it sees
			// this flag false.
			Common.iShowAnswerCount = true;
			if (handler != null) {
				handler.postDelayed(runnable, 1000);
			}
		}
		
	    // The name is shown only when the lookup returns a non-empty string; otherwise the layout
	    // keeps its default text.
	    Common.iCallName = ContactTool.getContactName(this, Common.iCallNumber);			// 取姓名
	    if((Common.iCallName != null) && (Common.iCallName.length() > 0)) {
	    	nameTextView.setText(Common.iCallName);
	    }
	    
	    submitCall();	    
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
		
		Common.iAutoAnswerFlag = 0;
		Common.iShowAnswerCount = false;
		
		if (handler != null) {
			handler.removeCallbacks(runnable);
			handler = null;
		}

		if (chronometer != null) {
			chronometer.stop();
			chronometer = null;
		}
		
		instance = null;
		telMgr.listen(listener, PhoneStateListener.LISTEN_NONE);
		isOFFHOOK = false;
		retCode = -1;
		
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	
	public void submitCall() {
		// Settings are loaded only when the own number is empty. If it is still empty afterwards,
		// submitCall stops at the toast without sending anything, and a running countdown keeps
		// retCode at -1.
		if (Common.iMyPhoneNumber.length() == 0) {
			Common.InitSettingsFile(this, MODE_PRIVATE);
		}

		Common.InitCallSetData(this, MODE_PRIVATE);
		
		if(Common.iMyPhoneNumber.length() == 0) {			// 检查绑定结果
			String tip = getString(R.string.app_tip_bangding);
			Toast.makeText(getApplicationContext(), tip, Toast.LENGTH_SHORT).show();
			return;
		}

		// The number is normalized before it is sent, and the screen is updated to show the
		// normalized form.
		Common.iCallNumber = Common.analysePhoneNumber(Common.iCallNumber);
		numberTextView.setText(Common.iCallNumber);
		
		// A value of 1 tells the listener that the next RINGING event is the expected callback and
		// should be answered.
		Common.iAutoAnswerFlag = 1;
		isOFFHOOK = false;			// 是否已经接通可以拨打
		submitCallWithYaloe();
	}
	
	private void submitCallWithYaloe()  {
		String tNumber = Common.iCallNumber; 

		// 1 adds the show-number prefix and 0 adds the hide-number prefix; any other value sends
		// the bare number.
		if(Common.iCallShowNumber == 1) {				// 显号（有前缀）
			tNumber = Common.iShowNumberPrefix + tNumber;
		} else if(Common.iCallShowNumber == 0) {		// 隐号（有前缀）
			tNumber = Common.iHideNumberPrefix + tNumber;
		}

		String url = Common.iServerUrl + Common.iCallPath();
		
		// The request XML is built by plain string concatenation from account, own number and
		// target number.
		String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
	    		"<request><account>" + Common.iAccount + "</account>"+
	    		"<mynumber>" + Common.iMyPhoneNumber + "</mynumber>"+
	    		"<callnumber>" + tNumber + "</callnumber></request>";
		
	    // The request runs asynchronously, and its reply arrives in postExecute.
	    RequestTask task = new RequestTask(this, url, body, "POST", this);
	    task.execute(url);	
	}

	@Override
	public void postExecute(String Result) {
		int code = parserYaloeCall(Result);
		
		if(code == 1) {
			retCode = 1;		// 接口调用成功，可以继续动作
			
			if ((Common.iCallNumber != null) && (Common.iCallNumber.length() > 0)) {
				PhoneUtilsFunction.insertRecentContact(this, Common.iCallNumber);
			}

			if(Common.iHideCallBack) {
				waitMsg = getString(R.string.cw_call_success);
				statusTextView.setText(waitMsg);
			} else {
				waitMsg = getString(R.string.cw_call_success);
				statusTextView.setText(waitMsg);
		     }
		} else if (code == -99999) {
			submitCount++;			// 尝试三次
			if(submitCount < 3) {
				submitCallWithYaloe();
			} else {
				submitCount = 0;
				retCode = -2;
			}
		} else {
			// Any other code, such as a server-side rejection, makes the countdown handler show
			// the failure and close the page.
			retCode = -3;
		}
	}
	
	// 解析回拨接口返回结果
	private int parserYaloeCall(String content) {
		// The default stays in place unless a code element with a usable value is read.
		int ret = -99999;

		if((content != null) && (content.length() > 0)) {
			 ByteArrayInputStream in = null;
	         InputStreamReader reader = null; 
			try {
	            in = new ByteArrayInputStream(content.getBytes("UTF-8"));
	            reader = new InputStreamReader(in,"UTF-8"); 
	            XmlReader mParser = new XmlReader(reader);
		        mParser.next();
		        // If the root element is not "Root", the exception is caught below and -99999 is
		        // returned. An error after a code has been read still returns that code.
		        mParser.require(XmlPullParser.START_TAG, "Root");
		        
		        // Each recognized element is read in place; other tags and events are passed over
		        // by the loop.
		        while(mParser.next() != XmlPullParser.END_DOCUMENT){
		            String tagName = mParser.getName();
	
		            //取Code值
		            if ("code".equals(tagName)) {
		            	mParser.require(XmlPullParser.START_TAG,tagName);
		            	mParser.next();
						String text = mParser.readText();
			            // An empty value or the literal "null" leaves ret unchanged. A non-numeric
			            // value throws inside parseInt, and that exception is caught below.
			            if((text.length() > 0) && (!text.equals("null"))) {
			            	ret = Integer.parseInt(text);
			            }
						mParser.require(XmlPullParser.END_TAG,tagName);
		            } else if ("useplatform".equals(tagName)) {
		            	mParser.require(XmlPullParser.START_TAG,tagName);
		            	mParser.next();
						String text = mParser.readText();
			            if((text.length() > 0) && (!text.equals("null"))) {
							Common.iCallPlatform = text;
			            }
						mParser.require(XmlPullParser.END_TAG,tagName);
		            } else if ("message".equals(tagName)) {
		            	mParser.require(XmlPullParser.START_TAG,tagName);
						mParser.next();
						String text = mParser.readText();
			            if((text.length() > 0) && (!text.equals("null"))) {
			            	tipMsg = text;
			            }
						mParser.require(XmlPullParser.END_TAG,tagName);
		            } else if ("updateUrl".equals(tagName)) {
		            	mParser.require(XmlPullParser.START_TAG,tagName);
						mParser.next();
						String text = mParser.readText();
			            if((text.length() > 0) && (!text.equals("null"))) {
			            	Common.iUpdateUrl = text;
			            }
						mParser.require(XmlPullParser.END_TAG,tagName);
		            }
		        }
		        
		        mParser.require(XmlPullParser.END_DOCUMENT, null);
		        reader.close();
			} catch (Exception e) {
		        e.printStackTrace();
			} finally {
			  // The reader and stream are closed here on both the success and the exception paths;
			  // errors raised while closing are ignored.
			  try {
						if (reader != null) {
							reader.close();
						}
						if (in != null) {
							in.close();
						}
					} catch (IOException e) {

					}
			}
		}
		return ret;
	}
	
	/********************  Common ********************************/
	/*
	 * 功能：初始化电话与音频管理，并监听通话状态
	 */
	private void initTelephone()
    {
    	// Both layouts call this method before anything else uses telMgr or audioMgr; onDestroy
    	// also relies on telMgr being set.
    	telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    	audioMgr = (AudioManager)getSystemService(AUDIO_SERVICE);
	    
    	try {
			// Reflection fills iTelephony; any failure is only logged and leaves it null.
			Class<?> c = Class.forName(telMgr.getClass().getName());    
    		Method m = c.getDeclaredMethod("getITelephony");    
    		m.setAccessible(true);  
    		iTelephony = (ITelephony) m.invoke(telMgr); 
    	} catch (ClassNotFoundException e) {  
    		e.printStackTrace();  
    	} catch (SecurityException e) {  
    		e.printStackTrace();  
    	} catch (NoSuchMethodException e) {  
    		e.printStackTrace();  
    	} catch (IllegalArgumentException e) {  
    		e.printStackTrace();  
    	} catch (IllegalAccessException e) {  
    		e.printStackTrace();  
    	} catch (InvocationTargetException e) {  
    		e.printStackTrace();  
    	}
    	
    	int events = PhoneStateListener.LISTEN_CALL_STATE;
    	// Call-state changes from here on, until onDestroy, are handled by stateListener.
    	telMgr.listen(listener, events);
    }
	
	/**
	 * On RINGING with flag 1, in-call mode sets the flag to 2, starts the auto-answer service and
	 * brings this activity forward, while countdown mode clears the flag and only starts the
	 * service. In countdown mode OFFHOOK therefore never sees flag 2, and isOFFHOOK stays false.
	 */
	private class stateListener extends PhoneStateListener {    
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
        		if(isOFFHOOK) {			// 已经接通可以拨打
        			
        			
        			if(chronometer != null) {
        				chronometer.stop();
        			}
        			
        			if(instance != null) {
        				instance.finish();
        			}
        		}
        		
                break;
            case TelephonyManager.CALL_STATE_RINGING:			// 来电响铃
        		if(Common.iAutoAnswerFlag == 1){
        			if(Common.iHideCallBack) {
            			Common.iAutoAnswerFlag = 2;

            			context.startService(new Intent(context, AutoAnswerIntentService.class));
            			
            			Intent i = new Intent(context, CallWaitActivity.class);
            			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            			context.startActivity(i);
            		} else {
            			Common.iAutoAnswerFlag = 0;
            			context.startService(new Intent(context, AutoAnswerIntentService.class));
            		}
        		};
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:         				// 通电话时
        		// Clearing this flag makes the next countdown tick close the page.
        		Common.iShowAnswerCount = false;		// 取消等待回拨结果动作
            	if(Common.iAutoAnswerFlag == 2){
            		Common.iAutoAnswerFlag = 0;

            		isOFFHOOK=true;							// 是否已经接通可以拨打
            		if(Common.iHideCallBack) {
            			Intent i = new Intent(context, CallWaitActivity.class);
            			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                		context.startActivity(i);
            		}
                }
            	
            	// The chronometer exists only in in-call mode; every OFFHOOK event restarts it
            	// from zero.
            	if(chronometer != null) {
                	chronometer.setBase(SystemClock.elapsedRealtime());
                	chronometer.setFormat("%s");
                	chronometer.start();
                }
                break;
            default:
                break;
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };
	
    /**
     * Declared below the listener class but still set up when the instance is constructed, so they
     * exist before onCreate runs.
     */
    private TelephonyManager telMgr = null;
    private stateListener listener = new stateListener();
    private ITelephony iTelephony = null;
    private AudioManager audioMgr = null;
	
	private void toEnd() {
		try {
			if (telMgr != null) {
				Method getITelephonyMethod = TelephonyManager.class.getDeclaredMethod("getITelephony");
				getITelephonyMethod.setAccessible(true);
				mITelephony = (ITelephony) getITelephonyMethod.invoke(telMgr);
				// If reflection fails or endCall throws, the catch block also skips finish, so the
				// page stays open.
				mITelephony.endCall();
			}
			
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * audioMgr is set in initTelephone, which runs before this button exists.
	 */
	private void setSpeakerphoneOn() {
		audioMgr.setSpeakerphoneOn(!audioMgr.isSpeakerphoneOn());
		
        // The selected state is set from the value read back after the toggle, so the button
        // matches the speaker's actual state.
        if (audioMgr.isSpeakerphoneOn()) {
			cw_btn_mt.setSelected(true);
        } else {
			cw_btn_mt.setSelected(false);
        }
	}
	
	private void setMicrophoneMute() {
		audioMgr.setMicrophoneMute(!audioMgr.isMicrophoneMute());
		
        // As with the speaker button, the selection follows the mute state read back after the
        // toggle.
        if (audioMgr.isMicrophoneMute()) {
			cw_btn_voice.setSelected(true);
        } else {
			cw_btn_voice.setSelected(false);
        }
	}
	
}
