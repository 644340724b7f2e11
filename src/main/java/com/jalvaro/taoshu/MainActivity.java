/*
 * Main screen with four tabs, each backed by a fragment declared in the layout. A tab tap updates
 * the tab icons through showFragment and the title bar through setMainTitle or setOtherTitle, then
 * changeFragment swaps the visible fragment, calling UnInit on the old one and Init on the new
 * one. The network callbacks reaching this activity are passed on to the current fragment. For a
 * signed-in user it also uploads the location, starts NotificationService, draws unread badges and
 * binds the uid to the push service. An update dialog appears when the launching Intent carries
 * newer version info.
 */
package com.jalvaro.taoshu;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;

import org.json.JSONException;

public class MainActivity extends BaseActivity{
	/**
	 * Fragment now shown; it receives the forwarded network callbacks and gets UnInit before every
	 * switch.
	 */
	private BaseFragment m_curFragment;
	private Fragment m_hotFragment;
	private Fragment m_myMsgFragment;
	private Fragment m_findFragment;
	private Fragment m_myFragment;
	/**
	 * Icon, label and normal drawable of the selected tab, kept so showFragment can restore that
	 * tab's look when another tab is picked.
	 */
	private ImageView m_lastIV;
	private TextView m_lastTV;
	private int m_lastNormalId;
	private AlertDialog mDialog;
	private NotificationListener mNotificationListener;
	private AlertDialog mUpdateDialog;
	private Downloader mDownloader;
	private CommonCallback mCallback;
	private CloudPushService mPushService;

	@SuppressLint("ResourceAsColor")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
        findViewById(R.id.tuijianBtn).setOnClickListener(this);
        findViewById(R.id.msgBtn).setOnClickListener(this);
        findViewById(R.id.findBtn).setOnClickListener(this);
        findViewById(R.id.meBtn).setOnClickListener(this);
        
        ImageView iView1 = (ImageView)findViewById(R.id.main_icon1);
        TextView tView1 = (TextView)findViewById(R.id.main_icon_tv1);
        // Seeded with the first tab so the first showFragment call has a previous tab to restore;
        // here old and new are the same tab, which just ends up pressed.
        m_lastIV = iView1;
        m_lastTV = tView1;
        m_lastNormalId = R.drawable.ic_main_hot_normal;
        showFragment(iView1, tView1, R.drawable.ic_main_hot_normal, R.drawable.ic_main_hot_press);
        
        FragmentManager fm =  getFragmentManager();
        m_myFragment = fm.findFragmentById(R.id.myFragment);
        m_findFragment = fm.findFragmentById(R.id.findFragment);
        m_myMsgFragment = fm.findFragmentById(R.id.msgFragment);
        m_hotFragment = fm.findFragmentById(R.id.hotFragment);
        // Must be set before changeFragment(1), which calls UnInit on the current fragment.
        m_curFragment = (BaseFragment) m_hotFragment;
        
        setMainTitle(getResources().getString(R.string.app_name));
        changeFragment(1);
        
        if (DataManager.Islogined()) {
            updateLocation();
        	startMsgService();
    		// Sets the cloud push counter to zero before the badges are drawn.
    		DataManager.myinfo.mNotificationMsg.cloudpush = 0;
    		setMainRedPoint(DataManager.myinfo.mNotificationMsg);
    		
    		mPushService = PushServiceFactory.getCloudPushService();
    		mCallback = new CommonCallback() {
    			@Override
    			public void onSuccess(String response) {
    			}
    			@Override
    			public void onFailed(String errorCode, String errorMessage) {
    				// A failed bind starts another bind with the same callback, so binding is
    				// tried again after each failure.
    				mPushService.bindAccount(String.valueOf(DataManager.myinfo.uid), mCallback);
    			}
    		};
    		mPushService.bindAccount(String.valueOf(DataManager.myinfo.uid), mCallback);
        }
        
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        
        // Stored on MainApplication so other classes can use the screen size and density without a
        // display reference.
        MainApplication.sDensity = dm.density;
        MainApplication.sScreenWidth = dm.widthPixels;
        MainApplication.sScreenHeight = dm.heightPixels;

