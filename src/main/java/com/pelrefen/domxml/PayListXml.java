/*
 * Wraps the list of pay methods so it can cross components as a Parcelable. Each Paylist is
 * written and read back through its own CREATOR.
 */
package com.pelrefen.domxml;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The pay methods offered for recharge.
 */
public class PayListXml implements Parcelable {
	/**
	 * Starts empty rather than null, and the parcel constructor fills this same list in place.
	 */
	public List<Paylist> payList = new ArrayList<Paylist>();

	public PayListXml() {
	}

	private PayListXml(Parcel in) {
		in.readTypedList(payList, Paylist.CREATOR);
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeTypedList(payList);
	}

	public static final Parcelable.Creator<PayListXml> CREATOR = new Parcelable.Creator<PayListXml>() {
		public PayListXml createFromParcel(Parcel in) {
			return new PayListXml(in);
		}

		public PayListXml[] newArray(int size) {
			return new PayListXml[size];
		}
	};
}
