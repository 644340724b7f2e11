package com.jalvaro.taoshu;

import android.os.Bundle;
import android.view.View;

/**
 * Each of the three entries sends its own stats event, then only shows a toast.
 */
public class PermissionsSettingActivity extends BaseActivity implements View.OnClickListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_permissions_setting);
		findViewById(R.id.undoBtn).setOnClickListener(this);
		AppUtils.SetTitle(this, "权限设置");
		
		findViewById(R.id.permissions1).setOnClickListener(this);
		findViewById(R.id.permissions2).setOnClickListener(this);
		findViewById(R.id.permissions3).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) 
	{
		// super.onClick is not called here, so undoBtn is handled by this switch.
		switch(v.getId())
		{
		case R.id.undoBtn:
			finish();
			break;
		case R.id.permissions1: 
			GlobalStats.Stats(mNetHandler, GlobalStats.EventType.Permission1);
			AppUtils.CreateToast(this, "暂未开放,敬请期待"); 
			break;
		case R.id.permissions2: 
			GlobalStats.Stats(mNetHandler, GlobalStats.EventType.Permission2);
			AppUtils.CreateToast(this, "暂未开放,敬请期待"); 
			break;
		case R.id.permissions3: 
			GlobalStats.Stats(mNetHandler, GlobalStats.EventType.Permission3);
			AppUtils.CreateToast(this, "暂未开放,敬请期待"); 
			break;
		}
	}
}
