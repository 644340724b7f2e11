package com.jalvaro.taoshu;

/**
 * Fields are filled from the getorderinfo JSON by ParseJsonObject, so names match the response
 * keys. The times are ints formatted with toFullTimes.
 */
public class OrderDetailInfo
{
	public int code;
	public String address;
	public String contact;
	public String express_com;
	public String express_num;
	public String message;
	public int face;
	public int status;
	public String order_num;
	public int sign_time;
	public String mobile;
	public int create_time;
}
