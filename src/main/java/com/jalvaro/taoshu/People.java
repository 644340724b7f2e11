package com.jalvaro.taoshu;

import java.io.Serializable;

public class People implements Serializable
{
	public int book;//一共多少书
	public int borrowed;//被借过多少次
	public int shareCount;//分享次数
	public String invite_code;
	public String mobile;//手机号
	public String username;//用户名
	public int expire;//多少过期未还的书
	public double balance;//账户余额
	public int msg;
	public int sell;
	public int code;
	public int uid;//用户id
	public String message;
	public int startGetUserMsg;
	public String token;//服务端返回的登录凭证
	public int borrow_cnt;//用户总共借出的书籍数量
	public int order;
	public String realname;//用户真实姓名
	public int bought;
	public int sold;//卖出的书
	public int lent;//借出的书
	public int credit_value;
	public int regdate;
	
	public String headurl;//用户头像地址
	
	public String headurlsm;//用户头像缩略图地址

	/**
	 * Running unread totals: NotificationService adds to them on every poll and saves the profile
	 * under "people".
	 */
	public NotificationMsg mNotificationMsg = new NotificationMsg();
	
	public void SetToken(String t)
	{
		token = t;
	}
	
	/**
	 * Valid only with a non-zero uid and a token that is neither null nor "0".
	 */
	public boolean isValid()
	{
		return uid != 0 && token != null && !token.equals("0");
	}
	
	public boolean isRealNameCert()
	{
		return (realname != null && !realname.isEmpty());
	}
	
}
