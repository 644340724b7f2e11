// Stands in for AMap's NearbyInfo (com.amap.api.services.nearby), which no registry serves.
package com.amap.api.services.nearby;

import com.amap.api.services.core.LatLonPoint;

/** One user found by a nearby search: id, position, upload time and distance in metres. */
public class NearbyInfo {
	private String mUserID;
	private LatLonPoint mPoint;
	private long mTimeStamp;
	private int mDistance;

	public void setUserID(String userID) {
		mUserID = userID;
	}

	public String getUserID() {
		return mUserID;
	}

	public void setPoint(LatLonPoint point) {
		mPoint = point;
	}

	public LatLonPoint getPoint() {
		return mPoint;
	}

	public void setTimeStamp(long timeStamp) {
		mTimeStamp = timeStamp;
	}

	public long getTimeStamp() {
		return mTimeStamp;
	}

	public void setDistance(int distance) {
		mDistance = distance;
	}

	public int getDistance() {
		return mDistance;
	}
}
