/*
 * Serializable holder for one message: a date, the latest content text and a message id.
 */
package com.jalvaro.taoshu;

import java.io.Serializable;

public class MyMessage implements Serializable
{
	public int date;
	public String content;// 最后的消息
	public int msgid;
}
