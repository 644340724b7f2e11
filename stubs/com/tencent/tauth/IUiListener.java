// Stands in for the QQ SDK's IUiListener (com.tencent.tauth), which no registry serves.
package com.tencent.tauth;

public interface IUiListener {
	public void onComplete(Object response);

	public void onError(UiError error);

	public void onCancel();
}
