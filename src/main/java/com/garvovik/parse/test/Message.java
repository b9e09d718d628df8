/*
 * Carries one message through the app. The setters fill it, and MessageDBUtil.Insert copies every
 * getter into the table column of the same name.
 */
package com.garvovik.parse.test;

/**
 * One message item of the message list.
 */
public class Message {
	/**
	 * The string fields are null until they are set, and MessageDBUtil stores a null as a NULL
	 * column value.
	 */
	private String title;
	private String content;
	private String msgversion;
	private String datetime;
	private String type;
	private String instroduction;
	private String icon;
	private String img;
	private String url;
	/**
	 * This is the only numeric field. It is 0 until set and is stored in the INTEGER state column.
	 */
	private int state;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getMsgversion() {
		return msgversion;
	}

	public void setMsgversion(String msgversion) {
		this.msgversion = msgversion;
	}

	public String getDatetime() {
		return datetime;
	}

	public void setDatetime(String datetime) {
		this.datetime = datetime;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getInstroduction() {
		return instroduction;
	}

	public void setInstroduction(String instroduction) {
		this.instroduction = instroduction;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
}
