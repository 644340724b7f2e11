/*
 * One server reply listing recommended books in item, along with its code and message.
 */
package com.jalvaro.taoshu;

import java.io.Serializable;

public class RecommBooks implements Serializable {

	public int code;
	public String message;
	public RecommBook[] item;

}
