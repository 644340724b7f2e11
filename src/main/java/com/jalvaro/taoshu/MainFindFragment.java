/*
 * Fragment for the find tab: onCreateView inflates its layout, then Init looks up two views
 * through mBaseActivity and registers this fragment as their click listener, so Init has to run
 * once those views exist in the activity. onClick sends a user who is not logged in to the login
 * screen. Otherwise it records a stats event and opens either the nearby-books activity or a web
 * view of the shop page.
 */
package com.jalvaro.taoshu;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MainFindFragment extends BaseFragment{

	public MainFindFragment(){
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_find, null);

		return view;
	}
	@Override
	public void Init(BaseActivity activity){
		super.Init(activity);
		mBaseActivity.findViewById(R.id.lonearbook).setOnClickListener(this);
		mBaseActivity.findViewById(R.id.loshop).setOnClickListener(this);
	}
	@Override
	public void onStart(){
		super.onStart();
	}
	@Override
	public void onNetErrorClicked() {

	}
	@Override
	public void onResume(){
		super.onResume();

	}
	private void gotoNearBookActivity(){
		Intent intent = new Intent(mBaseActivity, NearBookActivity.class);
		// REORDER_TO_FRONT brings an existing NearBookActivity to the front instead of stacking a
		// second one.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}
	@Override
	public void onClick(View v) {
		if (!DataManager.Islogined()) {
			AppUtils.GotoLoginActivity(mBaseActivity);
		} else {
			switch (v.getId()) {
			case R.id.lonearbook:
				GlobalStats.Stats(mBaseActivity.mNetHandler,GlobalStats.EventType.Nearby);
				gotoNearBookActivity();
				break;
			case R.id.loshop:
				GlobalStats.Stats(mBaseActivity.mNetHandler,GlobalStats.EventType.Shop);
				AppUtils.GotoWebViewActivity(mBaseActivity, "商店", AppUtils.GetFullUrl("shop.html"));
				break;
			default:
				break;
			}
		}

	}
	
}
