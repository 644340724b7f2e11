/*
 * Lists books the user has sold, fetched page by page with RequestManager.getsolddetails. onCreate
 * makes the first request, and replies reach onHandleNetMsg through mNetHandler. Their items are
 * appended to mBookDatas, then showMySell rebuilds the adapter and restores the saved scroll
 * position. Tapping a row copies the sale into a LendBookData and opens the detailed book screen,
 * while onLoadMore requests the next page from the current row count.
 */
package com.jalvaro.taoshu;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import java.util.ArrayList;

import me.maxwin.view.XListView;
import me.maxwin.view.XListView.IXListViewListener;
import me.maxwin.view.XListView.LoadMoreState;

import org.json.JSONException;
import org.json.JSONObject;

public class MySellActivity extends BaseActivity implements IXListViewListener {
	private XListView mListView;
	private LoadMoreState mState;
    private int	mLastIndex;
    private int mLastTop;
	/**
	 * Sold books in display order; the adapter reads this same list.
	 */
	private ArrayList<MySellBook>	mBookDatas;
	
	@SuppressLint("ResourceAsColor")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_sell);
		SetTitle("卖出记录");
		
		mListView = (XListView) findViewById(R.id.myselllist);
		mState = LoadMoreState.None;
		mBookDatas = new ArrayList<MySellBook>();
		// Loaded once here rather than in onResume, so returning to the screen keeps the list as
		// it was.
		requestAndWaitDataFromServer();
		GlobalStats.Stats(mNetHandler, GlobalStats.EventType.SellRecord);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private void requestAndWaitDataFromServer(){
		ShowLoadingHint();
		// Cleared first, so the offset sent is 0 and the reply rebuilds the list from its first
		// row.
		mBookDatas.clear();
		RequestManager.getsolddetails(mNetHandler, mBookDatas.size());
	}
	
	@Override
	protected void onNetErrorClicked(){
		requestAndWaitDataFromServer();
	}
	
	@Override
	protected void onBeforeHandleNetMsg(Message msg){
		// Any reply ends a pending load-more, including one that carried no items.
		if(mState == LoadMoreState.Loading){
			mState = LoadMoreState.None;
			mListView.stopLoadMore();
		}
	}
	
	@Override
	protected void onHandleNetMsg(Message msg)throws InstantiationException, IllegalAccessException, ClassNotFoundException, 
													 						JSONException{
		if(msg.what == MsgManager.id_getsolddetails) handleGetSoldDetails(msg);
	}
		
	private void handleGetSoldDetails(Message msg)throws InstantiationException, IllegalAccessException, ClassNotFoundException, 
													JSONException{
		String response = (String) msg.obj;
		if(response != null){
			MySellBooks rbs  = (MySellBooks) AppUtils.ParseJsonObject("com.jalvaro.taoshu.MySellBooks", new JSONObject(response));
			// As on the orders screen, a reply with no item array adds nothing.
			if(rbs != null && rbs.item != null){
				for(int i = 0; i < rbs.item.length; ++i){
					mBookDatas.add(rbs.item[i]);
				}
			}
		}
		// Called even for a null reply, so the loading view gives way to the list or the empty
		// view.
		showMySell();
	}
	
	private void showMySell(){
		// With no rows, the empty view is shown and no adapter or listeners are set.
		if(mBookDatas == null || mBookDatas.size() == 0) {
			this.ShowEmpty();
			return;
		}
		ShowContent();
		mListView.setXListViewListener(this);
		mListView.setPullRefreshEnable(false);
		// Load-more is allowed only when the helper, given the row count, says more rows may
		// follow.
		if(AppUtils.SetLoadMoreState(this, mListView, mBookDatas.size())) 
			mState = LoadMoreState.Can;
		MySellBookListAdapter adapter = new MySellBookListAdapter(this, 
				mBookDatas);
		mListView.setAdapter(adapter);
		mListView.setCacheColorHint(0);
		mListView.setSelectionFromTop(mLastIndex, mLastTop);
		this.FadeInView(mListView);
		
		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				if(mBookDatas == null || mBookDatas.size() == 0) return;
				// list positions are shifted by one for the header view
				MySellBook data = mBookDatas.get(arg2 - 1);
				if(data != null){
					// Sale fields are copied onto a LendBookData, with the buyer's name and id
					// filling the borrow fields.
					LendBookData bData = new LendBookData();
					bData.setBkId(data.bkid);
					bData.setBookName(data.bk_name);
					bData.setAuthorName(data.author);
					bData.setCoverUrl(data.coverurl);
					bData.setBorrowName(data.bought_name);
					bData.setBuid(data.buid);
					bData.setLocation(data.location);
					AppUtils.GotoDetailedBookActivity(MySellActivity.this, bData, false, true);
				}
			}
		});
		
	}
	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
		// Ignored unless a page may follow and none is pending. The offset is the row count: with
		// 10 rows loaded, the request starts at index 10.
		if(mState == LoadMoreState.Can){
			getListViewCurPosition();
			mState = LoadMoreState.Loading;
			RequestManager.getsolddetails(mNetHandler, mBookDatas.size());
		}
	}

	private void getListViewCurPosition(){
	    if (mListView != null) { 
	        mLastIndex = mListView.getFirstVisiblePosition();
	        View v = mListView.getChildAt(0); 
	        // Pixel offset of the first visible row, or 0 when nothing is laid out; showMySell
	        // reapplies it.
	        mLastTop = (v == null) ? 0 : v.getTop();
	    } 
	}
}
