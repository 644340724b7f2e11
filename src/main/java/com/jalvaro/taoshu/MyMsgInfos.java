/*
 * Reply shape of the message fetch: a result code, a message text and the page of items.
 */
package com.jalvaro.taoshu;

public class MyMsgInfos
{
	public int code;
	public String message;
	public MyMsgInfo[] item;
}
