/*
 * JSON model for one lent book entry, as read by addOneBook in the lend screen.
 */
package com.jalvaro.taoshu;

public class MyLendBook {

	public String coverurl;    
	public String author;
	public String bk_name;
	public int bkid;
	public int buid;
	public String borw_name;
	public String lend_time;
	public String location;
	public String coverurlsm;
}
