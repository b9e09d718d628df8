/*
 * Stand-in for the operator's call-back server, which cannot be had here: a small HTTP server on
 * the JDK's com.sun.net.httpserver with in-memory accounts. It answers both path families of
 * Common (/yaloe/*.do, /phoneapi/*.php), the second login /server/login.do and the number-location
 * lookup, computing every reply from the request and its state. Recharge is billing: a card is
 * refused unless a test's own call registers it. Run alone:
 *   java -cp target/test-classes com.pelrefen.standin.OperatorServer [port] [update.apk]
 */
package com.pelrefen.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OperatorServer {
	private static final Pattern LEAF = Pattern.compile("<(\\w+)>([^<]*)</\\1>");

	static class Account {
		String number;
		String id;
		String password;
		String code = "";
		boolean active;
		BigDecimal balance = new BigDecimal("0");
	}

	static class Card {
		String password;
		BigDecimal amount;
		boolean used;
	}

	private final HttpServer server;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final Map<String, Card> cards = new HashMap<String, Card>();
	private final Map<String, String> orders = new HashMap<String, String>();
	private final Map<String, String[]> texts = new HashMap<String, String[]>();
	private final Map<String, String> smsSent = new HashMap<String, String>();
	private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> commends = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, Map<String, String>> last = new ConcurrentHashMap<String, Map<String, String>>();
	private byte[] apk;
	private String updateType = "2";
	private int nextAccount = 80001;
	private int nextOrder = 1;

	public OperatorServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		texts.put("1", new String[] { "1", "充值卡充值：输入卡号和密码即可到账。" });
		texts.put("2", new String[] { "1", "国内通话每分钟0.10元\\n回拨接听免费" });
		texts.put("4", new String[] { "1", "拨号后请留意来电，接听即可接通对方。" });
		texts.put("5", new String[] { "1", "回拨电话 2.8\\n省钱又清晰的回拨电话。" });
		texts.put("7", new String[] { "1", "本月充100送20。" });
		texts.put("8", new String[] { "1", "推荐好友注册，双方各得5元话费。" });
		texts.put("9", new String[] { "1", "我在用回拨电话，通话清晰又省钱，快来试试！" });
		texts.put("11", new String[] { "1", "邀请你使用回拨电话，注册即送话费。" });
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	// ---- calls a test or the start makes on the server's state ----

	/** An active account with a password and balance, as if registered and validated earlier. */
	public synchronized String addAccount(String number, String password, String balance) {
		Account a = account(number);
		a.password = password;
		a.active = true;
		a.balance = new BigDecimal(balance);
		return a.id;
	}

	/** The last check code the server texted to this number, or null. */
	public synchronized String lastSms(String number) {
		return smsSent.get(number);
	}

	public synchronized String password(String number) {
		Account a = accounts.get(number);
		return a == null ? null : a.password;
	}

	public synchronized String balance(String number) {
		return accounts.get(number).balance.toPlainString();
	}

	/** Registers a paid card; only such cards are accepted for recharge. */
	public synchronized void addCard(String number, String password, String amount) {
		Card card = new Card();
		card.password = password;
		card.amount = new BigDecimal(amount);
		cards.put(number, card);
	}

	/** Sets the text of a message type and its version. */
	public synchronized void setText(int type, String version, String text) {
		texts.put(String.valueOf(type), new String[] { version, text });
	}

	/** Offers this APK as an update of the given type (1 download at once, 2 ask first). */
	public synchronized void offerUpdate(byte[] apk, String type) {
		this.apk = apk;
		this.updateType = type;
	}

	/** The call-backs the server would have placed, as "caller->callee". */
	public List<String> calls() {
		return calls;
	}

	public List<String> commends() {
		return commends;
	}

	/** The fields of the last request to this path. */
	public Map<String, String> lastRequest(String path) {
		return last.get(path);
	}

	/** The paths requested so far. */
	public List<String> requests() {
		return requests;
	}

	// ---- the protocol ----

	private void handle(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		String path = uri.getPath();
		requests.add(path);
		Map<String, String> req = parse(read(ex.getRequestBody()));
		last.put(path, req);
		String name = path.substring(path.lastIndexOf('/') + 1).replaceAll("\\.(do|php)$", "");
		if (path.equals("/download/update.apk") && apk != null) {
			reply(ex, "application/vnd.android.package-archive", apk);
			return;
		}
		if (path.endsWith("/search.s")) {
			String q = uri.getQuery() == null ? "" : uri.getQuery().replaceAll(".*q=", "");
			reply(ex, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><smartresult><product type=\"mobile\"><phonenum>"
					+ q + "</phonenum><location>" + carrier(q) + "</location></product></smartresult>");
			return;
		}
		String body = null;
		if (path.matches("/(yaloe/\\w+\\.do|phoneapi/\\w+\\.php|server/login\\.do)")) {
			synchronized (this) {
				body = answer(name, path, req);
			}
		}
		if (body == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		reply(ex, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Root>" + body + "</Root>");
	}

	private String answer(String name, String path, Map<String, String> req) {
		String msisdn = req.containsKey("msisdn") ? req.get("msisdn") : req.get("mynumber");
		Account a = msisdn == null ? null : accounts.get(msisdn);
		if (a == null && req.get("account") != null) {
			a = byId(req.get("account"));
		}
		boolean known = a != null && a.active;
		boolean passwordOk = known && a.password.equals(req.get("password"));
		switch (name) {
		case "bangdinghaoma":
			if (known) {
				return passwordOk ? ret("0", "number", a.id, "password", a.password) : ret("-1");
			}
			if ("0".equals(req.get("validate"))) {
				return ret("1");
			}
			a = account(msisdn);
			a.password = req.get("password");
			a.code = "";
			if ("1".equals(req.get("smsvalidate"))) {
				a.code = String.format("%06d", random.nextInt(1000000));
				sms(msisdn, a.code);
			}
			return ret("1", "number", a.id, "password", a.password, "validatecode", req.get("smsvalidate"));
		case "validate":
			if (a == null || a.password == null || !a.password.equals(req.get("password"))) {
				return ret("-1");
			}
			String code = req.get("validatecode");
			if (code == null || code.length() == 0 ? !a.code.isEmpty() : !code.equals(a.code)) {
				return ret("-1");
			}
			a.active = true;
			return ret("0", "number", a.id);
		case "login":
			if (path.startsWith("/server/")) {
				return passwordOk ? ret("0", "number", a.id) : ret("-1");
			}
			String update = apk == null ? "" : "<updateUrl>" + url() + "/download/update.apk</updateUrl>"
					+ "<updateType>" + updateType + "</updateType>";
			return (passwordOk ? ret("0", "account", a.id, "number", a.number) : ret("-1")) + update;
		case "getMsg":
			String[] text = texts.get(req.get("msg_type"));
			if (text == null || text[0].equals(req.get("msg_version"))) {
				return ret("1");
			}
			return ret("0", "msg", text[1], "msg_version", text[0]);
		case "query":
			if (!known) {
				return ret("-1");
			}
			return ret("0", "balance", a.balance.setScale(2).toPlainString(), "valid", "2027-12-31",
					"series", "标准资费", "grade", a.balance.signum() > 0 ? "1" : "0", "integral", "0");
		case "call":
			if (!known) {
				return ret("-1", "message", "账号不存在");
			}
			if (a.balance.signum() <= 0) {
				return ret("-2", "message", "余额不足");
			}
			calls.add(a.number + "->" + req.get("callnumber"));
			return ret("1", "message", "回拨已发起，请注意接听");
		case "chongzhi":
			Card card = cards.get(req.get("ka_number"));
			if (!known || card == null || card.used || !card.password.equals(req.get("ka_password"))) {
				return ret("0", "msg", "充值卡无效或未付款");
			}
			card.used = true;
			a.balance = a.balance.add(card.amount);
			String order = "CZ" + (nextOrder++);
			orders.put(order, "订单" + order + "已到账" + card.amount.toPlainString() + "元");
			return ret("1", "orderid", order, "balance", a.balance.toPlainString(), "msg",
					"充值成功，到账" + card.amount.toPlainString() + "元");
		case "querychongzhistatus":
			String done = orders.get(req.get("orderid"));
			return done == null ? ret("-10000") : ret("0", "msg", done);
		case "findpwd":
			return known ? ret("0", "password", a.password) : ret("-1");
		case "changepassword":
			if (!passwordOk) {
				return ret("-1");
			}
			a.password = req.get("newpassword");
			return ret("0");
		case "update":
			return apk == null ? ret("1") : ret("0", "url", url() + "/download/update.apk");
		case "commend":
			if (!known) {
				return ret("-1");
			}
			commends.add(req.get("commendnumber"));
			return ret("0");
		default:
			return null;
		}
	}

	private Account account(String number) {
		Account a = accounts.get(number);
		if (a == null) {
			a = new Account();
			a.number = number;
			a.id = String.valueOf(nextAccount++);
			accounts.put(number, a);
		}
		return a;
	}

	private Account byId(String id) {
		for (Account a : accounts.values()) {
			if (a.id.equals(id)) {
				return a;
			}
		}
		return null;
	}

	private void sms(String number, String code) {
		smsSent.put(number, code);
		System.out.println("[operator stand-in] SMS to " + number + ": 验证码 " + code);
	}

	private static String carrier(String number) {
		if (number.matches("1(3[4-9]|47|5[0-27-9]|8[2-478])\\d{8}")) {
			return "中国移动";
		} else if (number.matches("1(3[0-2]|45|5[56]|8[56])\\d{8}")) {
			return "中国联通";
		} else if (number.matches("1(33|53|8[019])\\d{8}")) {
			return "中国电信";
		}
		return "未知";
	}

	/** <ret> with the code and the name/value pairs that follow it. */
	private static String ret(String code, String... pairs) {
		StringBuilder sb = new StringBuilder("<ret><code>").append(code).append("</code>");
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			sb.append('<').append(pairs[i]).append('>').append(escape(pairs[i + 1]))
					.append("</").append(pairs[i]).append('>');
		}
		return sb.append("</ret>").toString();
	}

	private static String escape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static Map<String, String> parse(String xml) {
		Map<String, String> values = new HashMap<String, String>();
		Matcher m = LEAF.matcher(xml);
		while (m.find()) {
			values.put(m.group(1), m.group(2).replace("&lt;", "<").replace("&gt;", ">")
					.replace("&quot;", "\"").replace("&apos;", "'").replace("&#39;", "'").replace("&amp;", "&"));
		}
		return values;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1) {
			data.write(buffer, 0, len);
		}
		return data.toString("UTF-8");
	}

	private static void reply(HttpExchange ex, String xml) throws IOException {
		reply(ex, "text/xml; charset=UTF-8", xml.getBytes("UTF-8"));
	}

	private static void reply(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		OperatorServer server = new OperatorServer(args.length > 0 ? Integer.parseInt(args[0]) : 9999);
		if (args.length > 1) {
			server.offerUpdate(Files.readAllBytes(Paths.get(args[1])), "2");
		}
		server.start();
		System.out.println("[operator stand-in] listening on " + server.url());
	}
}
