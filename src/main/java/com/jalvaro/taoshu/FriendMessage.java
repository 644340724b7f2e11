/*
 * Serializable holder for one chat message: the other user's uid, message id, avatar URL, content
 * and date.
 */
package com.jalvaro.taoshu;

import java.io.Serializable;

public class FriendMessage implements Serializable
{
	public String 	fuid;        // 对方user ID
	public int	    msgid;       // 每条消息的ID
	public String head_url;
	// 消息内容
	public String content;
    //时间
	public int date;
}
