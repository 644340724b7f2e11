/*
 * Shows a splash screen with the app version, resolves the server domain on a background thread,
 * asks the server for version info, and after a fixed 3-second delay opens MainActivity. The
 * background thread stores the resolved address and a success flag in MainApplication statics,
 * then sends the version request through mNetHandler whether or not the lookup succeeded. Replies
 * come back through that handler. A reply that parses into a VersionInfo sets mHadGetVersion, and
 * every error callback resends the request until that flag is set or the timer has cleared
 * mNetHandler.
 */
package com.jalvaro.taoshu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {

	private VersionInfo		mVi;
	private NetMsgHandler	mNetHandler;
	private boolean			mHadGetVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		setVersion();
		startCheckDomain();
		createNetHandler();

		mHadGetVersion = false;

		// wait 3 second
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Clearing the handler stops onHandleExp from resending getversion once the splash
				// has moved on.
				mNetHandler = null;
				Intent intent = new Intent(SplashActivity.this, MainActivity.class);
				// If no version reply was parsed within the 3 seconds, MainActivity starts without
				// a "versioninfo" extra.
				if (mVi != null) {
					intent.putExtra("versioninfo", mVi);
				}
				startActivity(intent);
				// close self
				finish();
			}
		}, 3000);
	}

	private void setVersion() {
		TextView versionTextView = (TextView) findViewById(R.id.appversion);
		versionTextView.setText("嘟嘟图书v" + AppUtils.GetLocalVersion());
	}

	private void createNetHandler() {
		mNetHandler = new NetMsgHandler(this) {
			@Override
			protected void onHandleMsg(Message msg) throws InstantiationException, IllegalAccessException, ClassNotFoundException, JSONException {
				if (msg.what == MsgManager.id_getversion) {
					handleGetVersion(msg);
				}
			}

			// Each failure sends one more request, with no count limit here, while no VersionInfo
			// has been parsed and the splash is still showing.
			@Override
			protected void onHandleExp(Message msg) {
				// try to resend getversion
				if (mHadGetVersion == false && mNetHandler != null) {
					RequestManager.getversion(mNetHandler);
				}
			}

			@Override
			protected void onBeforeHandle(Message msg) {
			}
		};
	}

	private void handleGetVersion(Message msg) throws InstantiationException, IllegalAccessException, ClassNotFoundException, JSONException {
		String response = (String) msg.obj;
		mVi = (VersionInfo) AppUtils.ParseJsonObject("com.jalvaro.taoshu.VersionInfo",
				new JSONObject(response));
		// A null parse result leaves mHadGetVersion false, so later error callbacks still retry.
		if (mVi != null) {
			mHadGetVersion = true;
		}
	}

	private void startCheckDomain() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					checkDomain();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	private void checkDomain() throws InterruptedException, IOException {
		int tryTimes = 0;
		// At most three lookups: for example, three failures give tryTimes 1, 2, then 3, which is
		// above 2, so the loop logs and stops after two 100 ms sleeps.
		while (true) {
			// check if domain is available
			MainApplication.sDomainIsOk = isDomainAvailable(MainApplication.sDomain);
			if (MainApplication.sDomainIsOk) {
				break;
			}
			tryTimes++;
			if (tryTimes > 2) {
				Debug.LogError("域名解析失败，" + MainApplication.sIp);
				break;
			}
			Thread.sleep(100);
		}
		// Runs even when resolution failed, so the version request is always attempted.
		RequestManager.getversion(mNetHandler);
	}

	private boolean isDomainAvailable(String domain) {
		InetAddress ia;
		boolean bOk = false;
		try {
			ia = InetAddress.getByName(domain);
			// sIp changes only on success, so the failure log prints whatever value it held
			// before.
			MainApplication.sIp = ia.getHostAddress();
			bOk = true;
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return bOk;
	}
}
