/*
 * Holds a location callback listener for subclasses; Start does nothing here.
 */
package com.jalvaro.taoshu;

public class BaseLocation {
	
	protected OnLocationCallbackListener mListener;
	
	public void SetCallbackListener(OnLocationCallbackListener listener) {
		mListener = listener;
	}
	
	public void Start(){}
}
