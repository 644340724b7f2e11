/*
 * Serializable order record with book and lender fields. Its equals(MyOrder) overload treats two
 * orders as equal when their bkid values match.
 */
package com.jalvaro.taoshu;

import java.io.Serializable;

public class MyOrder implements Serializable
{
	public int luid;
	public int bkid;
	public String author;
	public String coverurlsm;
	public String coverurl;
	public int status;
	public String order_num;
	public String bk_name;
	public String location;
	public String lend_name;

	public boolean equals(MyOrder obj)
	{
		if (obj != null && obj.bkid == bkid)
		{
			return true;
		}
		return false;
	}
}
