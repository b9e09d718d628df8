/*
 * Wraps the app's private file storage. writeFiles stores a string as UTF-8, readFiles reads a
 * whole file back as UTF-8, and getStringInputStream turns a string into a stream for an XML
 * parser. I/O errors are printed or swallowed, so callers never see an exception from the first
 * two.
 */
package com.pelrefen;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads and writes the app's private files (settings, call settings) and turns strings into
 * streams for the parsers.
 */
public class FilesUtil {

	public static void writeFiles(Context c, String name, String data, int mode) {
		FileOutputStream out = null;
		try {
			// mode goes straight to openFileOutput, so MODE_PRIVATE replaces the file and
			// MODE_APPEND adds to its end.
			out = c.openFileOutput(name, mode);
			out.write(data.getBytes("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Returns "" when the file does not exist or cannot be read.
	 */
	public static String readFiles(Context c, String name) {
		FileInputStream in = null;
		try {
			in = c.openFileInput(name);
			// Bytes are collected first and decoded once at the end. This way a multi-byte
			// character split across two 1024-byte reads still decodes correctly.
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				data.write(buffer, 0, len);
			}
			return data.toString("UTF-8");
		} catch (IOException e) {
			return "";
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
		}
	}

	public static InputStream getStringInputStream(String data) throws IOException {
		return new ByteArrayInputStream(data.getBytes("UTF-8"));
	}
}
