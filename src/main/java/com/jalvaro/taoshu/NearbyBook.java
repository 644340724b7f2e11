/*
 * Plain holder of one book record, with public fields named like reply keys such as bk_name.
 */
package com.jalvaro.taoshu;

public class NearbyBook {

	public int bkid;			
	public String bk_name;	
	public String author;
	public int buid;			 
	public int luid;			
	public String lend_name;	
	public int lend_time;		
	public String borw_name;	
	public int status;			
	public String coverurl;
	public String coverurlsm;
}
