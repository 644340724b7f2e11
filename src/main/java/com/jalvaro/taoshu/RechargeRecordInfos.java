/*
 * One page of recharge records from a server reply, listed in item.
 */
package com.jalvaro.taoshu;

import java.io.Serializable;

public class RechargeRecordInfos implements Serializable {

	public int code;
	public String message;
	public RechargeRecordInfo[] item;

}
