/*
 * One book search hit: the holder's uid, name and location plus the book's id, title, author and
 * two cover URLs.
 */
package com.jalvaro.taoshu;

public class SearchBook
{
	public int    uid;
	public int    bkid;
	public String username;
	public String location;
	public String bk_name;
	public String author;
	public String coverurl;
	public String coverurlsm;
}
