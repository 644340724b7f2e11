/*
 * One shelf book as parsed from a JSON reply: book details, owner, lender and borrower ids, names
 * and places, remarks, a status and a face flag. It is Serializable, so it can be carried in an
 * Intent extra.
 */
package com.jalvaro.taoshu;

import java.io.Serializable;

public class MyShelfBook implements Serializable{
	public int bkid;
	public String bk_name;
	public String coverurl;
	public String coverurlsm;
	public String author;
	public String publisher;
	public double price;
	public String lend_time;
	public String owner_name;
	public String ouid;
	public String luid;
	public String lend_name;
	public String lend_local;
	public String buid;
	public String borw_name;
	public String borw_local;
	public String remarks;
	public int status;
	public int face;
}
