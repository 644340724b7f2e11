/*
 * Parsed courier-list reply holding a result code, a message and courier items.
 */
package com.jalvaro.taoshu;

import java.io.Serializable;

public class ExpressInfos implements Serializable{
	public int				code;
	public String			message;
	public ExpressInfo[]	item;
}
