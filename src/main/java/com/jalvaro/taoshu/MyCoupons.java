/*
 * Reply model for the coupon list: status code, message and coupon array.
 */
package com.jalvaro.taoshu;

import java.io.Serializable;

public class MyCoupons implements Serializable {
	public int code;
	public String message;
	public MyCoupon item[];
}
