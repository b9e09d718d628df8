/*
 * Compile-time copy of the platform's hidden telephony interface, declaring the endCall() that
 * apps of this age called through reflection. At run time the platform's own class is used.
 */
package com.android.internal.telephony;

public interface ITelephony {
	boolean endCall() throws android.os.RemoteException;
}
