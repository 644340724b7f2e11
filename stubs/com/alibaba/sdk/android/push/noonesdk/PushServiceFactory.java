// Stands in for Alibaba cloud push's PushServiceFactory (com.alibaba.sdk.android.push.noonesdk),
// which no registry serves.
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;

import com.alibaba.sdk.android.push.CloudPushService;

public class PushServiceFactory {
	private static CloudPushService sService;

	public static synchronized void init(Context context) {
		if (sService == null) {
			sService = new CloudPushService();
		}
	}

	public static synchronized CloudPushService getCloudPushService() {
		init(null);
		return sService;
	}
}
