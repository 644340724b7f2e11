/*
 * JSON reply for sold books, holding the result code, message and sold items.
 */
package com.jalvaro.taoshu;

public class MySellBooks{
	public int code;
	public String message;
	public MySellBook[] item;
}
