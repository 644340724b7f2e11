/*
 * Parsed getdcinfo reply: result code, message, ids, and two contact sets; the t set is shown as
 * the recipient.
 */
package com.jalvaro.taoshu;

public class DCInfo {
	public int code;
	public String message;
	public int buid;
	public int luid;
	public int bkid;
	public String fcontact;
	public String fmobile;
	public String faddress;
	public String tcontact;
	public String tmobile;
	public String taddress;
}
