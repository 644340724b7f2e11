package com.jalvaro.taoshu;

/**
 * The activity looks this class up by the string "com.jalvaro.taoshu.MyBuyBooks", so its name and
 * package must stay as written.
 */
public class MyBuyBooks {
	public int code; //	返回码	int
	public String message; // 错误消息	string
	public MyBuyBook[] item;
}
