package com.jalvaro.taoshu;

/**
 * lend_deadline must hold unix seconds as digits, because the list adapter parses it with
 * Long.parseLong.
 */
public class MyBorrowBook {
	public String bk_name; // 书名	string
	public String author; //	作者	string
	public String lend_name; //	出借人名称	string
	public String lend_time; //	借入时间 string
	public String lend_deadline; //	归还日期	string
	public String location; //	借阅地	string
	public int sell; //	是否设置可购买状态	int	0=否 1=是
	public double price; //	转卖价格(0=没有转卖价)	double
	public double renew_price; //	续借价格	double
	public String coverurlsm; //	缩略图URL地址	string
	public String coverurl; //	封面URL地址	string
	public int ouid; //	出借人用户id	int
	public int luid; //	借阅人用户id	int
	public int bkid; //	书的id

}
