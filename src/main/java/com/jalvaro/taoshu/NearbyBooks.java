/*
 * Reply shape: status code, message and an array of NearbyBook.
 */
package com.jalvaro.taoshu;

public class NearbyBooks {

	public int code;
	public String message;
	
	public NearbyBook[] item;
}
