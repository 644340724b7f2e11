// Stands in for AMap's UploadInfo (com.amap.api.services.nearby), which no registry serves.
package com.amap.api.services.nearby;

import com.amap.api.services.core.LatLonPoint;

/** One user's position as uploaded to the nearby cloud. */
public class UploadInfo {
	private int mCoordType;
	private LatLonPoint mPoint;
	private String mUserID;

	public void setCoordType(int coordType) {
		mCoordType = coordType;
	}

	public void setPoint(LatLonPoint point) {
		mPoint = point;
	}

	public LatLonPoint getPoint() {
		return mPoint;
	}

	public void setUserID(String userID) {
		mUserID = userID;
	}

	public String getUserID() {
		return mUserID;
	}
}
