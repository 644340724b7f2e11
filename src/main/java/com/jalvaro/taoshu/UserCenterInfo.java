/*
 * Holds a user-center response as public fields, and can be serialized.
 */
package com.jalvaro.taoshu;

import android.text.TextUtils;

import java.io.Serializable;

public class UserCenterInfo implements Serializable{
	
	public int code;
	public String message;	
	public int uid;
	public String headurl;
	public String username;
	public String realname;
	public int credit_value;
	public int lent;
	public int borrowed;
	public int bought;
	public int sold;
	public String headurlsm;
	public String mobile;
	public String invite_code;
	public int borrow_cnt;
	public int regdate;

	/**
	 * Overloads rather than overrides Object.equals, so HashMap, List.contains and equals(Object)
	 * calls ignore it. It compares only username, credit_value and the five counters, skipping
	 * fields such as uid, headurl, mobile and regdate.
	 */
	public boolean equals(UserCenterInfo user){
		if(user == null || !TextUtils.equals(user.username, username) || user.credit_value != credit_value|| user.lent != lent  || user.borrowed != borrowed  || user.sold != sold || user.bought != bought  || user.borrow_cnt != borrow_cnt 
				){
			return false;
		}
		return true;
	}
}
