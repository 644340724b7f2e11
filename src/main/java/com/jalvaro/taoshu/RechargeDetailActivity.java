/*
 * Shows recharge records as a list loaded page by page from the server. The first load, and the
 * retry after a network error, clear the list and request from offset 0. Load more requests from
 * the current size. Each reply is appended to mDatas, and showRechargeDetails rebuilds the adapter
 * and restores the saved scroll position. mState moves from None to Can when more may be loaded,
 * to Loading while a page is requested, and back to None when any reply arrives.
 */
package com.jalvaro.taoshu;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import java.util.ArrayList;

import me.maxwin.view.XListView;
import me.maxwin.view.XListView.IXListViewListener;
import me.maxwin.view.XListView.LoadMoreState;

import org.json.JSONException;
import org.json.JSONObject;

public class RechargeDetailActivity extends BaseActivity implements IXListViewListener {

	/*充值详情列表*/
	private XListView mListView;
	private LoadMoreState mState;
	private ArrayList<RechargeRecordInfo> mDatas; // 充值记录数据集合
	
	/**
	 * Scroll position saved before loading more and restored after the adapter is rebuilt. Both
	 * start at 0.
	 */
	private int mLastIndex;
	private int mLastTop;

	@SuppressLint("ResourceAsColor")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recharge_detail);
		
		/* 设置页面标题 */
		SetTitle("充值明细");
		mListView = (XListView) findViewById(R.id.rechargeDetaillist);
		mState = LoadMoreState.None;
		mDatas = new ArrayList<RechargeRecordInfo>();
		
		requestAndWaitDataFromServer(); // 请求数据
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * 从网络请求数据，并等待
	 */
	private void requestAndWaitDataFromServer() {
		ShowLoadingHint(); // 先显示加载提示
		mDatas.clear(); // 先清空数据集合
		// Because the list was just cleared, the offset sent is always 0.
		RequestManager.getrecharge(mNetHandler, mDatas.size());
	}

	/**
	 * 网络错误，用户点击了重新加载
	 */
	@Override
	protected void onNetErrorClicked() {
		// 从网络请求数据，并等待
		requestAndWaitDataFromServer();
	}

	@Override
	protected void onBeforeHandleNetMsg(Message msg) {
		// 1.上拉更多“加载中”文本状态变回提示点击“加载更多”
		if (mState == LoadMoreState.Loading) {
			mState = LoadMoreState.None;
			mListView.stopLoadMore();
		}
	}

	@Override
	protected void onHandleNetMsg(Message msg) throws InstantiationException,
			IllegalAccessException, ClassNotFoundException, JSONException {
		
			if (msg.what == MsgManager.id_getrecharge) {
				handleGetRechargeDetails(msg);
			}
	}

	private void handleGetRechargeDetails(Message msg) throws InstantiationException,
	IllegalAccessException, ClassNotFoundException, JSONException {
	// 解析数据 RechargeRecordInfos
	String response = (String) msg.obj;
	if (response != null) {
		RechargeRecordInfos rris= (RechargeRecordInfos) AppUtils
				.ParseJsonObject(
						"com.jalvaro.taoshu.RechargeRecordInfos",
						new JSONObject(response));
		// A null parse result adds nothing. The list is shown either way, with the empty hint if
		// no records are held.
		if (rris != null) {
			for (int i = 0; i < rris.item.length; i++) {
				mDatas.add(rris.item[i]);
			}
		}
	}

	// 显示充值明细列表
	showRechargeDetails();
   }
	
	/**
	 * 显示充值明细列表
	 */
	private void showRechargeDetails() {
		// 数据为空 显示空提示
		if (mDatas == null || mDatas.size() == 0) {
			ShowEmpty();
			return;
		}
		
		ShowContent();
		// 1.下拉刷新和加载
		mListView.setXListViewListener(this);
		mListView.setPullRefreshEnable(false);
		// 2.设置上拉更多显示
		if (AppUtils.SetLoadMoreState(this, mListView, mDatas.size())) {
			mState = LoadMoreState.Can;
		}
		// 3.设置列表适配器
		RechargeDetailListAdapter adapter = new RechargeDetailListAdapter(this, mDatas);
		mListView.setAdapter(adapter);
		mListView.setCacheColorHint(0);
		mListView.setSelectionFromTop(mLastIndex, mLastTop);

		FadeInView(mListView);
	}
	
	/**
	 * 下拉刷新（已禁用）
	 */
	@Override
	public void onRefresh() {
	}

	/**
	 * 上拉更多
	 */
	@Override
	public void onLoadMore() {
		// 1.点“加载更多”时，请求更多数据
		// 2.“加载更多”没数据
		if (mState == LoadMoreState.Can) {
			// 备份位置
			getListViewCurPosition();
			// 防止快速点击，造成其他状况
			mState = LoadMoreState.Loading;
			
			// The offset is the number of records already held. For example, with 20 loaded the
			// next page starts at 20.
			RequestManager.getrecharge(mNetHandler, mDatas.size());
		}
	}
	
	/**
	 * 从网络回来数据时，备份Listview当前位置
	 */
	private void getListViewCurPosition() {
		if (mListView != null) {
			mLastIndex = mListView.getFirstVisiblePosition();
			View v = mListView.getChildAt(0);
			// Top offset of the first visible child, or 0 when the list has no children.
			mLastTop = (v == null) ? 0 : v.getTop();
			
		}
	}
}
