/*
 * Holds a callback listener for subclasses; Query and Destroy are empty here.
 */
package com.jalvaro.taoshu;

public class BaseNearby {
	
	protected BaseNearbyCallbackListener mListener;
	
	public void Query(double longitude, double latitude) {}
	
	public void Destroy() {}
	
	public void SetCallbackListener(BaseNearbyCallbackListener listener) {
		mListener = listener;
	}
}
