/*
 * A Handler whose handleMessage ignores every message.
 */
package com.jalvaro.taoshu;

import android.os.Handler;
import android.os.Message;

public class MsgHandler extends Handler {

	public MsgHandler() {

	}

	@Override
	public void handleMessage(Message msg) {

	}
}
