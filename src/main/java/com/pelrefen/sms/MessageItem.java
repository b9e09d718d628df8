/*
 * Immutable pair of an SMS row's _id and its body, as SMSObserver reads them.
 */
package com.pelrefen.sms;

/**
 * One received SMS handed on by SMSObserver.
 */
public class MessageItem {
	private long id;
	private String body;

	public MessageItem(long id, String body) {
		this.id = id;
		this.body = body;
	}

	public long getId() {
		return id;
	}

	public String getBody() {
		return body;
	}
}
