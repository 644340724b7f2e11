// Stands in for AMap's LatLonPoint (com.amap.api.services.core), which no registry serves.
package com.amap.api.services.core;

public class LatLonPoint {
	private double mLatitude;
	private double mLongitude;

	public LatLonPoint(double latitude, double longitude) {
		mLatitude = latitude;
		mLongitude = longitude;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}
}
