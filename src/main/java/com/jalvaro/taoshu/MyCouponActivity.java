/*
 * Lists the user's coupons in pages and, when started with canSelect, lets one coupon of the
 * requested type be picked. requestAndWaitDataFromServer clears the list and asks for offset zero;
 * handleGetDiscount appends each reply and showMyCoupons rebuilds the adapter at the scroll spot
 * saved by getListViewCurPosition. onLoadMore asks for the next page at the current size, and
 * mState allows only one pending page request. The pick goes to DataManager at tap time, so the
 * confirm button only closes the screen.
 */
package com.jalvaro.taoshu;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

import me.maxwin.view.XListView;

import org.json.JSONException;
import org.json.JSONObject;

public class MyCouponActivity extends BaseActivity 
		implements XListView.IXListViewListener {
	
	private XListView mListView;		
	private int mLastIndex;
	private int mLastTop;
	/**
	 * None, Can or Loading; onLoadMore requests only in Can, and a reply moves Loading back to
	 * None.
	 */
	private XListView.LoadMoreState mState;
	private MyCouponAdapter mAdapter;
	private ArrayList<MyCoupon> mCouponDatas;
	private ProgressDialog  	mDialog;
	/**
	 * Sent with each request and required of any coupon the user taps.
	 */
	private int 	mCanSelectType;
	private boolean mCanSelect;
	/**
	 * 0 means no coupon is chosen; a missing "dcid" extra also reads as 0.
	 */
	private int 	mSelectCouponID;
	private boolean mIsRefreshOnResume;
	
	private View mLastSelectView;
	
	@Override
	@SuppressLint("ResourceAsColor")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_coupon);
		
		SetTitle("我的优惠");
		
		mListView 	= (XListView)findViewById(R.id.mycouponlist);
		mState		= XListView.LoadMoreState.None;
		mCouponDatas = new ArrayList<MyCoupon>();
		mIsRefreshOnResume = false;
		
		Intent intent = getIntent();		
		// The intent must carry extras; missing keys read as 0 or false.
		Bundle bundle = intent.getExtras();
		mCanSelectType = bundle.getInt("type");
		mSelectCouponID = bundle.getInt("dcid");
		
		mCanSelect = bundle.getBoolean("canSelect");		
		if (mCanSelect)
		{
			this.SetRightTopTv4("确定");			
		}
		
		requestAndWaitDataFromServer();		
		
		GlobalStats.Stats(mNetHandler, GlobalStats.EventType.Coupon);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		if (mIsRefreshOnResume)
		{
			mIsRefreshOnResume = false;
			requestAndWaitDataFromServer();
		}
		
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		switch (v.getId()) {
			case R.id.rightTvBtn4: {
				finish();
				break;
			}
			default:
				break;
		}
		
	}
	
	private void requestAndWaitDataFromServer()
	{
		ShowLoadingHint();
		// Clearing before the offset-zero request makes the reply replace the list instead of
		// adding to it.
		mCouponDatas.clear();
		RequestManager.getdiscount(mNetHandler, mCanSelectType, 0);
	}
	
	@Override
	protected void onBeforeHandleNetMsg(Message msg)
	{
		if (mDialog != null)
		{
			mDialog.dismiss();
			mDialog = null;
		}
		
		if (mState == XListView.LoadMoreState.Loading)
		{
			mState = XListView.LoadMoreState.None;
			mListView.stopLoadMore();
		}
	}
	
	@Override
	protected void onHandleNetMsg(Message msg) throws InstantiationException, IllegalAccessException, ClassNotFoundException, JSONException
	{
		if (msg.what == MsgManager.id_getdiscount)
		{
			handleGetDiscount(msg);
		}
	}
	
	private void handleGetDiscount(Message msg) throws InstantiationException, IllegalAccessException, ClassNotFoundException, JSONException
	{
		String 		resp = (String)msg.obj;
		if (resp != null) {
			MyCoupons data = (MyCoupons)AppUtils.ParseJsonObject("com.jalvaro.taoshu.MyCoupons", new JSONObject(resp));
			// A reply with no "item" array (an error code, or no coupons) adds nothing.
			if (data != null && data.item != null) {
				for (int i = 0; i < data.item.length; i++) {
					MyCoupon c = data.item[i];
					mCouponDatas.add(c);
				}
			}
		}
		// Runs for a null reply too, showing the kept rows or the empty view.
		showMyCoupons();
	}
	
	private void showMyCoupons() {		
		if ((mCouponDatas == null) || (mCouponDatas.size() == 0)) {
			ShowEmpty();
			return ;
		}
		
		ShowContent();
		
		mListView.setXListViewListener(this);
		mListView.setPullRefreshEnable(false);
		// Only a true result enables paging; otherwise mState stays None and onLoadMore ignores
		// pulls.
		if (AppUtils.SetLoadMoreState(this, mListView, mCouponDatas.size())) {
			mState = XListView.LoadMoreState.Can;
		}
		mAdapter = new MyCouponAdapter(this, mCouponDatas);
		mAdapter.SetSelectID(mSelectCouponID);
    	mListView.setAdapter(mAdapter);  
    	mListView.setCacheColorHint(0);
    	// Restores the spot saved before a page load, e.g. row 4 with its top 30 px above the
    	// list.
    	mListView.setSelectionFromTop(mLastIndex, mLastTop);
    	FadeInView(mListView);
    	
    	mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int arg2,long arg3) {
				
				if (mCanSelect == false) {
					return ;
				}

				if ((mCouponDatas == null) || (mCouponDatas.size() == 0)) {
					return ;
				}
				
				//不作数据刷新，只作界面刷新即可
				MyCoupon c = mCouponDatas.get(arg2 - 1);
				// Positions run one ahead of the data index (arg2 - 1 above), so position 1 is
				// mCouponDatas[0].
				if (c.type != mCanSelectType) {
					AppUtils.CreateToast(MyCouponActivity.this, "请选择正确的优惠券类型");
					return ;
				}
								
				MyCouponAdapter.CouponItemView civ = (MyCouponAdapter.CouponItemView)view.getTag();
				
				if (mLastSelectView != null) {
					mLastSelectView.setBackgroundColor(
							MyCouponActivity.this.
							getResources().
							getColor(R.color.zise));
				}
				
				if ((civ == null) || (civ.bg == null) ){
					return ;
				}
				
				// Tapping the chosen coupon again clears the pick everywhere; tapping another
				// makes it the pick and paints its row dark.
				if (mSelectCouponID == c.dcid) {
					mSelectCouponID = 0;
					DataManager.selectCouponID = 0;
					DataManager.selectCouponValue = 0;
					mLastSelectView = null;
				} else {					
					mLastSelectView = civ.bg;
					mLastSelectView.setBackgroundColor(
							MyCouponActivity.this.
							getResources().
							getColor(R.color.shenzise));
					
					DataManager.selectCouponID = c.dcid;
					DataManager.selectCouponValue = c.value;
					mSelectCouponID = c.dcid;
				}
				
				// Redrawing with the new ID lets getView set colors and check marks on all visible
				// rows.
				mAdapter.SetSelectID(mSelectCouponID);
				mAdapter.notifyDataSetChanged();
			}
    		
		});
	}
	
	@Override
	protected void onNetErrorClicked()
	{
		super.onNetErrorClicked();
		requestAndWaitDataFromServer();
	}
	
	@Override
	public void onRefresh() {
	}
	
	@Override
	public void onLoadMore() {
		if (mState == XListView.LoadMoreState.Can)
		{
			getListViewCurPosition();
			mState = XListView.LoadMoreState.Loading;
			// Offset is the count already held: with 10 coupons shown, the next page starts at 10.
			RequestManager.getdiscount(mNetHandler, mCanSelectType, mCouponDatas.size());
		}		
	}
	
	private void getListViewCurPosition()
    {
    	if (mListView != null)
    	{
    		mLastIndex = mListView.getFirstVisiblePosition();
    		View v = mListView.getChildAt(0);
    		mLastTop = (v == null) ? 0 : v.getTop();
    	}
    }
}
