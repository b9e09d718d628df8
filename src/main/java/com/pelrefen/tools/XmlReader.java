/*
 * Wraps XmlPullParser so reply parsers deal with a single exception type. Every call that can
 * raise XmlPullParserException rethrows it as an IOException with the same message. A parser walks
 * events with next, checks its position with require and getName, and takes element text with
 * readText.
 */
package com.pelrefen.tools;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.Reader;

/**
 * Pull reader over the platform's XmlPullParser with the calls the reply parsers use; a parse
 * error comes out as an IOException.
 */
public class XmlReader {
	/**
	 * Same values as the XmlPullParser constants, so results of next can be compared with either
	 * set.
	 */
	public static final int END_DOCUMENT = XmlPullParser.END_DOCUMENT;
	public static final int START_TAG = XmlPullParser.START_TAG;
	public static final int END_TAG = XmlPullParser.END_TAG;
	public static final int TEXT = XmlPullParser.TEXT;

	private XmlPullParser parser;

	public XmlReader(Reader reader) throws IOException {
		parser = Xml.newPullParser();
		try {
			parser.setInput(reader);
		} catch (XmlPullParserException e) {
			throw new IOException(e.getMessage());
		}
	}

	public int next() throws IOException {
		try {
			return parser.next();
		} catch (XmlPullParserException e) {
			throw new IOException(e.getMessage());
		}
	}

	public void require(int type, String name) throws IOException {
		try {
			// A null namespace is not checked, so only the event type and, when given, the name
			// must match.
			parser.require(type, null, name);
		} catch (XmlPullParserException e) {
			throw new IOException(e.getMessage());
		}
	}

	public String getName() {
		return parser.getName();
	}

	/**
	 * Returns the text of the current TEXT event and moves past it, or "" when the current event
	 * is not text.
	 */
	public String readText() throws IOException {
		try {
			if (parser.getEventType() != TEXT) {
				return "";
			}
		} catch (XmlPullParserException e) {
			throw new IOException(e.getMessage());
		}
		String text = parser.getText();
		// Moving on after reading leaves the parser on the event after the text, usually the
		// closing tag.
		next();
		return text;
	}
}
