/*
 * Carries version-check data, and lets Android pass it between components as a Parcelable.
 */
package com.jalvaro.taoshu;

import android.os.Parcel;
import android.os.Parcelable;

public class VersionInfo implements Parcelable{
	public int code;
	public String message;
	public String version;
	public int force;
	public String url;
	public String size;
	public String intro;
	public String md5;
	public static final Parcelable.Creator<VersionInfo> CREATOR =
			new Parcelable.Creator<VersionInfo>(){

				@Override
				public VersionInfo createFromParcel(Parcel source) {
					// Reads the fields in exactly the order and types writeToParcel writes them:
					// an int, two strings, an int, then four strings. A field added to one method
					// must go at the same position in the other.
					VersionInfo data = new VersionInfo();
					data.code = source.readInt();
					data.message = source.readString();
					data.version = source.readString();
					data.force = source.readInt();
					data.url = source.readString();
					data.size = source.readString();
					data.intro = source.readString();
					data.md5 = source.readString();					
					return data;
				}

				@Override
				public VersionInfo[] newArray(int size) {
					return new VersionInfo[size];
				}
	};
	
	@Override
	public int describeContents() {
		return 8;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(code);
		dest.writeString(message);
		dest.writeString(version);
		dest.writeInt(force);
		dest.writeString(url);
		dest.writeString(size);
		dest.writeString(intro);
		dest.writeString(md5);
	}
}
