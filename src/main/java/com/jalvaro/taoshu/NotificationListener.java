package com.jalvaro.taoshu;

/**
 * Receives the accumulated unread totals after every poll, including polls with no new items.
 */
public interface NotificationListener 
{
	void onGetMsg(NotificationMsg msg);
}
