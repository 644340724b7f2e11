/*
 * Reply model for the credit history: code, message and entry array.
 */
package com.jalvaro.taoshu;

public class MyCreditItems {  
	public int code;  
	public String message;  
	public MyCreditItem item[];
	
}
