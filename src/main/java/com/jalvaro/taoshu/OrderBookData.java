package com.jalvaro.taoshu;

import android.os.Parcel;
import android.os.Parcelable;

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
		dest.writeString(mOrderNum);
	}
	
	public static final Parcelable.Creator<OrderBookData> CREATOR = new Parcelable.Creator<OrderBookData>() 
	{
		public OrderBookData createFromParcel(Parcel source) 
		{
			OrderBookData usr = new OrderBookData();
			usr.mBkId = source.readInt();
			usr.mName = source.readString();
			usr.mAuthorName = source.readString();
			usr.mCoverUrl = source.readString();
			usr.mCoverUrlsm = source.readString();
			usr.mPulisher = source.readString();
			usr.mOuid = source.readInt();
			usr.mLuid = source.readInt();
			usr.mStatus = source.readInt();
			usr.mLendName = source.readString();
			usr.mDeadLine = source.readString();
			usr.mSell = source.readInt();
			usr.mPrice = source.readDouble();
			usr.mRenewPrice = source.readDouble();
			usr.mLocation = source.readString();
			usr.mOrderNum = source.readString();
			return usr;
		}

		public OrderBookData[] newArray(int size) 
		{
			return new OrderBookData[size];
		}
	};
}
