/*
 * One recharge record. The adapter shows order_num, recharge_mount and recharge_time, with the
 * time formatted by AppUtils.toFullTimes.
 */
package com.jalvaro.taoshu;

import java.io.Serializable;

public class RechargeRecordInfo implements Serializable {

	public String order_num;
	public int  recharge_time;
	public String recharge_type;
	public double recharge_mount;
	public double recharge_banl;
	
}
