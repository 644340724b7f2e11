/*
 * Book record for a borrowed copy, which adds owner and lender ids, status, lender name, deadline,
 * sale flag, prices and location to the base book fields. It travels between screens as a
 * Parcelable. writeToParcel lets the superclass write first and then writes these fields. CREATOR
 * rebuilds the object by reading the base fields and then these fields in the same order, so both
 * sides must change together.
 */
package com.jalvaro.taoshu;

import android.os.Parcel;
import android.os.Parcelable;

public class BorrowBookData extends BaseBookData 
{
	/**
	 * Sent as an argument to the logbook and buybook requests and used to look up user info in
	 * BuyBookActivity.
	 */
	protected int mOuid;
	/**
	 * Sent to logbook and used as the chat target in BuyBookActivity.
	 */
	protected int mLuid;
	protected int mStatus;
    protected String mLendName;
    protected String mDeadLine;
    protected int mSell;
    /**
     * Shown with "(元)" and charged, less any coupon, by BuyBookActivity.
     */
    protected double mPrice;
	protected double mRenewPrice;
	protected String mLocation;

	public int getOuid()
	{
		return mOuid;
	}
	
	public void setOuid(int ouid)
	{
		mOuid=ouid;
	}
	
	public int getLuid()
    {
        return mLuid;
    }
    
    public void setLuid(int luid)
    {
        mLuid=luid;
    }
    
    public int getStatus()
    {
        return mStatus;
    }
    
    public void setStatus(int status)
    {
        mStatus=status;
    }
    
    public String getLendName()
    {
        return mLendName;
    }
    
    public void setLendName(String name)
    {
        mLendName=name;
    }
    
    public String getDeadLine()
    {
        return mDeadLine;
    }
    
    public void setDeadLine(String dl)
    {
        mDeadLine=dl;
    }
    
    public int getSell()
    {
        return mSell;
    }
    
    public void setSell(int sell)
    {
        mSell=sell;
    }
    
    public double getPrice()
    {
        return mPrice;
    }
    
    public void setPrice(double p)
    {
        mPrice=p;
    }
    
    public double getRenewPrice()
    {
        return mRenewPrice;
    }

    public void setRenewPrice(double rp)
    {
        mRenewPrice=rp;
    }

    public String getLocation()
    {
        return mLocation;
    }
    
    public void setLocation(String l)
    {
        mLocation=l;
    }

/////////////////////////////////////////////////////////////
//// Parcelable
    public BorrowBookData()
    {
    }
    
    @Override
    public int describeContents() 
    { 
    	// No file descriptors are written; Android only looks at the CONTENTS_FILE_DESCRIPTOR bit
    	// of this result.
    	return 0; 
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        // Order must match createFromParcel exactly: three ints, two strings, an int, two doubles,
        // then a string.
        dest.writeInt(this.mOuid);
        dest.writeInt(this.mLuid);
        dest.writeInt(this.mStatus);
        dest.writeString(this.mLendName);
        dest.writeString(this.mDeadLine);
        dest.writeInt(this.mSell);
        dest.writeDouble(this.mPrice);
        dest.writeDouble(this.mRenewPrice);
        dest.writeString(this.mLocation);
    }
    
    /**
     * Android finds this static field by name to rebuild the object, for example in
     * getParcelableExtra.
     */
    public static final Parcelable.Creator<BorrowBookData> CREATOR = new Parcelable.Creator<BorrowBookData>() 
    {
    	@Override
        public BorrowBookData createFromParcel(Parcel source) 
        {
    		// Filled field by field through the no-arg constructor.
    		BorrowBookData bBookData = new BorrowBookData();
    		// These six reads (an int and five strings) must mirror what the superclass
    		// writeToParcel writes, or every later field is read from the wrong position.
    		bBookData.mBkId=source.readInt();
    		bBookData.mName=source.readString();
    		bBookData.mAuthorName=source.readString();
    		bBookData.mCoverUrl=source.readString();
    		bBookData.mCoverUrlsm=source.readString();
    		bBookData.mPublisher=source.readString();               
    		bBookData.mOuid=source.readInt();
            bBookData.mLuid=source.readInt();
            bBookData.mStatus=source.readInt();
            bBookData.mLendName=source.readString();
            bBookData.mDeadLine=source.readString();
            bBookData.mSell=source.readInt();
            bBookData.mPrice=source.readDouble();
            bBookData.mRenewPrice=source.readDouble();
            bBookData.mLocation=source.readString();
            
            return bBookData;
    	}
        
        @Override
        public BorrowBookData[] newArray(int size) 
        { 
        	return new BorrowBookData[size]; 
        }
    };
}
