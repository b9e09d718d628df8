/*
 * Checks Common's settings files, path and product choice, and number rules, plus Astgo's reply
 * parsing and the com.garvovik.parse.test SAX handlers, without any server. Each test starts from
 * AppTest.freshProcess, and the file tests follow the same order: write, reset the statics, then
 * read the file back into them. The message test also checks the rows written to the MessageDBUtil
 * database.
 */
package com.pelrefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.garvovik.message.MessageDBUtil;
import com.garvovik.parse.test.DengLu;
import com.garvovik.parse.test.DengLuHander;
import com.garvovik.parse.test.NewMessage;
import com.garvovik.parse.test.NewMessageHander;
import com.garvovik.parse.test.QiaoDaoHander;
import com.garvovik.parse.test.QianDao;
import com.garvovik.parse.test.YECX;
import com.garvovik.parse.test.YECXHander;
import com.garvovik.platform.Astgo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.helpers.DefaultHandler;

import java.util.Arrays;

import javax.xml.parsers.SAXParserFactory;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	private Application app;

	@Before
	public void newProcess() {
		app = RuntimeEnvironment.getApplication();
		// Resets the static fields; iServerUrl is not among them, so tests that need it set it
		// themselves.
		AppTest.freshProcess();
	}

	@Test
	public void theSettingsFileIsWrittenWhenAbsentAndReadBack() {
		Common.iServerUrl = "http://127.0.0.1:1";
		// The settings file is absent at this point, so Init writes the comma-separated key=value
		// defaults, including the current server URL.
		Common.InitSettingsFile(app, Context.MODE_PRIVATE);
		assertEquals("v=1,calltype=0,iapid=0,phonenumber=,account=,password=,serverurl=http://127.0.0.1:1,"
				+ "callurl=,imsi=,agent=", FilesUtil.readFiles(app, Common.FILENAMEDAT));

		Common.iCallType = 1;
		Common.iIapid = 3;
		Common.iMyPhoneNumber = "13812345678";
		Common.iAccount = "80001";
		// A comma and an equals sign in the password check that values containing separators read
		// back whole.
		Common.iPassword = "p,w=1";
		Common.iCallUrl = "http://call";
		Common.iImsi = "460001";
		Common.iAgentId = "A7";
		Common.updateSettingFile(app, Context.MODE_PRIVATE);
		AppTest.freshProcess();
		Common.iServerUrl = "";
		Common.InitSettingsFile(app, Context.MODE_PRIVATE);
		assertEquals(Arrays.asList("1", "13812345678", "80001", "p,w=1", "http://127.0.0.1:1", "http://call", "460001", "A7"),
				Arrays.asList(String.valueOf(Common.iCallType), Common.iMyPhoneNumber, Common.iAccount, Common.iPassword,
						Common.iServerUrl, Common.iCallUrl, Common.iImsi, Common.iAgentId));
		assertEquals(3, Common.iIapid);
	}

	@Test
	public void theCallSettingsFileIsWrittenWhenAbsentAndReadBack() {
		Common.InitCallSetData(app, Context.MODE_PRIVATE);
		// Call settings use "|" between key=value pairs.
		assertEquals("callsettype=0|IPprf=|IPdiv=|SHOW=0", FilesUtil.readFiles(app, Common.CALLDATA));
		Common.iCallType = 1;
		Common.iCallIPprf = "17951";
		Common.iCallIPdiv = "*";
		Common.iCallShowNumber = 1;
		Common.updateCallSetData(app, Context.MODE_PRIVATE);
		AppTest.freshProcess();
		Common.InitCallSetData(app, Context.MODE_PRIVATE);
		assertEquals("1 17951 * 1", Common.iCallType + " " + Common.iCallIPprf + " " + Common.iCallIPdiv + " " + Common.iCallShowNumber);

		// A hand-written file with the keys reordered and a non-numeric type: IPprf is still read
		// by key, and the "#" divider is not taken, so the "*" read earlier stays.
		FilesUtil.writeFiles(app, Common.CALLDATA, "IPprf=12593|callsettype=x|IPdiv=#", 0);
		Common.InitCallSetData(app, Context.MODE_PRIVATE);
		assertEquals("12593", Common.iCallIPprf);
		assertEquals("*", Common.iCallIPdiv);
	}

	@Test
	public void thePathsFollowTheCallFlagAndTheProductTheAgentDialog() {
		Common.iSelectCallFlag = 1;
		assertEquals(Arrays.asList("/phoneapi/login.php", "/phoneapi/call.php", "/phoneapi/getMsg.php", "/phoneapi/alipaynotify.php"),
				Arrays.asList(Common.iLoginPath(), Common.iCallPath(), Common.iGetMsgPath(), Common.iAlipayNotifyPath()));
		Common.iSelectCallFlag = 2;
		assertEquals(Arrays.asList("/yaloe/login.do", "/yaloe/call.do", "/yaloe/getMsg.do", "/yaloe/alipaynotify.do"),
				Arrays.asList(Common.iLoginPath(), Common.iCallPath(), Common.iGetMsgPath(), Common.iAlipayNotifyPath()));
		assertEquals(Common.iMcid, Common.iProduct());
		Common.iShowAgentDialog = true;
		Common.iAgentId = "A7";
		// The product is iMcid unless the agent dialog is on, in which case it is iAgentId.
		assertEquals("A7", Common.iProduct());
	}

	@Test
	public void theNumberRules() {
		// A leading "+86" or "86" is stripped; a number that is not a mobile number gives "".
		assertEquals("13812345678", Common.checkPhoneNum("+8613812345678"));
		assertEquals("13812345678", Common.checkPhoneNum("8613812345678"));
		assertEquals("", Common.checkPhoneNum("2381234567"));

		assertTrue(Common.isMobileNO("15912345678"));
		// Prefixes 154 and 181 are rejected while 159 is accepted.
		assertFalse(Common.isMobileNO("15412345678"));
		assertFalse(Common.isMobileNO("18112345678"));

		assertTrue(Common.useMatches("010-62345678"));
		assertTrue(Common.useMatches("07551234567"));
		// useMatches wants an area code with an optional dash and a full-length local number, so a
		// six-digit local part fails; null gives false.
		assertFalse(Common.useMatches("0755-123456"));
		assertFalse(Common.useMatches(null));
		assertTrue(Common.usePattern("0755-1234567"));
		assertFalse(Common.usePattern("12345"));

		// Spaces, tabs, dashes and newlines are removed; null gives "".
		assertEquals("13812345678", Common.replaceBlank(" 138 1234\t-5678\n"));
		assertEquals("", Common.replaceBlank(null));
		assertEquals("13812345678", Common.analysePhoneNumber("+86 138-1234-5678"));
		// analysePhoneNumber also strips a leading "17951" or "+", but "17951" on its own is kept
		// as it is.
		assertEquals("13812345678", Common.analysePhoneNumber("1795113812345678"));
		assertEquals("13812345678", Common.analysePhoneNumber("+13812345678"));
		assertEquals("17951", Common.analysePhoneNumber("17951"));

		assertTrue(Common.isSystemPhoneCall("10086"));
		assertTrue(Common.isSystemPhoneCall("13800138000"));
		assertFalse(Common.isSystemPhoneCall("13812345678"));
		assertFalse(Common.isSystemPhoneCall(""));
	}

	@Test
	public void randomCodesAreFourDigitsAndTheOsInfoNamesModelAndRelease() {
		assertTrue(Common.randomCode().matches("\\d{4}"));
		Common.androidOsInfo();
		// iModel is the trimmed model, ":V", then the trimmed release.
		assertEquals(Build.MODEL.trim() + ":V" + Build.VERSION.RELEASE.trim(), Common.iModel);
		assertEquals(Build.VERSION.SDK, Common.iOSSDK);
	}

	@Test
	public void astgoRepliesAreCutToTheirResult() {
		assertEquals("-1", Astgo.getResultByAstgo(""));
		// From the body-style form the text between the end of the style attribute and the first
		// "#" or "<br>" is kept.
		assertEquals("12.345元", Astgo.getResultByAstgo("<body style=\"color:#FF0000;a:b\">12.345元#x<br>y</body>"));
		assertEquals("30元", Astgo.getResultByAstgo("<body style=\"color:#FF0000;a:b\">30元<br>y"));
		assertEquals("30元", Astgo.getResultByAstgo("balance=30元"));
		assertEquals("12.5", Astgo.getResultByAstgo("balance=12.5#ok"));
		// A body whose style is too short gives null, not "-1".
		assertNull(Astgo.getResultByAstgo("<body style=short"));

		assertEquals(-99999, Astgo.parserAstgoCall(""));
		// Both an empty reply and "ret=0" give -99999; ERR1 and ERR3 both give -3.
		assertEquals(-99999, Astgo.parserAstgoCall("ret=0"));
		assertEquals(-3, Astgo.parserAstgoCall("ret=ERR1"));
		assertEquals(-3, Astgo.parserAstgoCall("ret=ERR3"));
		assertEquals(1, Astgo.parserAstgoCall("ret=1"));

		// A successful balance gives status "0" and the amount with at most two decimals: 12.345
		// gives 12.34, "12." gives 12.0, and the unit is dropped.
		assertEquals(Arrays.asList("0", "12.34"), Astgo.parserAstgoBalance("balance=12.345元"));
		assertEquals(Arrays.asList("0", "12.5"), Astgo.parserAstgoBalance("balance=12.5"));
		assertEquals(Arrays.asList("0", "12.0"), Astgo.parserAstgoBalance("balance=12."));
		assertEquals(Arrays.asList("0", "30"), Astgo.parserAstgoBalance("balance=30元"));
		// Unparsable input gives status "-1" and amount "0".
		assertEquals(Arrays.asList("-1", "0"), Astgo.parserAstgoBalance("balance=err2"));
		assertEquals(Arrays.asList("-1", "0"), Astgo.parserAstgoBalance("<body style=short"));
	}

	/**
	 * Parses namespace-aware from the string's stream and returns the same handler, so a test can
	 * chain getParsedData.
	 */
	private static <T extends DefaultHandler> T parse(String xml, T handler) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.newSAXParser().parse(FilesUtil.getStringInputStream(xml), handler);
		return handler;
	}

	@Test
	public void theLoginHandlerReadsTheLeafElements() throws Exception {
		// The spaces in " 0 " are trimmed, and the unknown element is ignored.
		DengLu login = parse("<Root>\n <ret><code> 0 </code><number>80001</number><account>a1</account></ret>"
				+ "<host>h</host><updateUrl>u</updateUrl><updateType>2</updateType><msg>m</msg>"
				+ "<alipaypartner>p</alipaypartner><alipayseller>s</alipayseller><wwwsite>w</wwwsite><tel>t</tel>"
				+ "<showcallprex>8</showcallprex><hidecallprex>9</hidecallprex><smsshare>1</smsshare><unknown>x</unknown></Root>",
				new DengLuHander()).getParsedData();
		assertEquals(Arrays.asList("0", "80001", "a1", "h", "u", "2", "m", "p", "s", "w", "t", "8", "9", "1"),
				Arrays.asList(login.getCode(), login.getNumber(), login.getAccount(), login.getHost(), login.getUpdateUrl(),
						login.getUpdateType(), login.getMsg(), login.getAlipaypartner(), login.getalipayseller(),
						login.getGuangw(), login.getKefu(), login.getShowPrefix(), login.getHidePrefix(), login.getSmsshare()));
		// Before any parse the handler holds no data.
		assertNull(new DengLuHander().getParsedData());
	}

	@Test
	public void theBalanceAndSignInHandlersMatchByTheFirstSuffix() throws Exception {
		// Both retcode and validcode end in "code"; getCode returns "7" from validcode, not "0"
		// from retcode.
		YECX balance = parse("<Root><ret><retcode>0</retcode><userbalance>9.90</userbalance><valid>2027</valid>"
				+ "<series>s</series><grade>g</grade><integral>i</integral><consumptionbonuspoint>c</consumptionbonuspoint>"
				+ "<exchange>e</exchange><validcode>7</validcode></ret></Root>", new YECXHander()).getParsedData();
		assertEquals(Arrays.asList("7", "9.90", "2027", "s", "g", "i", "c", "e"),
				Arrays.asList(balance.getCode(), balance.getBalance(), balance.getValid(), balance.getSeries(),
						balance.getGrade(), balance.getIntegral(), balance.getConsumptionbonuspoint(), balance.getExchange()));

		// signcode fills the sign-in result's code.
		QianDao sign = parse("<Root><ret><signcode>1</signcode><phonenumber>139</phonenumber><account>a</account>"
				+ "<host>h</host><popmsg>hi</popmsg><updateUrl>u</updateUrl><updateType>1</updateType></ret></Root>",
				new QiaoDaoHander()).getParsedData();
		assertEquals(Arrays.asList("1", "139", "a", "h", "hi", "u", "1"),
				Arrays.asList(sign.getCode(), sign.getNumber(), sign.getAccount(), sign.getHost(), sign.getMsg(),
						sign.getUpdateUrl(), sign.getUpdateType()));
	}

	@Test
	public void theMessageHandlerKeepsAndStoresEachItem() {
		// getMessageItems both parses the string and stores every item in the message table.
		NewMessageHander hander = new NewMessageHander(app);
		NewMessage messages = hander.getMessageItems("<list><item><title> 通知 </title><content> 正文 </content>"
				+ "<type>1</type><msgversion>2</msgversion><url>http://x</url></item>"
				+ "<item><title>第二条</title><type>2</type></item></list>");
		assertEquals(2, messages.getList().size());
		assertEquals("通知", messages.getList().get(0).getTitle());
		// Titles are trimmed but content is kept as it arrived.
		assertEquals(" 正文 ", messages.getList().get(0).getContent());
		assertEquals("2", messages.getList().get(1).getType());

		SQLiteDatabase db = app.openOrCreateDatabase(MessageDBUtil.DB_NAME, 0, null);
		Cursor rows = db.rawQuery("SELECT title, url, state FROM message ORDER BY _id", null);
		assertEquals(2, rows.getCount());
		rows.moveToFirst();
		// The stored title is trimmed, the url is kept, and state starts at 0.
		assertEquals("通知 http://x 0", rows.getString(0) + " " + rows.getString(1) + " " + rows.getInt(2));
		rows.close();
		db.close();

		// Unterminated XML gives null instead of a partial list.
		assertNull(hander.getMessageItems("<list><item>"));
	}
}
