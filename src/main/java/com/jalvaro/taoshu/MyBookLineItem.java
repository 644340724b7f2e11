/*
 * Public-field holder for one row shown by MyBookLineListAdapter.
 */
package com.jalvaro.taoshu;

public class MyBookLineItem {
	public int lend_time;
	public String borw_name;
	public String borw_local;
	public int buid;
	public MyBookLineItem() {
		
	}
}
