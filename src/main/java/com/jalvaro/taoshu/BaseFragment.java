/*
 * Fragment base carrying the same network and click hooks as BaseActivity, all empty here; Init
 * records the owning activity and marks the fragment active, while UnInit only clears the flag.
 */
package com.jalvaro.taoshu;

import android.app.Fragment;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import org.json.JSONException;

public class BaseFragment extends Fragment implements View.OnClickListener {
	
	protected BaseActivity mBaseActivity;
	protected boolean mIsActive;
	
	public void Init(BaseActivity activity) {
		mIsActive = true;
		mBaseActivity = activity;
	}
	
	public void UnInit() {
		mIsActive = false;
	}
	
	public void Update() {}
	
	@Override
	public void onClick(View v) {}
	
	/**
	 * Returns false, leaving the key unhandled, unless a subclass overrides it.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
	
	public void onBeforeHandleNetMsg(Message msg) {}
	
	public void onHandleNetMsg(Message msg) throws InstantiationException, IllegalAccessException, ClassNotFoundException, JSONException {}
	
	public void onHandleNetExp(Message msg) {}
	
	public void onNetErrorClicked() {}
}
