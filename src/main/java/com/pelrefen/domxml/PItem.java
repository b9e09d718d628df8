/*
 * Carries one pay amount between components as a Parcelable made of five strings.
 */
package com.pelrefen.domxml;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One amount of a pay method: its title, type, price, credited amount and web address.
 */
public class PItem implements Parcelable {
	public String title;
	public String type;
	public String money;
	public String destmoney;
	public String url;

	public PItem() {
	}

	/**
	 * Reads the five strings in the order writeToParcel wrote them. Changing one order without the
	 * other shifts every field.
	 */
	private PItem(Parcel in) {
		title = in.readString();
		type = in.readString();
		money = in.readString();
		destmoney = in.readString();
		url = in.readString();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(type);
		dest.writeString(money);
		dest.writeString(destmoney);
		dest.writeString(url);
	}

	/**
	 * The platform rebuilds PItem objects through this CREATOR, which Paylist passes to
	 * readTypedList.
	 */
	public static final Parcelable.Creator<PItem> CREATOR = new Parcelable.Creator<PItem>() {
		public PItem createFromParcel(Parcel in) {
			return new PItem(in);
		}

		public PItem[] newArray(int size) {
			return new PItem[size];
		}
	};
}
