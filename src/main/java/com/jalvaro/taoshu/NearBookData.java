/*
 * Nearby-list book entry: BorrowBookData plus a free-text distance label, such as 350米以内 for a
 * nearby lender's book or a city name for a recommended one, kept across Parcel round trips.
 */
package com.jalvaro.taoshu;

import android.os.Parcel;
import android.os.Parcelable;

public class NearBookData extends BorrowBookData{

    private String mDistance;
    
    public String GetDistance(){
        return mDistance;
    }
    
    public void SetDistance(String dis){
        mDistance=dis;
    }
    
    @Override
    public int describeContents() {
        // No file descriptors are written.
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // mDistance goes last, after everything super writes, and createFromParcel reads it last.
        dest.writeString(mDistance);
    }
    
    public static final Parcelable.Creator<NearBookData> CREATOR = new Parcelable.Creator<NearBookData>() {
        @Override
        public NearBookData createFromParcel(Parcel source) {
            // Reads must follow super.writeToParcel's write order field for field. Adding or
            // reordering a field there shifts every later read, mDistance included.
            NearBookData data = new NearBookData();
            
            data.mBkId=source.readInt();
            data.mName=source.readString();
            data.mAuthorName=source.readString();
            data.mCoverUrl=source.readString();
            data.mCoverUrlsm=source.readString();
            data.mPublisher=source.readString();
            data.mOuid=source.readInt();
            data.mLuid=source.readInt();
            data.mStatus=source.readInt();
            data.mLendName=source.readString();
            data.mDeadLine=source.readString();
            data.mSell=source.readInt();
            data.mPrice=source.readDouble();
            data.mRenewPrice=source.readDouble();
            data.mLocation=source.readString();
            data.mDistance=source.readString();
            
            return data;
        }
        @Override
        public NearBookData[] newArray(int size) {
            return new NearBookData[size];
        }
    };

}
