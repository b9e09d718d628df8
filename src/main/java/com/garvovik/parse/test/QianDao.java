/*
 * Holds one sign-in reply as plain strings: the same seven fields that open DengLu, without its
 * pay, share and prefix entries. Nothing is parsed or checked, and each field is null until it is
 * set.
 */
package com.garvovik.parse.test;

/**
 * Sign-in reply as QiaoDaoHander reads it.
 */
public class QianDao {
	private String code;
	private String number;
	private String account;
	private String host;
	private String msg;
	private String updateUrl;
	private String updateType;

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

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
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
}
