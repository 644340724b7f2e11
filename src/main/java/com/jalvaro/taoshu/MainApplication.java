/*
 * Sets up process-wide state when the app starts: server address, screen metrics that MainActivity
 * fills in later, and an application Context for code that has none of its own. onCreate registers
 * the push channel, installs a crash handler, starts logging and the cover loader, and then
 * restores the saved user from "people". FriendManager is initialised here only when that user
 * counts as signed in.
 */
package com.jalvaro.taoshu;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;

public class MainApplication extends Application{
	public static String sDomain = "www.shelfapp.example";
	public static String sIp = "203.0.113.10";
	public static boolean sIsDevEnv;
	
	public static boolean sDomainIsOk = false;
	/**
	 * Written by MainActivity.onCreate from the display metrics; they stay zero until then.
	 */
	public static float sDensity; 
	public static int sScreenHeight;
	public static int sScreenWidth;
	
	/**
	 * Set first in onCreate so every later step and other classes can rely on it.
	 */
	public static Context scontext;
	@Override
	public void onCreate() {
		scontext = this;
		sIsDevEnv = false;
		// The server setting points the app at another server; the fixed address is only the default.
		String server = System.getProperty("taoshu.server");
		if (server != null) sIp = sDomain = server;
		
		super.onCreate();
		
		initCloudChannel(this);
		
		Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());

		Debug.Init(this);
		
		BookCoverManager.Init(new Handler());
		DataManager.myinfo = (People)AppUtils.ReadObj(this, "people");
		if (DataManager.Islogined()) {
			FriendManager.Init(this); // init
			Debug.Log("uid, "+DataManager.myinfo.uid);
		}	
		else Debug.Log("未登录");

		Log.e("iread", "iread start.........");
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
		Log.e("iread", "stop iread");
	}
	
	/**
	 * The registration result is only logged; a failure is not retried here.
	 */
	private void initCloudChannel(Context applicationContext) {
		PushServiceFactory.init(applicationContext);
		CloudPushService pushService = PushServiceFactory.getCloudPushService();
		pushService.register(applicationContext, new CommonCallback() {
			@Override
			public void onSuccess(String response) {
				Log.d("aliyunpush", "init cloudchannel success");
			}
			@Override
			public void onFailed(String errorCode, String errorMessage) {
				Log.d("aliyunpush", "init cloudchannel failed -- errorcode:" + errorCode + " -- errorMessage:" + errorMessage);
			}
		});
	}
}
