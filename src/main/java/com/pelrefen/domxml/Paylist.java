/*
 * Holds one pay method and its amounts, parcelled as title, then type, then the typed list of
 * PItem.
 */
package com.pelrefen.domxml;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * One pay method of the pay list with its amounts.
 */
public class Paylist implements Parcelable {
	public String title;
	public String type;
	/**
	 * Never null: it is created empty and filled in place when read from a parcel.
	 */
	public ArrayList<PItem> items = new ArrayList<PItem>();

	public Paylist() {
	}

	/**
	 * Must read in writeToParcel's order: the two strings first, then the items.
	 */
	private Paylist(Parcel in) {
		title = in.readString();
		type = in.readString();
		in.readTypedList(items, PItem.CREATOR);
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(type);
		dest.writeTypedList(items);
	}

	public static final Parcelable.Creator<Paylist> CREATOR = new Parcelable.Creator<Paylist>() {
		public Paylist createFromParcel(Parcel in) {
			return new Paylist(in);
		}

		public Paylist[] newArray(int size) {
			return new Paylist[size];
		}
	};
}
