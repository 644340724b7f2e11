package com.jalvaro.taoshu;

import java.io.Serializable;

public class NotificationMsg implements Serializable 
{
	public int code;
	public String message;
	public int book;
	public int msg;
	public int order;//未读预订单
	public int expire;//预定过期通知
	public int sell;
	public int cloudpush;

	/**
	 * Sum of all six counters, used as the unread total for the notification and the badge.
	 */
	public int Count()
	{
		return book + msg + order + expire + sell + cloudpush;
	}
}
