package com.jalvaro.taoshu;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Borrowed book data plus an order number, passed between activities as a Parcelable.
 */
public class OrderBookData extends BorrowBookData
{
	private String mOrderNum;
	
	public String GetOrderNum()
	{
		return mOrderNum;
	}
	public void SetOrderNum(String num)
	{
		mOrderNum = num;
	}
	
	@Override
	public int describeContents() 
	{
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		super.writeToParcel(dest, flags);
		// Written after all parent fields, so CREATOR must read it last.
		dest.writeString(mOrderNum);
	}
	
	public static final Parcelable.Creator<OrderBookData> CREATOR = new Parcelable.Creator<OrderBookData>() 
	{
		public OrderBookData createFromParcel(Parcel source) 
		{
			OrderBookData book = new OrderBookData();
			// These reads must match the order and types of BorrowBookData.writeToParcel exactly.
			// One mismatch shifts every later field.
			book.mBkId = source.readInt();
			book.mName = source.readString();
			book.mAuthorName = source.readString();
			book.mCoverUrl = source.readString();
			book.mCoverUrlsm = source.readString();
			book.mPublisher = source.readString();
			book.mOuid = source.readInt();
			book.mLuid = source.readInt();
			book.mStatus = source.readInt();
			book.mLendName = source.readString();
			book.mDeadLine = source.readString();
			book.mSell = source.readInt();
			book.mPrice = source.readDouble();
			book.mRenewPrice = source.readDouble();
			book.mLocation = source.readString();
			book.mOrderNum = source.readString();
			return book;
		}

		public OrderBookData[] newArray(int size) 
		{
			return new OrderBookData[size];
		}
	};
}
