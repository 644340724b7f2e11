package com.jalvaro.taoshu;

/**
 * Praise info parsed from JSON; field names match the reply keys.
 */
public class BookPraiseInfo {
	public int code;			// 错误码
	public String message;		// 错误提示
	public int praise;			// 赞数
	public int comment;			// 评论数
	/**
	 * 0 means not yet praised, 1 means praised.
	 */
	public int ispraised;		// 该用户有没有赞过
}
