/*
 * Serializable response wrapper: a code, a message and an ActivityInfo array.
 */
package com.jalvaro.taoshu;

import java.io.Serializable;

public class ActivityInfos implements Serializable
{
	public int code;
	public String message;
	public ActivityInfo[] item;
}
