/*
 * Holds the client's process-wide state as public static fields and saves part of it to two files
 * through FilesUtil. updateSettingFile and updateCallSetData write fields as key=value text,
 * joined by commas or by pipes. InitSettingsFile and InitCallSetData read that text back into the
 * same fields, or write the current values when the read gives null or empty text. Each
 * endpoint-path method picks one of two path families from iSelectCallFlag at call time, so that
 * flag must be set before paths are built. The remaining helpers normalize dialed numbers and sort
 * them by regular expression.
 */
package com.pelrefen;

import android.content.Context;
import android.os.Build;

import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Common {
	/**
	 * Settings file read by InitSettingsFile and written by updateSettingFile; CALLDATA belongs to
	 * the InitCallSetData and updateCallSetData pair.
	 */
	public static final String FILENAMEDAT = "setting.dat";
	public static final String CALLDATA = "callset.dat";
	
	public static final int FILEDATAVERSION = 1;
	public static final String FILE_CZSM = "chongzhiintro.txt";
	public static final String FILE_HELP = "help.txt";
	public static final String FILE_ABOUT = "about.txt";
	public static final String FILE_APK = "Yaloe.apk";
	
	/**
	 * Default only: InitSettingsFile replaces it when the settings file holds a non-empty
	 * serverurl value.
	 */
	public static String iServerUrl	= "http://203.0.113.72:9999";
	public static String iVersion	= "2.8";
	public static String iPlatform	= "Android";
	public static String iMcid= "8135";
	public static String iImsi= "";
	public static String iModel = "";
	public static String iResolution = "480*800";
	public static String iAgentId = "";
	public static int iSIM_TYPE = -1;
	public static String iOSVersionRelease = "";
	public static String iOSSDK = "";
	public static String iBRAND = "";
	public static String serviceTel = "075500000000";
	public static String account_balance = "0";
	public static int smsvalidate=1;

	public static boolean deleteCalllogFlag = false;
	public static boolean deleteContactFlag = false;
	public static boolean insertCalllogFlag = false;
	
	public static int iPhoneState = 0;

	public static int iAutoAnswerFlag = 0;
	public static int iSubmitCall = 0;//是否选择系统默认拨叫(呼叫没有成功)
	
public static int iCallType = 0;//通道代码
public static int iIapid	= 0;//互联网电话id
public static String iCallName	= "";//当前被呼叫人名
public static String iCallNumber = "";//当前被呼叫号码
public static String iTempCallPhoneNumber = "";
public static String iMyPhoneNumber = "";
public static String iNativePhoneNumber = "";
public static String iPassword = "";
public static String iAccount = "";
public static String iCallUrl = "";
public static String iCallPlatform = "";
public static String iUpdateUrl = "";
public static String iUpdateType = "";

public static String iChongZhiOrderId = "";
public static String iCallIPprf = "";
public static String iCallIPdiv = ""; 

public static int iCallShowNumber = 0;
public static String iShowNumberPrefix = "8";
public static String iHideNumberPrefix = "";
public static int iShowGroupCall = 2;
public static int iSelectCallFlag = 2;//1--使用/phoneapi/的接口路径，其他--使用/yaloe/的接口路径
public static int iShowWebSiteFlag = 1;

public static double iDownloadFileSize = 0;//下载文件大小
public static double iDownloadFileCurrentSize = 0;//当前下载文件大小

public static int iOutgingChooserFlag = 0;
public static int iWidthPixels = 320;
public static int iheightPixels = 480;

public static boolean iShowAnswerCount = false;

public static boolean iHideCallBack = false;

public static boolean iShowAgentDialog = false;

public static boolean iTempUseSystemTel = false;

/**
 * With iShowAgentDialog set, the agent id is returned even when none was loaded, so the result can
 * be the "" default.
 */
public static String iProduct() {
	if (iShowAgentDialog) return iAgentId;
	else return iMcid;
}

/**
 * Each path method below returns the .php path under /phoneapi/ only when iSelectCallFlag is 1,
 * and the .do path under /yaloe/ for any other value, including the default 2.
 */
public static String iRegisterPath() {
	if (iSelectCallFlag == 1) return "/phoneapi/register.php";
	else return "/yaloe/register.do";
}

public static String iLoginPath() {
	if (iSelectCallFlag == 1) return "/phoneapi/login.php";
	else return "/yaloe/login.do";
}

public static String iCallPath() {
	if (iSelectCallFlag == 1) return "/phoneapi/call.php";
	else return "/yaloe/call.do";
}

public static String iQueryPath() {
	if (iSelectCallFlag == 1) return "/phoneapi/query.php";
	else return "/yaloe/query.do";
}

public static String iChongzhiPath() {
	if (iSelectCallFlag == 1) return "/phoneapi/chongzhi.php";
	else return "/yaloe/chongzhi.do";
}

public static String iFindpwdPath() {
	if (iSelectCallFlag == 1) return "/phoneapi/findpwd.php";
	else return "/yaloe/findpwd.do";
}

public static String iUpdatePath() {
	if (iSelectCallFlag == 1) return "/phoneapi/update.php";
	else return "/yaloe/update.do";
}

public static String iBangdinghaomaPath() {
	if (iSelectCallFlag == 1) return "/phoneapi/bangdinghaoma.php";
	else return "/yaloe/bangdinghaoma.do";
}

public static String iBangdingnewhaomaPath() {
	if (iSelectCallFlag == 1) return "/phoneapi/bangdingnewhaoma.php";
	else return "/yaloe/bangdingnewhaoma.do";
}

public static String iChangepasswordPath() {
	if (iSelectCallFlag == 1) return "/phoneapi/changepassword.php";
	else return "/yaloe/changepassword.do";
}

public static String iGetMsgPath() {
	if (iSelectCallFlag == 1) return "/phoneapi/getMsg.php";
	else return "/yaloe/getMsg.do";
}

public static String iValidatePhoneNumberPath() {
	if (iSelectCallFlag == 1) return "/phoneapi/validate.php";
	else return "/yaloe/validate.do";
}

public static String iQueryChongZhiStatusPath() {
	if (iSelectCallFlag == 1) return "/phoneapi/querychongzhistatus.php";
	else return "/yaloe/querychongzhistatus.do";
}

public static String iCommendFirendPath() {
	if (iSelectCallFlag == 1) return "/phoneapi/commend.php";
	else return "/yaloe/commend.do";
}

public static String iAlipayNotifyPath() {
	if (iSelectCallFlag == 1) return "/phoneapi/alipaynotify.php";
	else return "/yaloe/alipaynotify.do";
}


public static boolean iAvailable = true;
	 
	 /**
	  * Used by useMatches and usePattern through full-string matching; for example "010-12345678"
	  * fits the 3+8 digit form and "0755-1234567" fits the 4+7 form.
	  */
	 private static String REG_EXP = "^([0-9]{3}-?[0-9]{8})|([0-9]{4}-?[0-9]{7})$";
	 
	 /**
	  * Fields go out in a fixed order, each value raw, so an empty field gives "key=", e.g.
	  * "v=1,calltype=0,iapid=0,phonenumber=,..."; mode goes to FilesUtil.writeFiles unchanged.
	  */
	 public static void updateSettingFile(Context c, int mode){ 
			StringBuilder sb = new StringBuilder();
			sb.append("v=").append(FILEDATAVERSION).append(",");
			sb.append("calltype=").append(iCallType).append(",");
			sb.append("iapid=").append(iIapid).append(",");
			sb.append("phonenumber=").append(iMyPhoneNumber).append(",");
			sb.append("account=").append(iAccount).append(",");
			sb.append("password=").append(iPassword).append(",");	
			sb.append("serverurl=").append(iServerUrl).append(",");	
			sb.append("callurl=").append(iCallUrl).append(",");	
			sb.append("imsi=").append(iImsi).append(",");
			sb.append("agent=").append(iAgentId);
			
			FilesUtil.writeFiles(c, FILENAMEDAT, sb.toString(), mode);
		}
	 
	 /**
	  * When nothing is stored, the current in-memory values are written to create the file and
	  * nothing is parsed.
	  */
	 public static void InitSettingsFile(Context c, int mode){ 
			String rdata = FilesUtil.readFiles(c, FILENAMEDAT);
			if (rdata == null || rdata.length() == 0) {
				updateSettingFile(c, mode); 
				return; 
			}
			// A comma or '=' inside a value (a password, say) is kept: items split only before a key.
			String[] data = rdata.split(",(?=(v|calltype|iapid|phonenumber|account|password|serverurl|callurl|imsi|agent)=)");
			for (int i = 0; i < data.length; i++){
				// The limit of 2 cuts only at the first '=', so "password=a=b" gives the value
				// "a=b".
				String[] item = data[i].split("=", 2);
				if (item.length > 1){
					String name = item[0];
					String val = item[1];
					// An empty value is skipped and the field keeps its current value; "v" and
					// unknown keys match no branch and are ignored; a non-numeric calltype or
					// iapid makes parseInt throw NumberFormatException, which nothing here
					// catches.
					if (val.length() > 0){
						if (name.equals("calltype")) {
							iCallType = Integer.parseInt(val);
						}else if (name.equals("iapid")) {
							iIapid = Integer.parseInt(val); 
						}else if (name.equals("phonenumber")) {
							iMyPhoneNumber = val; 
						}else if (name.equals("account")) {
							iAccount = val; 
						}else if (name.equals("password")) {
							iPassword = val; 
						}else if (name.equals("serverurl")) {
							iServerUrl = val; 
						}else if (name.equals("callurl")) {
							iCallUrl = val; 
						}else if (name.equals("imsi")) {
							iImsi = val; 
						}else if (name.equals("agent")) {
							iAgentId = val; 
						} 
					}
				}
			}
		}
	 
	 /**
	  * The whole input must be an optional "86" or "+86" followed by 1 and ten more digits; the
	  * anchored second pattern then strips that prefix, so "+8613912345678" gives "13912345678",
	  * while a non-matching input leaves sb empty and returns "".
	  */
	 public static String checkPhoneNum(String phoneNum){		  
			Pattern p = Pattern.compile("^((\\+{0,1}86){0,1})1[0-9]{10}"); 			 
			Matcher m = p.matcher(phoneNum);
			String tel = "";
			StringBuffer sb = new StringBuffer();
			if (m.matches()){
				Pattern p1 = Pattern.compile("^((\\+{0,1}86){0,1})"); 
				Matcher m1 = p1.matcher(phoneNum); 
				while(m1.find())
					m1.appendReplacement(sb, tel);
				m1.appendTail(sb);	
			} 
			return sb.toString();
		}
	 
	 public static boolean isMobileNO(String mobiles) {
		    /* 
		    第一位必定为1，第二位为3或5或8，后面是8位以上的数字 
		    */ 
		    String telRegex = "^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$";
		    // Needs exactly 11 digits: 13 with any third digit, 15 with any digit but 4, or 180 or
		    // 185 to 189, then eight digits; "15812345678" passes, "15412345678" fails, and a
		    // "+86" prefix fails.
		    return mobiles.matches(telRegex); 
		  }
	 
	 
	 
	
	 public static boolean useMatches(String phoneNum) {
			  // A null number returns false here instead of reaching String.matches.
			  return (phoneNum !=null)? phoneNum.matches(REG_EXP):false;
			 }
	 
	 
	 
	 /**
	  * Same test as useMatches, but with no null check, so a null number makes Pattern.matcher
	  * throw NullPointerException.
	  */
	 public static boolean usePattern(String phoneNum) {
		 
			  //判断号码是否为固定电话
			  Pattern p = Pattern.compile(REG_EXP);
			  Matcher m = p.matcher(phoneNum);
			  return m.matches();
		
			 }
	 
	 /**
	  * Removes all whitespace and then every hyphen; " 138-1234 5678\n" becomes "13812345678", and
	  * null gives "".
	  */
	 public static String replaceBlank(String str) {
	        String dest = "";
	        if (str!=null) {
	            Pattern p = Pattern.compile("\\s*|\t|\r|\n");
	            Matcher m = p.matcher(str);
	            dest = m.replaceAll("");
	            dest = dest.replaceAll("-","");  
	        }
	        return dest;
	    }
	
	/**
	 * Steps run in order: strip blanks, drop everything through the first "+86", drop everything
	 * through any remaining "+", then drop one of five listed 5-digit prefixes when more than five
	 * characters remain; "17951 13812345678" becomes "13812345678", but "17951" alone is kept.
	 */
	public static String analysePhoneNumber(String number){
		String ret = replaceBlank(number);
		int idx = ret.indexOf("+86");
		if (idx != -1) ret = ret.substring(idx+3);
		idx = ret.indexOf("+");
		if (idx != -1) ret = ret.substring(idx+1);
		if (ret.length() > 5) {
			String prefix = ret.substring(0, 5);
			if (prefix.equals("17951") || prefix.equals("12593") || prefix.equals("17911") || prefix.equals("10193")|| prefix.equals("17909")) {
				ret = ret.substring(5);
			}
		}
		return ret;
	}
	
	/**
	 * True when the normalized number has one to five characters, e.g. "10086", or when the raw
	 * number contains "13800138000"; "13812345678" gives false.
	 */
	public static boolean isSystemPhoneCall(String number) { 
		String tmp = analysePhoneNumber(number);
		if (tmp == null || tmp.length() == 0 || tmp.length() >= 6){
			if( number.length() == 0 || number.indexOf("13800138000") == -1) return false;
		}
		return true;
	}
	
	/**
	 * iModel ends as model plus ":V" plus release, e.g. "Pixel" and "13" give "Pixel:V13", and a
	 * blank model becomes "Android:V13"; if an exception is caught, fields already assigned keep
	 * their new values.
	 */
	public static void androidOsInfo() {
	    try {    	
	        iModel = Build.MODEL;   
	        iModel = iModel.trim();
	        
	        iOSVersionRelease = Build.VERSION.RELEASE; 
	        iOSVersionRelease = iOSVersionRelease.trim();
	        
	        iOSSDK = Build.VERSION.SDK;    
	        iOSSDK = iOSSDK.trim();
	        
	        iBRAND = Build.BRAND; 
	        iBRAND = iBRAND.trim();
	        
	        if (iModel == null || iModel.length() == 0) {
	        	iModel = iPlatform + ":V" + iOSVersionRelease;
	        }else iModel = iModel + ":V" + iOSVersionRelease;
	        
	    } catch (Exception ex) { 
	    	ex.printStackTrace();
	    }
	}
	
	
	/**
	 * The whole parse is inside the try, so a bad number stops parsing at that item while fields
	 * set from earlier items stay set.
	 */
	public static void InitCallSetData(Context c, int mode){ 
		try {
	 
		String rdata = FilesUtil.readFiles(c, CALLDATA);
		if (rdata == null || rdata.length() == 0) { 
			updateCallSetData(c, mode);
			return; 
		}
		
		String[] data = rdata.split("\\|");
		for (int i = 0; i < data.length; i++){
			String[] item = data[i].split("=");
			if (item.length > 1){
				String name = item[0];
				String val = item[1];
				if (val.length() > 0){
					if (name.equals("callsettype")) {
						// callsettype and the settings file's calltype both set iCallType, so
						// whichever Init method runs later decides its value.
						iCallType = Integer.parseInt(val);
					}else if (name.equals("IPprf")) {
						iCallIPprf = val;
					}else if (name.equals("IPdiv")) {
						iCallIPdiv = val;
					}else if (name.equals("SHOW")) {
						iCallShowNumber = Integer.parseInt(val);
					}
				}
			}
		} 
	
		}catch (Exception ex){ 
			ex.printStackTrace();
		}
	}
	
	/**
	 * Writes, for example, "callsettype=0|IPprf=|IPdiv=|SHOW=0"; the key order needs to match the
	 * names InitCallSetData checks.
	 */
	public static void updateCallSetData(Context c, int mode){  
		StringBuilder sb = new StringBuilder();
		sb.append("callsettype=").append(iCallType).append("|");
		sb.append("IPprf=").append(iCallIPprf).append("|");
		sb.append("IPdiv=").append(iCallIPdiv).append("|");
		sb.append("SHOW=").append(iCallShowNumber);

		FilesUtil.writeFiles(c, CALLDATA, sb.toString(), mode);
	}
	
	/**
	 * Builds four independent digits from 0 to 9, keeping leading zeros, e.g. "0427", which gives
	 * 10,000 possible codes.
	 */
	public static String randomCode(){
		StringBuffer randomBuf = new StringBuffer();
		SecureRandom random = new SecureRandom();
		for(int j=0;j<4;j++)
		{
			randomBuf.append(random.nextInt(10));
		}
		return randomBuf.toString();
	}
}
