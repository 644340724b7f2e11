/*
 * Holds a book with a score and a comment count on top of the base fields, and is Parcelable.
 * writeToParcel adds the score and then the comment count after the superclass's data. CREATOR
 * reads six base fields directly and then those two, so both sides must keep the same order.
 */
package com.jalvaro.taoshu;

import android.os.Parcel;
import android.os.Parcelable;

public class HotBookData extends BaseBookData {
	protected double mScore;
	protected int mComment;

	public double GetScore() {
		return mScore;
	}

	public void SetScore(double score) {
		mScore = score;
	}

	public int GetComment() {
		return mComment;
	}

	public void SetComment(int comment) {
		mComment = comment;
	}

	@Override
	public int describeContents() {
		return super.describeContents() + 2;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeDouble(mScore);
		dest.writeInt(mComment);
	}

	public static final Parcelable.Creator<HotBookData> CREATOR = new Parcelable.Creator<HotBookData>() {

		@Override
		public HotBookData createFromParcel(Parcel source) {
			HotBookData item = new HotBookData();
			item.mBkId = source.readInt();
			item.mName = source.readString();
			item.mAuthorName = source.readString();
			item.mCoverUrl = source.readString();
			item.mCoverUrlsm = source.readString();
			item.mPublisher = source.readString();
			// The score is read as a double to match writeDouble; reading it as any other type
			// would shift every value after it.
			item.mScore = source.readDouble();
			item.mComment = source.readInt();
			return item;
		}

		@Override
		public HotBookData[] newArray(int size) {
			return new HotBookData[size];
		}
	};
}
