/*
 * Runs one request off the main thread and streams its reply into a file, then reports back on the
 * main thread. doInBackground sends the body for POST and copies the reply in 8192-byte chunks,
 * updating the shared progress fields in Common as it goes. It returns the path, or "" on any
 * exception, and onPostExecute hands that result to the observer.
 */
package com.pelrefen.http;

import android.content.Context;
import android.os.AsyncTask;

import com.pelrefen.Common;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the reply body of one request into a file, keeping Common.iDownloadFileSize and
 * iDownloadFileCurrentSize current for the progress bar, then hands the file path (or "" on
 * failure) to the observer.
 */
public class DownloadRequestTask extends AsyncTask<String, Integer, String> {
	private String filePath;
	private RequestTaskInterface taskObserver;
	private String url;
	private String content;
	private String method;

	public DownloadRequestTask(Context context, String filePath, RequestTaskInterface taskObserver,
			String url, String content, String method) {
		this.filePath = filePath;
		this.taskObserver = taskObserver;
		this.url = url;
		this.content = content;
		this.method = method;
	}

	@Override
	protected String doInBackground(String... params) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(method);
			if ("POST".equals(method)) {
				conn.setDoOutput(true);
				OutputStream body = conn.getOutputStream();
				body.write(content.getBytes("UTF-8"));
				body.close();
			}
			// getContentLength gives -1 when the server sends no length.
			Common.iDownloadFileSize = conn.getContentLength();
			InputStream in = conn.getInputStream();
			// The file at filePath is created or overwritten. If a read fails partway, whatever
			// was copied stays in the file and "" is returned.
			FileOutputStream out = new FileOutputStream(filePath);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				// This counter is only added to here, so a fresh count relies on it being zero
				// before the task starts. For a 20000-byte reply it rises in steps of at most
				// 8192.
				Common.iDownloadFileCurrentSize += len;
			}
			out.close();
			in.close();
			return filePath;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(String result) {
		taskObserver.postExecute(result);
	}
}
