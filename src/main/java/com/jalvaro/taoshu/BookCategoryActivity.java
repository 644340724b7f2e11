/*
 * Lists the books of one category, paged in from the server. onCreate reads the category name and
 * id from the intent, shows the loading hint and requests offset 0. Each reply is parsed,
 * deduplicated into mBookData and the whole list is rebound with its scroll position restored;
 * further pages use the current book count as offset.
 */
package com.jalvaro.taoshu;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

import me.maxwin.view.XListView;

import org.json.JSONException;
import org.json.JSONObject;

public class BookCategoryActivity extends BaseActivity implements View.OnClickListener, XListView.IXListViewListener{
	
	private String mCName;
	private int mCId;
	/**
	 * True until the list has faded in once, so later pages do not repeat the fade.
	 */
	private boolean mNeedFading;
	private ArrayList<BaseBookData> mBookData;
	private XListView mBookList;
	/**
	 * None while no page may be requested, Can when more may follow, Loading while a request is
	 * out.
	 */
	private XListView.LoadMoreState mLoadMoreState;
	private int mLastIndex;
	private int mLastTop;
	
	@SuppressLint("ResourceAsColor")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_category);
		
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        mCName = bundle.getString("name");
        mCId = bundle.getInt("id");
        
        SetTitle(mCName);        
        
        mNeedFading = true;
        mBookData = new ArrayList<BaseBookData>();
        mLoadMoreState = XListView.LoadMoreState.None;
        mLastIndex = 0;
        mLastTop = 0;
        
        mBookList = (XListView) findViewById(R.id.booklist);
        ShowLoadingHint();
        RequestManager.getbooks(mNetHandler, mCId, 0);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onBeforeHandleNetMsg(Message msg) {}
	
	@Override
	protected void onHandleNetMsg(Message msg) throws InstantiationException, IllegalAccessException, ClassNotFoundException, JSONException {
		if (msg.what == MsgManager.id_getbooks) {
			handleGetBooks(msg);
		}		
	}
	
	private void handleGetBooks(Message msg) throws IllegalAccessException, ClassNotFoundException, JSONException {
		// Reset before parsing, so a reply that fails or brings nothing leaves load-more off until
		// showBooks allows it again.
		mLoadMoreState = XListView.LoadMoreState.None;
		mBookList.stopLoadMore();
		
		String response = (String) msg.obj;
		
		try {
			if (response != null) {
				RecommBooks rbs = (RecommBooks) AppUtils.ParseJsonObject("com.jalvaro.taoshu.RecommBooks", new JSONObject(response));
				if (rbs != null) {
					// Scroll position is saved before books are appended because showBooks builds
					// a new adapter, which would otherwise start at the top.
					getListViewCurPosition();
					for (int i = 0; i < rbs.item.length; i++) {
						RecommBook b = rbs.item[i];
						addOneBook(b);				
					}
				}			
				showBooks();				
			}
		} catch (InstantiationException e) {				
			e.printStackTrace();
		}	
		
	}
	
	private void showBooks() {
		if (mBookData.size() == 0) {
			ShowEmpty();
		}
		else {
			ShowContent();
			mBookList.setVisibility(View.VISIBLE);
			mBookList.setXListViewListener(this);
			mBookList.setPullRefreshEnable(false);
			// Load-more is enabled only when AppUtils.SetLoadMoreState returns true for the
			// current count.
			if (AppUtils.SetLoadMoreState(this, mBookList, mBookData.size())) {
				mLoadMoreState = XListView.LoadMoreState.Can;
			}
			BookCategoryListAdapter adapter = new BookCategoryListAdapter(this, mBookData);
			mBookList.setAdapter(adapter);			
	        mBookList.setCacheColorHint(0);
	        
	        mBookList.setSelectionFromTop(mLastIndex, mLastTop);
	        if (mNeedFading) {
	        	mNeedFading = false;
	        	FadeInView(mBookList);
	        }
	        mBookList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (mBookData == null || mBookData.size() == 0) {
						return;
					}
					
					// position 0 is the list header
					HotBookData data = (HotBookData) mBookData.get(position - 1);
					AppUtils.GotoDetailedBookActivity(BookCategoryActivity.this, data, true, false);
				}
	        });	        
		}		
	}
	
	private void addOneBook(RecommBook b) {
		// Books without a name, or whose id is already listed, are skipped, so an overlapping page
		// adds nothing twice.
		if (b.bk_name == null || b.bk_name.isEmpty()) {
			return;
		}
		if (BaseBookData.isContain(mBookData, b.bkid)) {
			return;
		}
		HotBookData data = new HotBookData();
		data.setBkId(b.bkid);
		data.setBookName(b.bk_name);
		String author= "未知";
		// Author gets a 著 suffix, so X becomes X著; a missing author or publisher becomes 未知.
		if (b.author != null && !b.author.isEmpty()) {
			author = b.author + "著";
		}
		data.setAuthorName(author);
		data.SetScore(b.score);
		data.setCoverUrl(b.coverurl);	
		data.setCoverUrlsm(b.coverurlsm);
		String publisher = "未知";
		if (b.publisher != null && !b.publisher.isEmpty()) {
			publisher = b.publisher;
		}
		data.setPublisher(publisher);
		data.SetComment(b.comment);
		mBookData.add(data);
	}
	
	@Override
	protected void onNetErrorClicked() {
		ShowLoadingHint();
		// Retries from the current count: offset 0 after a failed first load, 20 when 20 books are
		// already held.
		RequestManager.getbooks(mNetHandler, mCId, mBookData.size());
	}
	
	@Override
	public void onRefresh() {}
	
	@Override
	public void onLoadMore() {
		// The Can check keeps repeated load-more triggers from sending a second request while one
		// is Loading.
		if (mLoadMoreState == XListView.LoadMoreState.Can) {
			mLoadMoreState = XListView.LoadMoreState.Loading;
			RequestManager.getbooks(mNetHandler, mCId, mBookData.size());
		}
	}
	
	private void getListViewCurPosition() {
		if (mBookList != null) {
			// Index of the first visible row plus its top offset in pixels, 0 when the list has no
			// children.
			mLastIndex = mBookList.getFirstVisiblePosition();		
			View v = mBookList.getChildAt(0);
			mLastTop = v == null ? 0 : v.getTop();
		}
	}
	

}
