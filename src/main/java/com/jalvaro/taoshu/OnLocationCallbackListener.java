package com.jalvaro.taoshu;

public interface OnLocationCallbackListener
{
	public void onLocationCallback(int status,String address,double longitude,double latitude);
}
