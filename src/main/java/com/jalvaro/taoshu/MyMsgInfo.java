/*
 * One conversation row: friend id, name, portrait value, unread count, latest message, its id and
 * date.
 */
package com.jalvaro.taoshu;

public class MyMsgInfo
{
	public String headurl;
	public int fuid;
	public String username;
	public int msgcount;
	public int date;
	public int msgid;
	public String content;// 最后的消息
}
