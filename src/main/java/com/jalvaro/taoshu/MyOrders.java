/*
 * JSON reply for the order list, holding the result code, message and order items.
 */
package com.jalvaro.taoshu;

import java.io.Serializable;

public class MyOrders implements Serializable{
	public int code;
	public String message;
	public MyOrder[] item;
}
