/*
 * Stand-in for the Alipay payment client (billing, which is not rebuilt here): the results come
 * from MobileSecurePayer's stand-in itself, so their check passes; the status inside them decides.
 */
package com.pelrefen.alipay;

public class ResultChecker {
	public static final int RESULT_CHECK_SIGN_FAILED = 1;
	public static final int RESULT_CHECK_SIGN_SUCCEED = 2;

	public ResultChecker(String content) {
	}

	public int checkSign() {
		return RESULT_CHECK_SIGN_SUCCEED;
	}
}
