/*
 * Holds the fields of one login reply as plain strings, filled through the setters and read back
 * through the getters. Nothing is converted or checked here, and every field stays null until its
 * setter runs. It opens with the same seven fields as QianDao (code, number, account, host, msg,
 * updateUrl, updateType) and adds the pay, share and prefix entries.
 */
package com.garvovik.parse.test;

/**
 * Login reply as DengLuHander reads it.
 */
public class DengLu {
	/**
	 * Kept as text, so a caller must compare it as a string rather than as a number.
	 */
	private String code;
	private String number;
	private String account;
	private String host;
	private String updateUrl;
	private String updateType;
	private String msg;
	private String alipaypartner;
	/**
	 * From alipayseller through weixinkey the accessors keep a lower-case letter after get and set
	 * (getalipayseller, setweixinkey). alipaypartner and all the other fields use the capital
	 * form, so callers must use the exact names.
	 */
	private String alipayseller;
	private String alipayrsaprivate;
	private String alipayrsapublic;
	private String weixinkey;
	private String guangw;
	private String kefu;
	private String showPrefix;
	private String hidePrefix;
	/**
	 * The four share fields are independent, and setting one leaves the others null.
	 */
	private String smsshare;
	private String weixinshare;
	private String weiboshare;
	private String weixinfriendshare;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getUpdateUrl() {
		return updateUrl;
	}

	public void setUpdateUrl(String updateUrl) {
		this.updateUrl = updateUrl;
	}

	public String getUpdateType() {
		return updateType;
	}

	public void setUpdateType(String updateType) {
		this.updateType = updateType;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getAlipaypartner() {
		return alipaypartner;
	}

	public void setAlipaypartner(String alipaypartner) {
		this.alipaypartner = alipaypartner;
	}

	public String getalipayseller() {
		return alipayseller;
	}

	public void setalipayseller(String alipayseller) {
		this.alipayseller = alipayseller;
	}

	public String getalipayrsaprivate() {
		return alipayrsaprivate;
	}

	public void setalipayrsaprivate(String alipayrsaprivate) {
		this.alipayrsaprivate = alipayrsaprivate;
	}

	public String getalipayrsapublic() {
		return alipayrsapublic;
	}

	public void setalipayrsapublic(String alipayrsapublic) {
		this.alipayrsapublic = alipayrsapublic;
	}

	public String getweixinkey() {
		return weixinkey;
	}

	public void setweixinkey(String weixinkey) {
		this.weixinkey = weixinkey;
	}

	public String getGuangw() {
		return guangw;
	}

	public void setGuangw(String guangw) {
		this.guangw = guangw;
	}

	public String getKefu() {
		return kefu;
	}

	public void setKefu(String kefu) {
		this.kefu = kefu;
	}

	public String getShowPrefix() {
		return showPrefix;
	}

	public void setShowPrefix(String showPrefix) {
		this.showPrefix = showPrefix;
	}

	public String getHidePrefix() {
		return hidePrefix;
	}

	public void setHidePrefix(String hidePrefix) {
		this.hidePrefix = hidePrefix;
	}

	public String getSmsshare() {
		return smsshare;
	}

	public void setSmsshare(String smsshare) {
		this.smsshare = smsshare;
	}

	public String getWeixinshare() {
		return weixinshare;
	}

	public void setWeixinshare(String weixinshare) {
		this.weixinshare = weixinshare;
	}

	public String getWeiboshare() {
		return weiboshare;
	}

	public void setWeiboshare(String weiboshare) {
		this.weiboshare = weiboshare;
	}

	public String getWeixinfriendshare() {
		return weixinfriendshare;
	}

	public void setWeixinfriendshare(String weixinfriendshare) {
		this.weixinfriendshare = weixinfriendshare;
	}
}
