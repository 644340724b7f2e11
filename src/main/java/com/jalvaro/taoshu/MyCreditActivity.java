/*
 * Shows the credit score and the borrowing limit passed in by the launching intent, then loads the
 * credit history page by page into a list. Each reply is appended to mCreditData and the list is
 * rebuilt at the scroll spot saved before the request; onLoadMore asks for the next page at the
 * current size, allowed only while mState is Can. An empty history leaves the list untouched.
 * Network failures are shown as a toast.
 */
package com.jalvaro.taoshu;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import me.maxwin.view.XListView;

import org.json.JSONException;
import org.json.JSONObject;

public class MyCreditActivity extends BaseActivity implements View.OnClickListener,XListView.IXListViewListener {
	
	private XListView mListView;
	private ArrayList<MyCreditItem> mCreditData;
	private int mLastIndex;
	private int mLastTop;
	private XListView.LoadMoreState mState;
	
	@Override
	@SuppressLint("ResourceAsColor")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_credit);
		
		mLastIndex = 0;
		mLastTop   = 0;
		mState 	   = XListView.LoadMoreState.None;
		
		// The intent must carry extras; a missing "credit" or "borrow_cnt" reads as 0.
		int credit = this.getIntent().getExtras().getInt("credit");
		TextView tv = (TextView)findViewById(R.id.mycredit);
		tv.setText(String.valueOf(credit));
		
		int borrow_cnt = this.getIntent().getExtras().getInt("borrow_cnt"); 
		TextView tv1 = (TextView)findViewById(R.id.maxborrow);
		tv1.setText("目前信用最多可借"+borrow_cnt+"本");
		
		findViewById(R.id.undoBtn).setOnClickListener(this);	
		
		mListView = (XListView)findViewById(R.id.creditlist);
		
		AppUtils.SetTitle(this, "我的信用");
		this.SetRightTopTv4("规则");
		
		mCreditData = new ArrayList<MyCreditItem>();
		RequestManager.getcreditdetail(mNetHandler, mCreditData.size());	
		
		GlobalStats.Stats(mNetHandler, GlobalStats.EventType.Credit);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onBeforeHandleNetMsg(Message msg)
	{
	}
	
	@Override
	protected void onHandleNetMsg(Message msg) throws InstantiationException, IllegalAccessException, ClassNotFoundException, JSONException
	{
		// Load-more is ended here, before dispatch, since onBeforeHandleNetMsg is empty, so
		// handleGetCredit can set Can again.
		if (mState == XListView.LoadMoreState.Loading) {
			mState = XListView.LoadMoreState.None;
			mListView.stopLoadMore();
		}
		
		if (msg.what == MsgManager.id_getcreditdetail)
		{
			handleGetCredit(msg);
		}
	}
	
	@Override
	protected void onHandleNetExp(Message msg)
	{
		AppUtils.CreateToast(this, R.string.networkhint1);
	}
	
	/**
	 * Empty and without a call to the base version, so tapping the network error view does nothing
	 * on this screen.
	 */
	@Override
	protected void onNetErrorClicked()
	{
		
	}
	
	private void handleGetCredit(Message msg) throws InstantiationException, IllegalAccessException, ClassNotFoundException, JSONException {
		String resp = (String)msg.obj;
		if (resp != null)
		{
			MyCreditItems myCredits = 
					(MyCreditItems)AppUtils.ParseJsonObject("com.jalvaro.taoshu.MyCreditItems", new JSONObject(resp));
			if (myCredits != null && myCredits.item != null) {
				for (int i = 0; i < myCredits.item.length; i++) {
					mCreditData.add(myCredits.item[i]);
				}
			}
		}
		// Runs for a null reply too; with no items collected the method below returns at once.
		showMyCreditList();
	}
	
	private void showMyCreditList() {
		if(mCreditData.size() == 0)
			return;
		if (AppUtils.SetLoadMoreState(this, mListView, mCreditData.size())) {
			mState = XListView.LoadMoreState.Can;
		}
		mListView.setPullRefreshEnable(false);
		mListView.setXListViewListener(this);
		MyCreditListAdapter adapter = new MyCreditListAdapter(this, mCreditData);
		mListView.setAdapter(adapter);
		mListView.setCacheColorHint(0);
		mListView.setSelectionFromTop(mLastIndex, mLastTop);
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.undoBtn: {
			finish();
			break;
		}
		case R.id.rightTvBtn4: {
			// Opens the rules page built from credit.html in the web view screen.
			AppUtils.GotoWebViewActivity(this, "信用规则", AppUtils.GetFullUrl("credit.html"));
			break;
		}
		}
	}
	
	@Override
	public void onRefresh() {
		
	}
	
	@Override
	public void onLoadMore() {
		if (mState == XListView.LoadMoreState.Can) {
			getListViewCurPosition();
			mState = XListView.LoadMoreState.Loading;		
			// Offset is the number of records held, e.g. 20 when 20 are shown.
			RequestManager.getcreditdetail(mNetHandler, mCreditData.size());
		}
	}

	private void getListViewCurPosition() {
		if (mListView != null) {
			mLastIndex = mListView.getFirstVisiblePosition();
			View v = mListView.getChildAt(0);
			mLastTop = (v == null) ? 0 : v.getTop();
		}
	}
}