        // Registered with NotificationService in onResume and removed in onPause, so badges are
        // updated only while this screen is in the foreground.
        mNotificationListener = new NotificationListener() {
			@Override
			public void onGetMsg(NotificationMsg msg) {
				setMainRedPoint(msg);
			}
		};
        
        showUpdate();
        registerScreenActionReceiver();
	}
	
	/**
	 * The messages badge shows msg, and the me badge shows the sum of book, expire, order and
	 * sell; for example 1, 0, 2 and 0 give 3.
	 */
	private void setMainRedPoint(NotificationMsg msg) {
		TextView tv = (TextView)findViewById(R.id.msgRedPoint);
		SetRedPoint(tv, msg.msg, false);
		
		tv = (TextView)findViewById(R.id.myRedPoint);
		int tmpCount = msg.book + msg.expire + msg.order + msg.sell;
		SetRedPoint(tv, tmpCount, false);
	}
	
	private void registerScreenActionReceiver() {
		IntentFilter mScreenActionFilter = new IntentFilter();
		mScreenActionFilter.addAction(Intent.ACTION_SCREEN_OFF);
		mScreenActionFilter.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(mReceiver, mScreenActionFilter);
	}
	
	/**
	 * Passes the screen-off and screen-on state on to NotificationService. It is registered in
	 * onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
				Debug.LogError("ACTION_SCREEN_OFF...");
				NotificationService.SetScreenLockState(true);
			}
			else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
				Debug.LogError("ACTION_SCREEN_ON...");
				NotificationService.SetScreenLockState(false);
			}
		}
	};
	
	private void showUpdate() {
		Intent intent = getIntent();
		
		// Only a launch Intent with the "versioninfo" extra can show the update dialog.
		if (!intent.hasExtra("versioninfo")) return;
		
		final VersionInfo vi = intent.getParcelableExtra("versioninfo");
		String curVersion = AppUtils.GetLocalVersion();
		if (AppUtils.CompareVersion(vi.version, curVersion))
		{ // 服务器版本高于本地版本
			//弹出对话框
			android.view.View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mUpdateDialog != null) {
						mUpdateDialog.dismiss();
						mUpdateDialog = null;
					}
					switch(v.getId()) {
						case R.id.doubleBtn2:
							mDownloader = new Downloader();
							mDownloader.Start(vi.url, vi.md5, mNetHandler);
							break;
					}
				}
			};
			
			String text = "检测到新版本,大小为:"+vi.size+"\n更新介绍:\n"+ vi.intro;
			mUpdateDialog = AppUtils.CreateDialog(this, text, "取消", "更新", listener, null);
		}
	}
	
	private void startMsgService() {
		Intent intent = new Intent(this,NotificationService.class);
		NotificationService.Start();
		startService(intent);
	}
	 
	@Override
	public void onResume() {
		super.onResume();
		NotificationService.SetListener(mNotificationListener);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		NotificationService.RemoveListener(mNotificationListener);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}
	
	@Override
	public void onClick(View v) {
		// Each tab case follows the same order: restyle the tab icons, set the title, switch the
		// fragment, then record a stats event.
		switch(v.getId()) {
		case R.id.tuijianBtn:
			ImageView iView1 = (ImageView)findViewById(R.id.main_icon1);
	        TextView tView1 = (TextView)findViewById(R.id.main_icon_tv1);
	        showFragment(iView1, tView1, R.drawable.ic_main_hot_normal, R.drawable.ic_main_hot_press);
	        setMainTitle(getResources().getString(R.string.app_name));
	        changeFragment(1);
	        GlobalStats.Stats(mNetHandler, GlobalStats.EventType.MainHot);
			break;
		case R.id.msgBtn:
			ImageView iView2 = (ImageView)findViewById(R.id.main_icon2);
	        TextView tView2 = (TextView)findViewById(R.id.main_icon_tv2);
	        showFragment(iView2, tView2, R.drawable.ic_main_msg_normal, R.drawable.ic_main_msg_press);
	        // Opening the messages or me tab cancels every notification this app has posted.
	        cancelAllNotification();
	        setOtherTitle("消息", R.drawable.ic_invite_friends);
	        changeFragment(2);
	        GlobalStats.Stats(mNetHandler, GlobalStats.EventType.MainMsg);
			break;
		case R.id.findBtn:
			ImageView iView3 = (ImageView)findViewById(R.id.main_icon3);
	        TextView tView3 = (TextView)findViewById(R.id.main_icon_tv3);
	        showFragment(iView3, tView3, R.drawable.ic_main_find_normal, R.drawable.ic_main_find_press);
	        setOtherTitle("发现", 0);
	        changeFragment(3);
	        GlobalStats.Stats(mNetHandler, GlobalStats.EventType.MainFind);
			break;
		case R.id.meBtn:
			ImageView iView4 = (ImageView)findViewById(R.id.main_icon4);
	        TextView tView4 = (TextView)findViewById(R.id.main_icon_tv4);
	        showFragment(iView4, tView4, R.drawable.ic_main_me_normal, R.drawable.ic_main_me_press);
	        cancelAllNotification();
	        setOtherTitle("我的", R.drawable.ic_invite_friends);
	        changeFragment(4);
	        GlobalStats.Stats(mNetHandler, GlobalStats.EventType.MainMy);
			break;
		}
	}
	
	private void cancelAllNotification() {
		NotificationManager nm = (NotificationManager) MainApplication.scontext.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
	}

	private void showFragment(ImageView iv, TextView tv, int lastNormalId, int lastPressId) {
		// Restores the old tab's normal drawable and menu text color, then records the new tab and
		// marks it with the pressed drawable and seagreen text; lastNormalId is kept for the next
		// switch.
		m_lastIV.setBackgroundResource(m_lastNormalId);
		m_lastTV.setTextColor(getResources().getColor(R.color.mainMenuName));
		m_lastIV = iv;
		m_lastTV = tv;
		m_lastNormalId = lastNormalId;
		m_lastIV.setBackgroundResource(lastPressId);
		m_lastTV.setTextColor(getResources().getColor(R.color.seagreen));
	}
	
	//page index 1-4
	private void changeFragment(int pIndex) {
	
		// The old fragment is UnInit before the transaction and the new one gets Init after
		// commit; an index outside 1-4 hides all four and calls Init again on the same fragment.
		m_curFragment.UnInit();
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		
		// All four are hidden first, so after one show exactly one fragment is visible.
		hideFragment(transaction);
		
		switch(pIndex) {
		case 1:
			transaction.show(m_hotFragment);
			m_curFragment = (BaseFragment) m_hotFragment;
			break;
		case 2:
			transaction.show(m_myMsgFragment);		
			m_curFragment = (BaseFragment) m_myMsgFragment;
			break;
		case 3:
			transaction.show(m_findFragment);
			m_curFragment = (BaseFragment) m_findFragment;
			break;
		case 4:
			transaction.show(m_myFragment);
			m_curFragment = (BaseFragment) m_myFragment;
			break;
		} 
		
		transaction.commit();
		m_curFragment.Init(this);
	}
	
	private void hideFragment(FragmentTransaction transaction) {
		if (m_hotFragment != null) transaction.hide(m_hotFragment);
		if (m_myMsgFragment != null) transaction.hide(m_myMsgFragment);
		if (m_findFragment != null) transaction.hide(m_findFragment);
		if (m_myFragment != null) transaction.hide(m_myFragment);
	}
	
	@Override
	protected void onBeforeHandleNetMsg(Message msg) {
		// Any network message closes the checksum-failure dialog if it is still open.
		if (mDialog != null) {
	    	mDialog.dismiss();
	    	mDialog = null;
		}
		
		m_curFragment.onBeforeHandleNetMsg(msg);
	}
	
	@Override
	protected void onHandleNetMsg(Message msg) throws InstantiationException, IllegalAccessException, ClassNotFoundException, JSONException {
		// Every message reaches the current fragment first; the activity itself acts only on
		// position-upload and checksum-failure results.
		m_curFragment.onHandleNetMsg(msg);
		if (msg.what == MsgManager.id_uploadpos) {
			handleUploadPos(msg);
		}
		
		// A downloaded file whose checksum does not match leads to a one-button dialog that the
		// button or any key closes.
		if (msg.what == MsgManager.id_md5error) {
			mDialog = AppUtils.CreateDialog(this, "更新失败，请到应用宝重新下载", "", "确定", 
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mDialog != null) {
								mDialog.dismiss();
								mDialog = null;
							}
						}
					},
					new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							// The key is consumed only if the dialog was still open; otherwise it
							// passes on.
							boolean ret = false;
							if (mDialog == null) ret = false;
							else { // 处理掉
								mDialog.dismiss();
								mDialog = null;
								ret = true;
							}
							return ret;
						}
					}
					);
		}
	}
	
	private void handleUploadPos(Message msg) {
		// A failed position upload is only logged; nothing is retried or shown.
		NetResponseResult ret = ParseResponseResult(msg);
		if (ret.code != NetResponseResult.Result_E.Ok) {
			Debug.LogError(ret.toString());
		}
	}

	@Override
	protected void onHandleNetExp(Message msg) {
		m_curFragment.onHandleNetExp(msg);
	}

	@Override
	protected void onNetErrorClicked() {
		m_curFragment.onNetErrorClicked();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back moves the task to the background instead of finishing, so this activity and its
			// fragments stay alive.
			moveTaskToBack(false);
			ret = true;
		}
		else ret = super.onKeyDown(keyCode, event);
		return ret;
	}
	
	/**
	 * Hides search; resid 0 hides the add button, while any other value shows the add icon with
	 * that drawable; the text title is then shown.
	 */
	private void setOtherTitle(String title, int resid) {
		View rightView = findViewById(R.id.mainSearchBtn); 
		rightView.setVisibility(View.INVISIBLE);
		
		if (resid == 0) {
			rightView = findViewById(R.id.mainAddBtn);
			rightView.setVisibility(View.INVISIBLE);
		}
		else {
			rightView = findViewById(R.id.mainAddBtnIcon);
			rightView.setVisibility(View.VISIBLE);
			rightView.setBackgroundResource(resid);
		}
		
		TextView tv = (TextView)findViewById(R.id.mainTitle);
		tv.setVisibility(View.VISIBLE);
		tv.setText(title);
	}
	
	/**
	 * Used by the first tab: search and add come back with the default icon, and the text title is
	 * hidden.
	 */
	private void setMainTitle(String title) {
		View rightView = findViewById(R.id.mainSearchBtn);
		rightView.setVisibility(View.VISIBLE);
		
		rightView = findViewById(R.id.mainAddBtn);
		rightView.setVisibility(View.VISIBLE);
		
		rightView = findViewById(R.id.mainAddBtnIcon);
		rightView.setVisibility(View.VISIBLE);
		rightView.setBackgroundResource(R.drawable.ab);
		
		TextView tv = (TextView)findViewById(R.id.mainTitle);
		tv.setVisibility(View.INVISIBLE);
	}
	
	private void updateLocation() {
        AliLocation al = new AliLocation();
        al.SetCallbackListener(new OnLocationCallbackListener() {
			@Override
			public void onLocationCallback(int state, String addr, double longitude, double latitude) {
				// Only state 0 uploads the address and coordinates, sent as strings; any other
				// state is dropped.
				if (state == 0) {
	            	RequestManager.uploadpos(mNetHandler, addr, String.valueOf(longitude), String.valueOf(latitude));
				}
			}
		});
        al.Start();
	}
}
