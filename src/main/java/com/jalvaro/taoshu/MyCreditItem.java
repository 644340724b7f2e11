/*
 * One credit history entry: change value, text and a numeric date.
 */
package com.jalvaro.taoshu;

public class MyCreditItem {
	public int value;  
	public String content;  
	public int date;
}
