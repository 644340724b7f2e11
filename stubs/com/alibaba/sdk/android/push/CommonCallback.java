// Stands in for Alibaba cloud push's CommonCallback (com.alibaba.sdk.android.push), which no registry serves.
package com.alibaba.sdk.android.push;

public interface CommonCallback {
	public void onSuccess(String response);

	public void onFailed(String errorCode, String errorMessage);
}
