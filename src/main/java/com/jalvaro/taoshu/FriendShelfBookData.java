/*
 * Holds a book on a friend's shelf, adding owner, status, price and friend details to the base
 * book fields, and is Parcelable so it can be passed between Android components. writeToParcel
 * writes the base fields through the superclass and then the subclass fields. CREATOR reads them
 * back in that same order, setting the base fields directly. A field added on one side must be
 * added on the other at the same position, or every read after it gets the wrong value.
 */
package com.jalvaro.taoshu;

import android.os.Parcel;
import android.os.Parcelable;

public class FriendShelfBookData extends BaseBookData {
	protected int mOuid;
	/**
	 * Status drives the note and button text in FriendShelfBookListAdapter: 1, 2 and 3 each have
	 * their own text, and any other value is shown as lent out.
	 */
	protected int mStatus;
	protected double mPrice;
	protected int mFriendUid;
	protected String mFriendName;
	protected String mFriendLocation;
	protected String mBorrowName;

	public int getOuid() {
		return mOuid;
	}

	public void setOuid(int ouid) {
		this.mOuid = ouid;
	}

	public int getStatus() {
		return mStatus;
	}

	public void setStatus(int status) {
		this.mStatus = status;
	}

	public double getPrice() {
		return mPrice;
	}

	public void setPrice(double price) {
		this.mPrice = price;
	}

	public int getFriendUid() {
		return mFriendUid;
	}

	public void setFriendUid(int fuid) {
		this.mFriendUid = fuid;
	}

	public String getFriendName() {
		return mFriendName;
	}

	public void setFriendName(String name) {
		this.mFriendName = name;
	}

	public String getFriendLocation() {
		return mFriendLocation;
	}

	public void setFriendLocation(String location) {
		this.mFriendLocation = location;
	}

	public String getBorrowName() {
		return mBorrowName;
	}

	public void setBorrowName(String mBorrowName) {
		this.mBorrowName = mBorrowName;
	}

	@Override
	public int describeContents() {
		return super.describeContents() + 6;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeInt(mOuid);
		dest.writeInt(mStatus);
		dest.writeDouble(mPrice);
		dest.writeInt(mFriendUid);
		dest.writeString(mFriendName);
		dest.writeString(mFriendLocation);
	}

	public static final Parcelable.Creator<FriendShelfBookData> CREATOR = new Parcelable.Creator<FriendShelfBookData>() {

		@Override
		public FriendShelfBookData createFromParcel(Parcel source) {
			FriendShelfBookData item = new FriendShelfBookData();
			// These six reads assume the superclass writes exactly these base fields, in this
			// order, before the subclass fields.
			item.mBkId = source.readInt();
			item.mName = source.readString();
			item.mAuthorName = source.readString();
			item.mCoverUrl = source.readString();
			item.mCoverUrlsm = source.readString();
			item.mPublisher = source.readString();
			item.mOuid = source.readInt();
			item.mStatus = source.readInt();
			item.mPrice = source.readDouble();
			item.mFriendUid = source.readInt();
			item.mFriendName = source.readString();
			item.mFriendLocation = source.readString();
			return item;
		}

		@Override
		public FriendShelfBookData[] newArray(int size) {
			return new FriendShelfBookData[size];
		}
	};
}
