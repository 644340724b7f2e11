/*
 * Reply model for lend records: code, message and record array.
 */
package com.jalvaro.taoshu;

public class MyLendBooks {
	public int code;  
	public String message;  
	public MyLendBook item[];
}
