/*
 * Mutable, Parcelable record for one address: ids, contact fields, the area text, the detail text
 * and a default flag. It is passed between screens as an Intent extra. Forms use copyTo to keep
 * their own instance apart from the shared one.
 */
package com.jalvaro.taoshu;

import android.os.Parcel;
import android.os.Parcelable;

public class AddrSettingListData  implements Parcelable
{
	private int mAddrId = 0;
	private int mAreaId = 0;
	private String mName="";
	private String mPhone="";
	private String mDetailAddress="";
	/**
	 * Starts as null, unlike the other strings; getFullAddr then yields "null" followed by the
	 * detail text.
	 */
	private String mAreaAddress;
	/**
	 * Stored as an int: 1 means default, anything else reads as false.
	 */
	private int mIsDefault=0;
	public String getName()
	{
		return mName;
	}
	public void setName(String name)
	{
		mName = name;
	}
	public String getPhone()
	{
		return mPhone;
	}
	public void setPhone(String phone)
	{
		mPhone = phone;
	}
	
	public void setDetailAddr(String addr)
	{
		mDetailAddress = addr;
	}
      public String getDetailAddr()
      {
    	  return mDetailAddress;
      }
    public void setAreaAddr(String aAddr)
    {
  	  mAreaAddress = aAddr;
    }
    public String getAreaAddr()
    {
    	return mAreaAddress;
    }
    
	public String getFullAddr()
	{
		// Area text followed directly by the detail text, e.g. "AB" + "12" gives "AB12".
		return mAreaAddress+mDetailAddress;
	}
	public boolean getDefault()
	{
		return mIsDefault == 1;
	}
	
	public void setDefault(boolean def)
	{
		mIsDefault = (def)?1:0;
	}
	public int getAddrId()
	{
		return mAddrId;
	}
	public void setAddrId(int id)
	{
		mAddrId = id;
	}
	public int getAreaId()
	{
		return mAreaId;
	}
	public void setAreaId(int id)
	{
		mAreaId = id;
	}
	
	@Override
	public int describeContents() 
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		// The write order must match the read order in createFromParcel, or fields get mixed up.
		dest.writeInt(mAddrId);
		dest.writeInt(mAreaId);
		dest.writeString(mName);
		dest.writeString(mPhone);
		dest.writeString(mDetailAddress);
		dest.writeString(mAreaAddress);
		dest.writeInt(mIsDefault);
	}
	public static final Parcelable.Creator<AddrSettingListData> CREATOR = new Creator<AddrSettingListData>() 
	{
		@Override
		public AddrSettingListData createFromParcel(Parcel source) 
		{
			AddrSettingListData data = new AddrSettingListData();
			data.mAddrId = source.readInt();
			data.mAreaId = source.readInt();
			data.mName = source.readString();
			data.mPhone = source.readString();
			data.mDetailAddress = source.readString();
			data.mAreaAddress = source.readString();
			data.mIsDefault = source.readInt();
			return data;
		}

		@Override
		public AddrSettingListData[] newArray(int size) 
		{
			return new AddrSettingListData[size];
		}
	};
	
	/**
	 * Copies every field into the target through its setters; a null target is ignored, and the
	 * strings are shared, not duplicated.
	 */
	public void copyTo(AddrSettingListData data)
	{
		if(data != null){
			data.setAddrId(getAddrId());
			data.setAreaId(getAreaId());
			data.setName(getName());
			data.setPhone(getPhone());
			data.setDetailAddr(getDetailAddr());
			data.setAreaAddr(getAreaAddr());
			data.setDefault(getDefault());
		}
	}
}
