/*
 * Performs one request synchronously, so it must run off the main thread. submit sends the request
 * and reads the whole reply into responseMsg, which getResponseMsg returns afterwards. Before
 * submit, or when submit throws, getResponseMsg returns "" or the text of an earlier successful
 * call.
 */
package com.pelrefen.http;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

/**
 * One blocking HTTP exchange: the body goes out as UTF-8, a gzip reply is unpacked, and the reply
 * text is kept for getResponseMsg().
 */
public class HttpEngine {
	/**
	 * Both connecting and reading time out after 20000 ms, and either one ends submit with an
	 * IOException.
	 */
	private static final int TIMEOUT = 20000;
	private String method;
	private String url;
	private String content;
	private String responseMsg = "";

	/**
	 * The third argument is unused; callers pass "".
	 */
	public HttpEngine(String method, String url, String x, Context context) {
		this(method, url, x, "", context);
	}

	public HttpEngine(String method, String url, String x, String content, Context context) {
		this.method = method;
		this.url = url;
		// x and context are not stored; only method, url and content are used.
		this.content = content;
	}

	public void submit() throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod(method);
			conn.setRequestProperty("Accept-Encoding", ResponseParams.GZIP);
			if ("POST".equals(method)) {
				byte[] body = content.getBytes("UTF-8");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
				// The length is fixed before getOutputStream, as HttpURLConnection requires, so
				// the body is sent without chunking. A null content fails at getBytes above.
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			// For an error status HttpURLConnection throws an IOException here, which leaves
			// submit through the finally block.
			InputStream in = conn.getInputStream();
			// Only a reply whose header named by ResponseParams.CONTENT_ENCODING equals
			// ResponseParams.GZIP, ignoring case, is unpacked; any other reply is read as sent.
			if (ResponseParams.GZIP.equalsIgnoreCase(conn.getHeaderField(ResponseParams.CONTENT_ENCODING))) {
				in = new GZIPInputStream(in);
			}
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				data.write(buffer, 0, len);
			}
			in.close();
			// Decoded once all bytes are in, so multi-byte characters split across reads stay
			// whole.
			responseMsg = data.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	public String getResponseMsg() {
		return responseMsg;
	}
}
