/*
 * Adds lending details to BaseBookData and makes them Parcelable. writeToParcel lets the base
 * class write its fields first, then appends eight lending fields in a fixed order. CREATOR
 * rebuilds the object through the no-arg constructor, reading the six base fields directly and
 * then the lending fields in the same order. That read sequence has to match the base class's
 * write order exactly, and LendBookRecordData repeats it, so a change to any field order must be
 * made in all three places.
 */
package com.jalvaro.taoshu;

import android.os.Parcel;
import android.os.Parcelable;

public class LendBookData extends BaseBookData  {
	protected int mBuid;
	protected int mOuid;
	protected int mStatus;
	protected double mPrice;
	protected String mBorrowName;
	protected String mLocation;
	protected int mFace;
	protected String mRemarks;
	
	public LendBookData(){
		
	}
	
	public int getBuid() {
		return mBuid;
	}
	public void setBuid(int buid) {
		this.mBuid = buid;
	}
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
	public String getBorrowName() {
		return mBorrowName;
	}
	public void setBorrowName(String borrowName) {
		this.mBorrowName = borrowName;
	}
	public double getPrice() {
		return mPrice;
	}
	public void setPrice(double price) {
		this.mPrice = price;
	}
	public String getLocation() {
		return mLocation;
	}
	public void setLocation(String location) {
		this.mLocation = location;
	}
	public int getFace() {
		return mFace;
	}
	public void setFace(int face) {
		this.mFace = face;
	}
	public String getRemarks() {
		return mRemarks;
	}
	public void setRemarks(String remarks) {
		this.mRemarks = remarks;
	}
	
	@Override
    public int describeContents() {
        return super.describeContents() + 8;
    }
	
	/** 
     * 将该对象写入Parcel对象中，也就是序列化的过程 
     * dest 该参数是需要写入的目标Parcel对象 
     * flags 用于标识该对象是如何返回的,可选参数为0或者1 
     *   1表示该对象必须作为一个返回值 
     *   0则表示不需要 
     *  默认为0 
     */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The base fields go first, so every reader must take them before the lending fields.
		super.writeToParcel(dest, flags);
		// The order of these writes is the parcel layout that both CREATORs read back, field for
		// field.
		dest.writeInt(mBuid);
		dest.writeInt(mOuid);
		dest.writeInt(mStatus);
		dest.writeDouble(mPrice);
		dest.writeString(mBorrowName);
		dest.writeString(mLocation);
		dest.writeInt(mFace);
		dest.writeString(mRemarks);
	}
	
	public static final Parcelable.Creator<LendBookData> CREATOR = new Parcelable.Creator<LendBookData>(){
		@Override
		public LendBookData createFromParcel(Parcel source) {
			// Fields are set directly rather than through setters, which the protected access
			// permits here.
			LendBookData book = new LendBookData();
			// The base part is read field by field, in what must be the base class's write order.
			book.mBkId = source.readInt();
			book.mName = source.readString();
			book.mAuthorName = source.readString();
			book.mCoverUrl = source.readString();
			book.mCoverUrlsm = source.readString();
			book.mPublisher = source.readString();
			// Then the lending fields, in exactly the order writeToParcel wrote them.
			book.mBuid = source.readInt();
			book.mOuid = source.readInt();
			book.mStatus = source.readInt();
			book.mPrice = source.readDouble();
			book.mBorrowName = source.readString();
			book.mLocation = source.readString();
			book.mFace = source.readInt();
			book.mRemarks = source.readString();
			return book;
		}
		@Override
		public LendBookData[] newArray(int size) {
			return new LendBookData[size];
		}
		
	};
}
