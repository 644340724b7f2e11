/*
 * Parcelable book record with id, name, author, two cover URLs and publisher, used as the element
 * type of book lists. Identity is the numeric id: equals and isContain compare mBkId only.
 */
package com.jalvaro.taoshu;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class BaseBookData implements Parcelable{
	
	protected String mAuthorName;	
	protected int mBkId;
	protected String mCoverUrl; //原图地址
	protected String mCoverUrlsm;
	protected String mName;
	protected String mPublisher;
	
	public String getBookName() {
		return mName;
	}
	
	public void setBookName(String bookName) {
		mName = bookName;
	}
	
	public String getAuthorName() {
		return mAuthorName;
	}
	
	public void setAuthorName(String author) {
		mAuthorName = author;
	}
	
	public int getBkId() {
		return mBkId;
	}
	
	public void setBkId(int bid) {
		mBkId = bid;
	}
	
	public String getCoverUrl() {
		return mCoverUrl;
	}
	public void setCoverUrl(String curl) {
		mCoverUrl = curl;
	}
	
	public String getCoverUrlsm() {
		return mCoverUrlsm;
	}

	public void setCoverUrlsm(String curl) {
		mCoverUrlsm = curl;
	}
	
	public String getPublisher() {
		return mPublisher;
	}
	
	public void setPublisher(String publisher) {
		mPublisher = publisher;		
	}	
	
	/**
	 * Two books with the same id match even when every other field differs; null never matches.
	 */
	public boolean equals(BaseBookData b) {
		if (b == null) {
			return false;
		}
		return (b.mBkId == mBkId);
	}
	
	/**
	 * Linear scan by id; a null or empty list gives false. Example: ids [3, 8] with bkid 8 return
	 * true at the second element.
	 */
	public static boolean isContain(ArrayList<BaseBookData> list, int bkid) {
		if (list == null || list.size() == 0) {
			return false;
		}
		for (int i = 0; i < list.size(); i++) {
			BaseBookData mb = list.get(i);
			if (mb == null) {
				return false;
			}
			else {
				if (mb.getBkId() == bkid) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public int describeContents() {
		return 6;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match the reads in createFromParcel exactly: id, name, author, cover,
		// small cover, publisher.
		dest.writeInt(mBkId);
		dest.writeString(mName);
		dest.writeString(mAuthorName);
		dest.writeString(mCoverUrl);
		dest.writeString(mCoverUrlsm);
		dest.writeString(mPublisher);
	}

	public static final Parcelable.Creator<BaseBookData> CREATOR = 
			new Parcelable.Creator<BaseBookData>() { 
				// Rebuilds a book through the no-argument constructor, filling fields in the order
				// writeToParcel wrote them.
				public BaseBookData createFromParcel(Parcel source) {
					BaseBookData data = new BaseBookData(); 
					data.mBkId = source.readInt();  
					data.mName = source.readString();
					data.mAuthorName = source.readString();
					data.mCoverUrl = source.readString();
					data.mCoverUrlsm = source.readString();
					data.mPublisher = source.readString();
					return data;
				} 

				public BaseBookData[] newArray(int size) {
					return new BaseBookData[size];
				} 
	};
}
