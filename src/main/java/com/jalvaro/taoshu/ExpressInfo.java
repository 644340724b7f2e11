/*
 * Serializable record of one logistics provider: an int lcid plus code, name, website and logo
 * strings.
 */
package com.jalvaro.taoshu;

import java.io.Serializable;

public class ExpressInfo implements Serializable
{
	public int lcid;
	public String expcode;	// 物流编号
	public String expname;	// 物流名称
	public String expurl;	// 物流网址
	public String logourl;	// 物流Logo
}
