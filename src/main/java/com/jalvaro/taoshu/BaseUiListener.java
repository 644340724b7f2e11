package com.jalvaro.taoshu;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

/**
 * Listener for QQ and Qzone shares; it only logs the outcome.
 */
public class BaseUiListener implements IUiListener {

	/**
	 * Nothing is retried or shown to the user. Every outcome is only logged.
	 */
	@Override
	public void onComplete(Object response) {
		Debug.Log("qq share complete, " + response);
	}

	@Override
	public void onError(UiError e) {
		Debug.Log("qq share error, " + e.errorCode + ", " + e.errorMessage);
	}

	@Override
	public void onCancel() {
		Debug.Log("qq share cancel");
	}
}
