/*
 * Holder for a status code, a message and MyBookLineItem rows.
 */
package com.jalvaro.taoshu;

public class MyBookLineItems {
	public int code;
	public String message;
	public MyBookLineItem[] item;
	public MyBookLineItems() {
		
	}
}
