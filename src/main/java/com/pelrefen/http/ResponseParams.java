/*
 * String constants for the gzip encoding, the HTTP Content-Encoding header, and the attribute keys
 * of responses, such as domain updates, account details, update info and messages.
 */
package com.pelrefen.http;

public class ResponseParams {
	// gzip
	public final static String GZIP = "gzip";

	// response attributes
	public final static String INVALIDATEDOMAIN = "invalidateDomain";
	public final static String UPDATEDOMAIN = "updateDomain";
	public final static String DOMAINGROUP = "domainGroup";
	public final static String DOMAINZBFLAG = "domainZBFlag";
	public final static String ERROR = "error";
	public final static String DESCRIPTION = "description";
	public final static String ACCOUNT = "account";
	public final static String PASW = "pwd";
	public final static String SIGN = "sign";
	public final static String SEX = "sex";
	public final static String USERLEVEL = "userLevel";
	public final static String NICKNAME = "nickName";
	public final static String UPDATEVERSION = "updateVersion";
	public final static String UPDATEURL = "updateUrl";
	public final static String UPDATEINFO = "updateInfo";
	public final static String PINFO = "pInfo";
	/**
	 * The value keeps this exact spelling, which differs from the constant name; any lookup uses
	 * the value, not the name.
	 */
	public final static String CONNECTUSER = "recommentdedAccount";
	public final static String SUT = "sut";
	public final static String POPMSG = "popMsg";
	public final static String ROLLMSG = "rollMsg";
	
	/**
	 * Standard HTTP header name; together with the GZIP value it marks a gzip-compressed body.
	 */
	public static final String CONTENT_ENCODING = "Content-Encoding";
}
