/*
 * Holds the server's prepay reply. RechargeActivity copies the seven payment strings one-to-one
 * into a WeChat PayReq.
 */
package com.jalvaro.taoshu;

public class RechargeInfo {
	public int code;
	public String message;

	public String app_id;
	public String partner_id;
	public String prepay_id;
	public String nonce_str;
	public String time_stamp;
	public String package_value;
	public String sign;

}
