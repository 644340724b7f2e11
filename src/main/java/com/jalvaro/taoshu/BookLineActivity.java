/*
 * Shows the trail of one book, passed in as the "bdata" extra, as a paged list of entries plus a
 * praise counter. onCreate asks for the first page at offset 0; each reply on mHandler is appended
 * to mBookLineDatas, and showMyBookLine rebuilds the list. Scrolling to the end calls onLoadMore,
 * which remembers the scroll position and asks for the next page at an offset equal to the number
 * of entries held. onStart refreshes the cover, the book details and the praise count each time
 * the screen becomes visible.
 */
package com.jalvaro.taoshu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import java.util.ArrayList;

import me.maxwin.view.XListView;
import me.maxwin.view.XListView.IXListViewListener;
import me.maxwin.view.XListView.LoadMoreState;

import org.json.JSONException;
import org.json.JSONObject;

public class BookLineActivity extends Activity implements OnClickListener, IXListViewListener{
	private LendBookData mBData;
	private NetMsgHandler mHandler;
	/**
	 * None until the first page shows; Can once showMyBookLine finds that more may be loaded;
	 * Loading while a page request is out.
	 */
	private LoadMoreState mState;
	private XListView mListView;
	/**
	 * The first visible row and its pixel offset, saved before a page request and restored after
	 * the list is rebuilt.
	 */
	private int mLastIndex;
	private int mLastTop;
	
	private ArrayList<MyBookLineItem> mBookLineDatas;
	private BookPraiseInfo mBookPraiseInfo;
	
	@SuppressLint("ResourceAsColor")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_line);
		createHandler();
		
		this.mLastIndex = 0;
		this.mLastTop = 0;
		
		Intent intent = getIntent();
		mBData = intent.getParcelableExtra("bdata");
		
		mListView = (XListView)findViewById(R.id.booklist);
		findViewById(R.id.undoBtn).setOnClickListener(this);
		AppUtils.SetTitle(this, "书的轨迹");

		mState = LoadMoreState.None;
		mBookLineDatas = new ArrayList<MyBookLineItem>();
		RequestManager.getbookline(mHandler, mBData.getBkId(), 0);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		BaseActivity.SetBookCoverAndBg(this, mBData.getCoverUrl());
		BaseActivity.SetBookInfo(this, mBData.getBookName(), mBData.getPublisher(), mBData.getAuthorName());
		
		RequestManager.getbookcpcount(mHandler, mBData.getBkId());
		findViewById(R.id.pariseBookBtn).setOnClickListener(this);
	}
	
	private void  createHandler(){
		mHandler = new NetMsgHandler(this){
			@Override
			protected void onBeforeHandle(Message msg) {
				// Ends a pending load-more on the next message, whichever request it answers, so
				// mState can only become Can again through showMyBookLine.
				if(mState == LoadMoreState.Loading){
					mState = LoadMoreState.None;
					mListView.stopLoadMore();
				}
			}
			@Override
			protected void onHandleMsg(Message msg)	throws InstantiationException, IllegalAccessException, ClassNotFoundException, JSONException {
				if(msg.what == MsgManager.id_getbookline){
					handleGetBookLine(msg);
				}else if(msg.what == MsgManager.id_getbookcpcount){
					handleGetBookCpCount(msg);
				}
			}
			@Override
			protected void onHandleExp(Message msg) {
				AppUtils.CreateToast(BookLineActivity.this, R.string.networkhint1);
			}
		};
	}
	private void handleGetBookCpCount(Message msg) throws InstantiationException, IllegalAccessException, ClassNotFoundException, JSONException {
		mBookPraiseInfo = (BookPraiseInfo) AppUtils.ParseJsonObject("com.jalvaro.taoshu.BookPraiseInfo", new JSONObject((String)msg.obj));
		// Only a reply with code 0 updates the shown count.
		if(mBookPraiseInfo != null && mBookPraiseInfo.code == 0){
			TextView tv = (TextView)findViewById(R.id.pariseBookTv);
			tv.setText(String.valueOf(mBookPraiseInfo.praise));
		}
	}
	private void handleGetBookLine(Message msg) throws InstantiationException, IllegalAccessException, ClassNotFoundException, JSONException {
		String response = (String)msg.obj;
		// A null reply adds nothing, but the list is still rebuilt from the entries already held.
		if(response != null){
			MyBookLineItems rbs = (MyBookLineItems) AppUtils.ParseJsonObject("com.jalvaro.taoshu.MyBookLineItems", new JSONObject(response));
			if(rbs != null && rbs.item != null){
				for(int i=0; i<rbs.item.length; i++){
					mBookLineDatas.add(rbs.item[i]);
				}
			}
		}
		showMyBookLine();
	}
	
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.undoBtn:
			finish();
			break;
		case R.id.pariseBookBtn:
			praiseBook();
			break;
		default:
			break;
		}
	}
	
	private void praiseBook(){
		// Does nothing until the count reply has arrived. The toggle is applied locally before the
		// request is sent: with 12 praises and ispraised at 0, a tap shows 13 and sends 1, and a
		// second tap shows 12 and sends 0.
		if(mBookPraiseInfo != null){
			if(mBookPraiseInfo.ispraised == 0){
				mBookPraiseInfo.praise++;
				mBookPraiseInfo.ispraised = 1;
			}else{
				mBookPraiseInfo.praise--;
				mBookPraiseInfo.ispraised = 0;
			}
			
			TextView tv = (TextView)findViewById(R.id.pariseBookTv);
			tv.setText(String.valueOf(mBookPraiseInfo.praise));
			RequestManager.praisebook(mHandler, mBData.getBkId(), mBookPraiseInfo.ispraised);
		}
	}
	
	private void showMyBookLine(){
		// With no entries, the list is left as it is.
		if(mBookLineDatas != null && mBookLineDatas.size() != 0){
			mListView.setVisibility(View.VISIBLE);
			mListView.setXListViewListener(this);
			mListView.setPullRefreshEnable(false);
			if(AppUtils.SetLoadMoreState(this, mListView, mBookLineDatas.size())){
				mState = LoadMoreState.Can;
			}
			MyBookLineListAdapter adapter = new MyBookLineListAdapter(this, mBookLineDatas);
			mListView.setAdapter(adapter);
			
			mListView.setCacheColorHint(0);
			// The new adapter set above resets the scroll, so the position saved by
			// getListViewCurPosition is applied again; both values are 0 before the first
			// load-more.
			mListView.setSelectionFromTop(this.mLastIndex, this.mLastTop);
			
			// Fades the list in over 200 ms on each rebuild.
			AlphaAnimation anim = new AlphaAnimation (0,1);
			anim.setDuration(200); 
			mListView.startAnimation(anim);
		}
	}
	
	@Override
	public void onRefresh() {		
	}

	@Override
	public void onLoadMore() {
		// Runs only in state Can; Loading blocks a second request until a reply arrives. With 20
		// entries held, the next page starts at offset 20.
		if(mState == LoadMoreState.Can){
			getListViewCurPosition();
			mState = LoadMoreState.Loading;
			RequestManager.getbookline(mHandler, mBData.getBkId(), mBookLineDatas.size());	
		}		
	}
	
	private void getListViewCurPosition(){
		if(mListView != null){
			this.mLastIndex = mListView.getFirstVisiblePosition();
			View v = mListView.getChildAt(0);
			// The offset of the first visible row's top: first visible item 7 scrolled 40 px up
			// gives index 7 and top -40, and the offset is 0 when no child exists.
			this.mLastTop = (v == null) ? 0 : v.getTop();
		}
	}
}
