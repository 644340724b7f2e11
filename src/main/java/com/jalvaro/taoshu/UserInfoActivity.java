/*
 * Shows the signed-in user's profile from DataManager.myinfo and opens a setting screen for each
 * row tapped. onCreate wires the rows and fills in the phone number once. onResume refills the
 * portrait, nickname and real-name state each time the screen returns, so changes made on the
 * setting screens show up. Tapping the phone row enough times can turn on a developer mode, whose
 * button appears only from the next onCreate.
 */
package com.jalvaro.taoshu;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class UserInfoActivity extends Activity implements View.OnClickListener{
	private TextView mNickNameTextView;
	private TextView mRealNameTextView;
	private TextView mCertTextView;
	private int mCounter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info);
		
		findViewById(R.id.undoBtn).setOnClickListener(this);
		findViewById(R.id.lotouxiang).setOnClickListener(this);
		findViewById(R.id.lonicheng).setOnClickListener(this);
		findViewById(R.id.loshoujihaoma).setOnClickListener(this);
		
		mNickNameTextView = (TextView) findViewById(R.id.nicheng);
		mRealNameTextView = (TextView) findViewById(R.id.xingming);
		mCertTextView = (TextView) findViewById(R.id.shimingrenzheng);
		TextView phone = (TextView) findViewById(R.id.shoujihaoma);
		phone.setText(DataManager.myinfo.mobile);
		
		AppUtils.SetTitle(this, "用户信息");
		
		showChangeHeadBtn();
		
		if (MainApplication.sIsDevEnv) {
			View devView = findViewById(R.id.devBtn);
			devView.setVisibility(View.VISIBLE);
			devView.setOnClickListener(this);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		int id = AppUtils.GetPortraitId(DataManager.myinfo.headurl);
		findViewById(R.id.userInfoPortrait).setBackgroundResource(id);
		
		
		// Uncertified users can tap the name and certification rows to certify. Once certified,
		// the listeners are removed and the arrows hidden, so those rows no longer react.
		if (!DataManager.myinfo.isRealNameCert()) {
			mRealNameTextView.setText("未认证");
			mCertTextView.setText("未认证");
			findViewById(R.id.loxingming).setOnClickListener(this);
			findViewById(R.id.loshimingrenzheng).setOnClickListener(this);
		} else {
			mRealNameTextView.setText(DataManager.myinfo.realname);
			mCertTextView.setText("已认证");
			findViewById(R.id.loxingming).setOnClickListener(null);
			findViewById(R.id.loshimingrenzheng).setOnClickListener(null);
			
			// Hide right arrow
			findViewById(R.id.name1_right_arrow).setVisibility(View.INVISIBLE);
			findViewById(R.id.name2_right_arrow).setVisibility(View.INVISIBLE);
		}
		mNickNameTextView.setText(DataManager.myinfo.username);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.undoBtn:
			finish();
			break;
		case R.id.lotouxiang:
			AppUtils.GotoActivity(this, PortraitSettingActivity.class);
			break;
		case R.id.lonicheng:
			AppUtils.GotoActivity(this, NickNameSettingActivity.class);
			break;
		case R.id.loxingming:
			AppUtils.GotoActivity(this, RealNameCertActivity.class);
			break;
		case R.id.loshimingrenzheng:
			AppUtils.GotoActivity(this, RealNameCertActivity.class);
			break;
		case R.id.loshoujihaoma:
			mCounter++;
			// Needs at least 10 taps during this screen's lifetime and a uid below 10000 from
			// TryGetMyUid. The counter is never reset, so every later tap shows the toast again.
			if (DataManager.TryGetMyUid(10000) < 10000 && mCounter >= 10) {
				MainApplication.sIsDevEnv = true;
				AppUtils.CreateToast(this, "进入开发模式");
			}
			break;
		case R.id.devBtn:
			AppUtils.GotoActivity(this, StatsDisplayActivity.class);
		default:
			break;
		}
	}

	/**
	 * Flips the view's current visibility; because onCreate calls it once, it inverts whatever the
	 * layout set.
	 */
	private void showChangeHeadBtn() {
		View lo = findViewById(R.id.lotouxiangxuanzhe);
		int state = lo.getVisibility();
		if(state == View.VISIBLE){
			lo.setVisibility(View.GONE);
		}else{
			lo.setVisibility(View.VISIBLE);
		}
	}
	
}
