/*
 * Adds a lend-time string to LendBookData. writeToParcel appends it after everything the parent
 * writes, and this class's CREATOR repeats the parent's whole read sequence before reading it
 * last. The two classes must therefore change together whenever the parcel layout changes.
 */
package com.jalvaro.taoshu;

import android.os.Parcel;
import android.os.Parcelable;

public class LendBookRecordData extends LendBookData  {
	protected String mLendTime;
	public String GetLendTime() {
		return mLendTime;
	}
	public void SetLendTime(String lendTime) {
		this.mLendTime = lendTime;
	}
	
	@Override
    public int describeContents() {
        // No file descriptors are written.
        return 0;
    }
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// Written last, so it is the last value CREATOR reads.
		dest.writeString(mLendTime);
	}
	
	/**
	 * The subclass needs its own CREATOR because the parent's builds a LendBookData, which has no
	 * lend time.
	 */
	public static final Parcelable.Creator<LendBookRecordData> CREATOR = new Parcelable.Creator<LendBookRecordData>(){
		@Override
		public LendBookRecordData createFromParcel(Parcel source) {
			LendBookRecordData book = new LendBookRecordData();
			book.mBkId = source.readInt();
			book.mName = source.readString();
			book.mAuthorName = source.readString();
			book.mCoverUrl = source.readString();
			book.mCoverUrlsm = source.readString();
			book.mPublisher = source.readString();
			book.mBuid = source.readInt();
			book.mOuid = source.readInt();
			book.mStatus = source.readInt();
			book.mPrice = source.readDouble();
			book.mBorrowName = source.readString();
			book.mLocation = source.readString();
			book.mFace = source.readInt();
			book.mRemarks = source.readString();
			// Read after all the parent's fields, matching the order in writeToParcel.
			book.mLendTime = source.readString();
			return book;
		}
		@Override
		public LendBookRecordData[] newArray(int size) {
			return new LendBookRecordData[size];
		}
		
	};
}
