package com.jalvaro.taoshu;

/**
 * sell_time is unix seconds stored in an int. The adapter converts it to a string for
 * AppUtils.toTimes.
 */
public class MyBuyBook {
	public String bk_name; // 书名	string
	public String author; //	作者	string
	public String sold_name; //	卖出人名称	string
	public int sell_time; //	卖出时间(unix time的秒单位)	int
	public String location; //	卖出地信息	string
	public double price; //	卖出价格	double
	public String coverurlsm; //	缩略图URL地址	string
	public String coverurl; //	封面URL地址	string
	public int suid; //	卖出人用户id	int
	public int bkid; //	书的id

}
