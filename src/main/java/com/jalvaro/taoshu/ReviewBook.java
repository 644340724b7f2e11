/*
 * Holds one review: user fields, content text, date and praise fields; it is Serializable so it
 * can be passed as a whole.
 */
package com.jalvaro.taoshu;

import java.io.Serializable;

public class ReviewBook implements Serializable 
{
	public int uid;
	public int cid;
	public int date;
	public String content;
	public String headurl;
	public String username;//用户名字
	public int praise;
	public int ispraised;
}
