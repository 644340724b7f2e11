/*
 * Lists the books the user has lent out, loaded page by page, and opens a book's detail screen on
 * tap. requestAndWaitDataFromServer clears the list and asks for offset zero; handleGetBooks turns
 * each reply item into a LendBookRecordData via addOneBook, and showMyLend rebuilds the adapter at
 * the scroll spot saved by getListViewCurPosition. onLoadMore requests the next page at the
 * current size while mState is Can.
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

public class MyLendActivity extends BaseActivity 
		implements XListView.IXListViewListener {

	private XListView mListView;
	private ArrayList<BaseBookData> mBookDatas;
	
	private int mLastIndex;
	private int mLastTop;
	private XListView.LoadMoreState mState;
	
	@Override
	@SuppressLint("ResourceAsColor")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_lend);
		
		SetTitle("借出记录");

		mListView 	= (XListView)findViewById(R.id.mylendlist);
		mState		= XListView.LoadMoreState.None;
		mBookDatas  = new ArrayList<BaseBookData>();
		
		requestAndWaitDataFromServer();
		
		GlobalStats.Stats(mNetHandler, GlobalStats.EventType.LendRecord);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	private void requestAndWaitDataFromServer()
	{
		ShowLoadingHint();
		mBookDatas.clear();
		// The list was just cleared, so this size is always 0.
		RequestManager.getlenddetails(mNetHandler, mBookDatas.size());
	}
	
	@Override
	protected void onNetErrorClicked()
	{
		super.onNetErrorClicked();
		requestAndWaitDataFromServer();
	}
	
	@Override
	protected void onBeforeHandleNetMsg(Message msg)
	{
		if (mState == XListView.LoadMoreState.Loading)
		{
			// Resetting to None before the reply is handled lets showMyLend decide again whether
			// more pages exist.
			mState = XListView.LoadMoreState.None;
			mListView.stopLoadMore();
		}
	}
	
	@Override
	protected void onHandleNetMsg(Message msg) throws InstantiationException, IllegalAccessException, ClassNotFoundException, JSONException
	{
		if (msg.what == MsgManager.id_getlenddetails)
		{
			handleGetBooks(msg);
		}
	}
	
	private void handleGetBooks(Message msg) throws InstantiationException, IllegalAccessException, ClassNotFoundException, JSONException
	{
		String 		resp = (String)msg.obj;
		if (resp != null) {
			// A reply with no "item" array adds nothing.
			MyLendBooks rbs = (MyLendBooks)AppUtils.ParseJsonObject("com.jalvaro.taoshu.MyLendBooks", new JSONObject(resp));
			if (rbs != null && rbs.item != null) {
				for (int i = 0; i < rbs.item.length; i++) {
					MyLendBook b = rbs.item[i];
					addOneBook(b);
				}
			}
		}	
		showMyLend();
	}
	
	private void addOneBook(MyLendBook b) {
		// Items without a book name are skipped, and they do not count toward the offset of the
		// next page request.
		if ((b.bk_name == null) || (b.bk_name.isEmpty())) {
			return ;
		}
		
		LendBookRecordData lb = new LendBookRecordData();   
		lb.setBkId(b.bkid);
		lb.setBookName(b.bk_name);		
		lb.setAuthorName(b.author);
		lb.setBuid(b.buid);
		lb.setBorrowName(b.borw_name);
		lb.setCoverUrl(b.coverurl);
		lb.setLocation(b.location);
		// The lend time string is formatted by AppUtils.toTimes before storage.
		lb.SetLendTime(AppUtils.toTimes(b.lend_time));
		mBookDatas.add(lb);
	}
		
	private void showMyLend() {		
		if ((mBookDatas == null) || (mBookDatas.size() == 0)) {
			ShowEmpty();
			return ;
		}
		ShowContent();
		
		mListView.setXListViewListener(this);
		mListView.setPullRefreshEnable(false);
		if (AppUtils.SetLoadMoreState(this, mListView, mBookDatas.size())) {
			mState = XListView.LoadMoreState.Can;
		}
		// No right-button listener is given for these rows.
		MyLendBookListAdapter adapter = new MyLendBookListAdapter(this, mBookDatas, null);
    	mListView.setAdapter(adapter);  
    	mListView.setCacheColorHint(0);
    	mListView.setSelectionFromTop(mLastIndex, mLastTop);
    	FadeInView(mListView);
    	
    	mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int arg2, long arg3) {
				if ((mBookDatas == null) || (mBookDatas.size() == 0)) {
					return ;
				}
				
				// Positions run one ahead of the data index, so position 1 maps to mBookDatas[0];
				// the cast holds because addOneBook adds only LendBookRecordData.
				LendBookRecordData c = (LendBookRecordData)mBookDatas.get(arg2 - 1);
				if (c != null) {
					AppUtils.GotoDetailedBookActivity(MyLendActivity.this, c, false, true);
				}	
			}
		});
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
			// Offset is the number of kept records, e.g. 15 when 15 are shown.
			RequestManager.getlenddetails(mNetHandler, mBookDatas.size());
		}		
	}
	
	private void getListViewCurPosition()
    {
    	if (mListView != null)
    	{
    		mLastIndex = mListView.getFirstVisiblePosition();
    		View v = mListView.getChildAt(0);
    		// The first child's top offset, or 0 when the list has no child, is what
    		// setSelectionFromTop restores.
    		mLastTop = (v == null) ? 0 : v.getTop();
    	}
    }
}
