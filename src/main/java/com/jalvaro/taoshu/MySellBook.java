/*
 * One sold book as parsed from the reply: book fields, buyer, price, sale time and location.
 */
package com.jalvaro.taoshu;

public class MySellBook{
	public int bkid;
	public String bk_name;
	public String author;
	public String coverurl;
	public String coverurlsm;
	public String bought_name;
	public int buid;
	public double price;
	public int sell_time;
	public String location;
}
