/*
 * Reply envelope holding a result code, a message and an array of ReviewBook items that stays null
 * if never set.
 */
package com.jalvaro.taoshu;

public class ReviewBooks 
{
	public int    code;
	public String message;
	public ReviewBook  [] item;
}
