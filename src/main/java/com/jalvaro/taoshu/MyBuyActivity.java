/*
 * Shows a list of bought books, loaded in pages through RequestManager.getboughtdetails and
 * received as messages on mNetHandler. Each reply's MyBuyBooks items are appended as they are to
 * mBookDatas. showMyBuy then rebuilds the adapter and restores the scroll position saved before
 * the load. mState follows the same cycle as the borrow screen: showMyBuy may set Can, onLoadMore
 * sets Loading and asks from the current row count, and onBeforeHandleNetMsg resets it to None.
 * Tapping a row converts the bought book into BorrowBookData for the detail screen.
 */
package com.jalvaro.taoshu;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

import me.maxwin.view.XListView;

import org.json.JSONException;
import org.json.JSONObject;

public class MyBuyActivity extends BaseActivity implements XListView.IXListViewListener {
	private XListView mListView;
	private int mLastIndex;
	private int mLastTop;
	private XListView.LoadMoreState mState;
	private ArrayList<MyBuyBook> mBookDatas;

	@SuppressLint("ResourceAsColor")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_buy);
		SetTitle("买入记录");
		
		mListView = (XListView) findViewById(R.id.mybuylist);
		mState = XListView.LoadMoreState.None;
		mBookDatas = new ArrayList<MyBuyBook>();
		requestAndWaitDataFromServer();
		GlobalStats.Stats(mNetHandler, GlobalStats.EventType.BuyRecord);
	}

	/**
	 * Returning to this screen does not reload it; the list changes only through the first load, a
	 * retry or a load-more.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	private void requestAndWaitDataFromServer() {
		ShowLoadingHint();
		// Clearing makes the request offset 0, so a retry restarts from the first page.
		mBookDatas.clear();
		RequestManager.getboughtdetails(mNetHandler, mBookDatas.size());	
	}

	@Override
	protected void onNetErrorClicked() {
		requestAndWaitDataFromServer();
	}

	@Override
	protected void onBeforeHandleNetMsg(Message msg) {
		if (mState == XListView.LoadMoreState.Loading) {
			mState = XListView.LoadMoreState.None;
			mListView.stopLoadMore();
		}
	}

	@Override
	protected void onHandleNetMsg(Message msg) throws InstantiationException,
			IllegalAccessException, ClassNotFoundException, JSONException {
		if (msg.what == MsgManager.id_getboughtdetails)
			handleGetBoughtDetails(msg);
	}

	private void handleGetBoughtDetails(Message msg)
			throws InstantiationException, IllegalAccessException,
			ClassNotFoundException, JSONException {
		String response = (String) msg.obj;
		// Items are appended with no name check and no bkid check.
		if (response != null) {
			MyBuyBooks rbs = (MyBuyBooks) AppUtils.ParseJsonObject(
					"com.jalvaro.taoshu.MyBuyBooks", new JSONObject(response));
			if (rbs != null) {
				for (int i = 0; i < rbs.item.length; i++) {
					mBookDatas.add(rbs.item[i]);
				}
			}
		}
		showMyBuy();
	}

	private void showMyBuy() {
		if (mBookDatas == null || mBookDatas.size() == 0) {
			ShowEmpty();
			return;
		}

		ShowContent();
		mListView.setXListViewListener(this);
		mListView.setPullRefreshEnable(false);
		// Can is set only when SetLoadMoreState returns true; otherwise onLoadMore does nothing.
		if (AppUtils.SetLoadMoreState(this, mListView, mBookDatas.size()))
			mState = XListView.LoadMoreState.Can;
		MyBuyBookListAdapter adapter = new MyBuyBookListAdapter(this, mBookDatas);
		mListView.setAdapter(adapter);
		mListView.setCacheColorHint(0);
		mListView.setSelectionFromTop(mLastIndex, mLastTop);
		FadeInView(mListView);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (mBookDatas == null || mBookDatas.size() == 0)
					return;
				// the list view's header takes position 0
				int index = position - 1;
				MyBuyBook data = mBookDatas.get(index);
				if (data != null) {
					// Only fields a purchase supplies are copied. The seller's name and id go into
					// the lend-name and luid slots, and deadline, sell and prices are left unset.
					BorrowBookData bData = new BorrowBookData();
					bData.setBkId(data.bkid);
					bData.setBookName(data.bk_name);
					bData.setAuthorName(data.author);
					bData.setCoverUrl(data.coverurl);
					bData.setLendName(data.sold_name);
					bData.setLuid(data.suid);
					bData.setLocation(data.location);
					AppUtils.GotoDetailedBookActivity(MyBuyActivity.this, bData, false, true);
				}
			}
		});
	}

	@Override
	public void onRefresh() {

	}

	@Override
	public void onLoadMore() {
		// The state leaves Can before sending, so repeated scroll-to-bottom events cannot queue a
		// second request. The offset is the current row count.
		if (mState == XListView.LoadMoreState.Can) {
			getListViewCurPosition();
			mState = XListView.LoadMoreState.Loading;
			RequestManager.getboughtdetails(mNetHandler, mBookDatas.size());
		}
	}

	private void getListViewCurPosition() {
		if (mListView != null) {
			// Saves the first visible row and its pixel top for setSelectionFromTop in showMyBuy;
			// the top is 0 when no child is laid out.
			mLastIndex = mListView.getFirstVisiblePosition();
			View v = mListView.getChildAt(0);
			mLastTop = (v == null) ? 0 : v.getTop();
		}
	}

}
