/*
 * Wraps the list of Message items of one reply; the list stays null until setList runs.
 */
package com.garvovik.parse.test;

import java.util.List;

/**
 * The message list as NewMessageHander reads it.
 */
public class NewMessage {
	private List<Message> list;

	public List<Message> getList() {
		return list;
	}

	public void setList(List<Message> list) {
		this.list = list;
	}
}
