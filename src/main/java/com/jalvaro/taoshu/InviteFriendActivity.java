/*
 * Shows the invite screen: it sets the title, makes the activity the click listener for six share
 * buttons and displays the user's invite code from DataManager.myinfo, which must already be
 * loaded. Each click first logs its own stats event through mNetHandler, then shares to WeChat
 * with argument 0 or 1, to QQ or to Qzone, or for the last two buttons only shows a toast saying
 * the feature is still being built.
 */
package com.jalvaro.taoshu;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class InviteFriendActivity extends BaseActivity {
	@SuppressLint("ResourceAsColor")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_friend);
		AppUtils.SetTitle(this, "邀请好友");
		findViewById(R.id.share_weixin).setOnClickListener(this);
		findViewById(R.id.share_friend).setOnClickListener(this);
		findViewById(R.id.share_qq_friend).setOnClickListener(this);
		findViewById(R.id.share_q_zone).setOnClickListener(this);
		findViewById(R.id.share_weibo).setOnClickListener(this);
		findViewById(R.id.share_douban).setOnClickListener(this);
		TextView tView = (TextView)findViewById(R.id.invite_code);
		tView.setText(DataManager.myinfo.invite_code);
	}
	
	@Override
	public void onClick(View view) {
		// The base class's click handling runs before the share buttons are dispatched.
		super.onClick(view);
		switch(view.getId()){
		case R.id.share_weixin:
			GlobalStats.Stats(mNetHandler, GlobalStats.EventType.Invite1);
			ShareLogic.Share2WX(0);
			break;
		case R.id.share_friend:
			GlobalStats.Stats(mNetHandler, GlobalStats.EventType.Invite2);
			ShareLogic.Share2WX(1);
			break;
		case R.id.share_qq_friend:
			GlobalStats.Stats(mNetHandler, GlobalStats.EventType.Invite3);
			ShareLogic.ShareToQQ(this);
			break;
		case R.id.share_q_zone:
			GlobalStats.Stats(mNetHandler, GlobalStats.EventType.Invite4);
			ShareLogic.shareToQzone(this);
			break;
		case R.id.share_weibo:
			GlobalStats.Stats(mNetHandler, GlobalStats.EventType.Invite5);
			AppUtils.CreateToast(this, "攻城狮正在马不停蹄开发中");
			break;
		case R.id.share_douban:
			GlobalStats.Stats(mNetHandler, GlobalStats.EventType.Invite6);
			AppUtils.CreateToast(this, "攻城狮正在马不停蹄开发中");
			break;
		}
	}
}
