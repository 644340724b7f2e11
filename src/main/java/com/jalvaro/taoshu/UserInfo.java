/*
 * Plain holder for a user's profile fields plus a response code and message.
 */
package com.jalvaro.taoshu;

public class UserInfo {
	public int code;
	public String message;	
	public int uid;
	public String username;
	public String realname;
	public int credit_value;
	public String headurl;
	public String headurlsm;//小图	
	public String location;
	public String mobile; //手机号码
}
