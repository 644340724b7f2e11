// Stands in for the QQ SDK's Tencent (com.tencent.tauth), which no registry serves. QQ isn't
// installed: a share is only recorded, and the listener is told it was cancelled.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Tencent {
	/** The last share's params and target ("qq" or "qzone"), for inspection. */
	public static Bundle sLastShareParams;
	public static String sLastShareTarget;

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		share("qq", params, listener);
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		share("qzone", params, listener);
	}

	private void share(String target, Bundle params, IUiListener listener) {
		sLastShareTarget = target;
		sLastShareParams = params;
		if (listener != null) {
			// Synchronous here; the QQ SDK answers after QQ returns.
			listener.onCancel();
		}
	}
}
