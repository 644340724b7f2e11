// Stands in for Alibaba cloud push's CloudPushService (com.alibaba.sdk.android.push), which no
// registry serves: it records the registration and the bound account and answers success.
package com.alibaba.sdk.android.push;

import android.content.Context;

public class CloudPushService {
	private boolean mRegistered = false;
	private String mAccount;

	/**
	 * Always succeeds at once; real registration can fail.
	 */
	public void register(Context context, CommonCallback callback) {
		mRegistered = true;
		callback.onSuccess("registered");
	}

	public void bindAccount(String account, CommonCallback callback) {
		mAccount = account;
		callback.onSuccess(account);
	}

	public boolean isRegistered() {
		return mRegistered;
	}

	/** The account last bound, or null when none was. */
	public String getBoundAccount() {
		return mAccount;
	}
}
