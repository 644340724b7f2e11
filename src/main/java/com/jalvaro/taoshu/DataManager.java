/*
 * Holds app-wide static state: the logged-in user's People record, cached contacts and the
 * selected coupon. A login counts only when a token is present and is not "0". The TryGet methods
 * return the caller's default while myinfo is null.
 */
package com.jalvaro.taoshu;

import android.content.Context;

public class DataManager {
	
	public static People myinfo = null;
	public static PersonalContacts pcs = null;
	public static double selectCouponValue = 0;
	public static int selectCouponID;
	public static boolean Islogined() {
		return myinfo != null && myinfo.token != null
				&& !myinfo.token.equals("0");
	}
	
	public static People GetMyInfo(){
		return myinfo;
	}
		
	/**
	 * Drops the contacts in memory and in the "contact" cache, but keeps myinfo.
	 */
	public static void Clear(Context context) {
		pcs = null;
		AppUtils.ClearCache(context, "contact");
	}
	
	public static int TryGetMyUid(int defaulti){
		if (myinfo!= null) {
			return myinfo.uid;
		}
		return defaulti;
	}
	
	public static String TryGetMyToken(String defaultstr){
		if (myinfo!= null) {
			return myinfo.token;
		}
		return defaultstr;
	}
	
	public static String TryGetPortrait(String defaultstr){
		if (myinfo!= null) {
			return myinfo.headurl;
		}
		return defaultstr;
	}
}
