package com.jalvaro.taoshu;

import java.io.Serializable;

/**
 * Serializable so that instances can be placed in an Intent or Bundle as extras.
 */
public class MyCoupon implements Serializable {
	public int dcid; //	折扣ID	int
	public int type; //	折扣的类型	int
	public double value; //	折扣值	double
	public int deadline; //	失效时间	int
	public String imageurl; //	折扣图片小图	string
	
	
}
