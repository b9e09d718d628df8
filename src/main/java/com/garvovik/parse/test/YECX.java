/*
 * Holds one balance reply as plain strings filled through the setters. BalanceActivity treats a
 * code of "0" as success and stores balance in Common.account_balance. It prints the other six
 * fields and skips any that are null or empty.
 */
package com.garvovik.parse.test;

/**
 * Balance reply as YECXHander reads it.
 */
public class YECX {
	/**
	 * Text, not a number: "0" passes the success check in BalanceActivity, while " 0" or "00" does
	 * not.
	 */
	private String code;
	private String balance;
	private String valid;
	private String series;
	private String grade;
	private String integral;
	private String consumptionbonuspoint;
	private String exchange;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getBalance() {
		return balance;
	}

	public void setBalance(String balance) {
		this.balance = balance;
	}

	public String getValid() {
		return valid;
	}

	public void setValid(String valid) {
		this.valid = valid;
	}

	public String getSeries() {
		return series;
	}

	public void setSeries(String series) {
		this.series = series;
	}

	public String getGrade() {
		return grade;
	}

	public void setGrade(String grade) {
		this.grade = grade;
	}

	public String getIntegral() {
		return integral;
	}

	public void setIntegral(String integral) {
		this.integral = integral;
	}

	public String getConsumptionbonuspoint() {
		return consumptionbonuspoint;
	}

	public void setConsumptionbonuspoint(String consumptionbonuspoint) {
		this.consumptionbonuspoint = consumptionbonuspoint;
	}

	public String getExchange() {
		return exchange;
	}

	public void setExchange(String exchange) {
		this.exchange = exchange;
	}
}
