/*
 * Shows one book's details followed by its comments in a single XListView whose data list holds
 * the book record at index 0 and ReviewBook comments after it. onCreate takes the book from local
 * storage if present and shows it at once; otherwise it asks the network behind a loading dialog
 * and shows it when the id_getbook reply arrives. Either path then requests the first comment page
 * and the praise/comment counts, and the replies arrive through onHandleNetMsg. Comments are paged
 * by offset, the offset being the number already held. Praises and new comments change the
 * in-memory rows first and then tell the server.
 */
package com.jalvaro.taoshu;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import java.util.ArrayList;

import me.maxwin.view.XListView;
import me.maxwin.view.XListViewFooter;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailedBookActivity extends BaseActivity implements XListView.IXListViewListener
{
	private BaseBookData mBookData;
	private XListView mBookList;
	private DetailBookListAdapter mAdapter;
	private Dialog mDialog;
	private View mCommentEntry;
	private EditText mCommentEditText;
	/**
	 * Index 0 is the UploadBook and every later entry a ReviewBook, so size() - 1 is the comment
	 * count, used both as the paging offset and for the load-more check.
	 */
	private ArrayList<Object> mDataList = new ArrayList<Object>();
	/**
	 * Moves from Can to Loading in onLoadMore and back to None on any network reply, so only one
	 * comment page is requested at a time.
	 */
	private XListView.LoadMoreState mState;
	private int mBkid;
	private View mCommentInputEntry;
	private boolean mCanReserve;
	private boolean mIsUpload;
	private boolean mCanChat;
	private String  mFriendName;
	private int     mFuid;
	private String  mFriendCity;
	/**
	 * Type 0 clicks come from the book row; any other type comes from a comment row.
	 */
	private OnPraiseBtnClickListener mPraiseBtnClickListener;
	@Override
	@SuppressLint("ResourceAsColor") 
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detailed_book);
		// Must exist before showDetail builds the adapter, which is handed this listener.
		createPraiseBtnClickListener();
		mState = XListView.LoadMoreState.None;
		mBookList = (XListView) this.findViewById(R.id.detaillist);
		AppUtils.SetTitle(this,"书籍详情");
		mCommentEntry = findViewById(R.id.locommententry);
		mCommentEntry.setOnClickListener(this);
		// Kept hidden until showDetail has put the book row in place and makes the entry visible.
		mCommentEntry.setVisibility(View.GONE);
		findViewById(R.id.sendcommentbtn).setOnClickListener(this);
		findViewById(R.id.contentLayout).setOnClickListener(this);
		mCommentInputEntry = findViewById(R.id.locommentinput);
		mCommentEditText = (EditText) findViewById(R.id.commentinput);
		Intent intent = getIntent();
		// The caller must supply the book under "bdata", because its id is read from it at once.
		mBookData = intent.getParcelableExtra("bdata");
		mBkid = mBookData.getBkId();
		Bundle bundle = intent.getExtras();
		mCanReserve = bundle.getBoolean("canReserve");
		mIsUpload = bundle.getBoolean("isUpload");
		// Runs after mBookData is set, since it reads the book's concrete type.
		getChatInfo(bundle);
		//从本地获取书籍信息
		UploadBook b = AppUtils.GetBookInfoFromLocal(mBkid) ;	
		// On a local hit the list is built now; on a miss it is built in the id_getbook reply, and
		// the loading dialog below is closed by onBeforeHandleNetMsg.
		if(b != null)
		{
			mDataList.add(b);
			showDetail();
			getBookComment();//从网络获取评论信息
			RequestManager.getbookcpcount(mNetHandler, mBkid);
		}
		else
		{
			mDialog = AppUtils.CreateLoading(this,"加载中,请稍候...");
			RequestManager.getbook(mNetHandler, mBkid);//网络请求书籍信息
		}
	}
	/**
	 * mCanChat keeps its default false unless the extras carry "canChat"; the friend fields stay
	 * null or 0 when the book type matches no branch.
	 */
	private void getChatInfo(Bundle bundle)
	{
		if((bundle == null) || (mBookData == null))
		{
			return;
		}
		if(bundle.containsKey("canChat"))
		{
			mCanChat = bundle.getBoolean("canChat");
		}
		// Exact class comparison, not instanceof, so a subclass of any of these types falls
		// through every branch.
		if(mBookData.getClass() == BorrowBookData.class)
		{
			BorrowBookData bbdata = (BorrowBookData) mBookData;
			mFriendName = bbdata.getLendName();
			mFuid       = bbdata.getLuid();
			mFriendCity = bbdata.getLocation();
		}
		else if(mBookData.getClass() == LendBookRecordData.class)
		{
			LendBookRecordData lbrdata = (LendBookRecordData) mBookData;
			mFriendName = lbrdata.getBorrowName();
			mFuid       = lbrdata.getBuid();
			mFriendCity = lbrdata.getLocation();
		}
		else if(mBookData.getClass() == LendBookData.class)
		{
			LendBookData lbdata = (LendBookData) mBookData;
			mFriendName = lbdata.getBorrowName();
			mFuid       = lbdata.getBuid();
			mFriendCity = lbdata.getLocation();
		}
		else if(mBookData.getClass() == FriendShelfBookData.class)
		{
			FriendShelfBookData lbdata = (FriendShelfBookData) mBookData;
			mFriendName = lbdata.getFriendName();
			mFuid       = lbdata.getFriendUid();
			mFriendCity = lbdata.getFriendLocation();
		}
		else if(mBookData.getClass() == NearBookData.class)
		{
			NearBookData ndata = (NearBookData) mBookData;
			mFriendName = ndata.getLendName();
			mFuid       = ndata.getLuid();
			mFriendCity = ndata.getLocation();
		}
	}
	private void createPraiseBtnClickListener()
	{
		mPraiseBtnClickListener = new OnPraiseBtnClickListener()
		{
			@Override
			public void onClick(View v, Object obj, int type)
			{
				if(!DataManager.Islogined())
				{
					AppUtils.GotoLoginActivity(DetailedBookActivity.this);
				}
				else if(type == 0)
				{
					if(!mCanChat)
					{
						praiseBook(obj);
					}
					else
					{
						AppUtils.gotoChatActivity(DetailedBookActivity.this,mFriendName,mFuid);
					}
				}
				else
				{
					praiseComment(obj);
				}
			}
		};
	}
	/**
	 * Toggles locally before the server hears of it: praise 5 with isprasied 0 becomes praise 6
	 * with isprasied 1, and the new flag is what gets sent.
	 */
	private void praiseBook(Object obj)
	{
		GlobalStats.Stats(mNetHandler, GlobalStats.EventType.Praise);
		UploadBook b = (UploadBook)obj ;
		if(b != null)
		{
			if(b.isprasied == 0)
			{
				b.praise++;
				b.isprasied = 1 ;
			}
			else
			{
				b.praise--;
				b.isprasied = 0 ;
			}
			mAdapter.notifyDataSetChanged();
			RequestManager.praisebook(mNetHandler, mBkid, b.isprasied);
		}
	}
	/**
	 * Same toggle as praiseBook but for one comment, identified to the server by its cid.
	 */
	private void praiseComment(Object obj)
	{
		GlobalStats.Stats(mNetHandler, GlobalStats.EventType.PraiseComment);
		ReviewBook rb = (ReviewBook)obj ;
		if(rb != null)
		{
			if(rb.ispraised == 0)
			{
				rb.ispraised = 1 ;
				rb.praise++;
			}
			else
			{
				rb.ispraised = 0;
				rb.praise--;
			}
			mAdapter.notifyDataSetChanged();
			RequestManager.praisecmnt(mNetHandler, mBkid, rb.cid, rb.ispraised);
		}
	}
	@Override
	protected void onBeforeHandleNetMsg(Message msg)
	{
		// Both steps run for every reply, whatever its id, so a comment reply also ends the
		// loading dialog and a reply of any kind ends a pending load-more.
		if(mDialog != null)
		{
			mDialog.dismiss();
			mDialog = null ;
		}
		if(mState == XListView.LoadMoreState.Loading)
		{
			mState = XListView.LoadMoreState.None;
			mBookList.stopLoadMore();
		}
	}
	
	@Override
	protected void onHandleNetMsg(Message msg) throws InstantiationException, IllegalAccessException, ClassNotFoundException, JSONException
	{
		if(msg.what == MsgManager.id_getbook)
		{
			UploadBook b = AppUtils.handleGetBook(this, msg);
			// A book not found stays out of the list (its reply has no cover url); showDetail then says so.
			if(b != null && b.code == 0)
			{
				mDataList.add(b);
			}
			// The comment request goes out before showDetail, and both run on this thread, so the
			// adapter exists by the time the comment reply is handled.
			getBookComment(); 
			showDetail();
			RequestManager.getbookcpcount(mNetHandler, mBkid);
		}
		else if(msg.what == MsgManager.id_getbookcmnt)
		{
			handleGetBookComment((String) msg.obj);
		}
		else if(msg.what == MsgManager.id_praisecmnt)
		{
			handlePraiseCmnt(msg);
		}
		else if(msg.what == MsgManager.id_commentbook)
		{
			// The comment was already added to the list when sent; an error here is only logged
			// and the row stays.
			NetResponseResult ret = ParseResponseResult(msg);
			if(ret.code == NetResponseResult.Result_E.Error)
			{
				Debug.LogError(ret.message);
			}
		}
		else if(msg.what == MsgManager.id_getbookcpcount)
		{
			handleGetBookCpCount(msg);
		}
	}
	
	private void handleGetBookCpCount(Message msg) throws InstantiationException, IllegalAccessException, ClassNotFoundException, JSONException
	{
		// The server's counts and praise flag overwrite those held on the book row at index 0.
		JSONObject jobj = new JSONObject((String) msg.obj) ;
		BookPraiseInfo bpi = (BookPraiseInfo) AppUtils.ParseJsonObject("com.jalvaro.taoshu.BookPraiseInfo", jobj);
		if((bpi != null) && (bpi.code == 0))
		{
			UploadBook b = (UploadBook) mDataList.get(0);
			b.praise = bpi.praise ;
			b.comment = bpi.comment;
			b.isprasied = bpi.ispraised ;
			mAdapter.notifyDataSetChanged();
		}
	}
	
	private void handleGetBookComment(String response) throws InstantiationException, IllegalAccessException, ClassNotFoundException, JSONException
	{
		// Each page is appended in the order received; with 10 comments held, size is 11 and the
		// state check gets 10.
		ReviewBooks rbs = (ReviewBooks) AppUtils.ParseJsonObject("com.jalvaro.taoshu.ReviewBooks", new JSONObject(response));
		if((rbs != null) && (rbs.item != null))
		{
			for(int i = 0 ; i < rbs.item.length ; i++)
			{
				ReviewBook b = rbs.item[i];
				mDataList.add(b);
			}
			// Decided again as comments arrive, by their count: the new rows are not laid out yet.
			if(AppUtils.SetLoadMoreState(this, mBookList, mDataList.size() - 1))
			{
				mState = XListView.LoadMoreState.Can;
			}
			// Null only when showDetail found no book and so built no adapter.
			if(mAdapter != null)
			{
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	private void handlePraiseCmnt(Message msg)
	{
		NetResponseResult ret = ParseResponseResult(msg);
		if(ret.code == NetResponseResult.Result_E.Error)
		{
			Debug.LogError(ret.message);
		}
	}
	
	@Override
	protected void onHandleNetExp(Message msg)
	{
		AppUtils.CreateToast(this, R.string.networkhint1);
	}
	
	@Override
	protected void onNetErrorClicked()
	{
		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = false ;
		// Back with the input box open closes it to the comment entry instead of leaving the
		// activity.
		if((keyCode == KeyEvent.KEYCODE_BACK) && (mCommentEntry.getVisibility() != View.VISIBLE) && (mCommentInputEntry.getVisibility() == View.VISIBLE))
		{
			mCommentEntry.setVisibility(View.VISIBLE);
			mCommentInputEntry.setVisibility(View.GONE);
			handled = true ;
		}
		else
		{
			handled = super.onKeyDown(keyCode, event);
		}
		return handled ;
	}
	@Override
	public void onClick(View v)
	{
		super.onClick(v);
		switch(v.getId())
		{
		case R.id.contentLayout:
			{
				if(!DataManager.Islogined())
				{
					AppUtils.GotoLoginActivity(this);
				}
				else
				{
					// Tapping the content area collapses the input box back to the entry.
					if(mCommentEntry.getVisibility() != View.VISIBLE)
					{
						mCommentEntry.setVisibility(View.VISIBLE);
						mCommentInputEntry.setVisibility(View.GONE);
					}
				}
				break ;
			}
		case R.id.locommententry:
			{
				GlobalStats.Stats(mNetHandler, GlobalStats.EventType.Comment);
				if(!DataManager.Islogined())
				{
					AppUtils.GotoLoginActivity(this);
				}
				else
				{
					mCommentEntry.setVisibility(View.GONE);
					mCommentInputEntry.setVisibility(View.VISIBLE);
					showSoftInputFromWindow(mCommentEditText);
				}
				break ;
			}
		case R.id.sendcommentbtn:
			{
				if(!DataManager.Islogined())
				{
					AppUtils.GotoLoginActivity(this);
				}
				else
				{
					String text = mCommentEditText.getText().toString();
					// Empty input is ignored; nothing is sent or added.
					if((text != null) && (text.length() > 0))
					{
						mCommentEntry.setVisibility(View.VISIBLE);
						mCommentInputEntry.setVisibility(View.GONE);
						ReviewBook r = new ReviewBook();
						r.username = DataManager.myinfo.username ;
						r.headurl  = DataManager.myinfo.headurl;
						r.content  = text ;
						// Stored as whole seconds since the epoch.
						r.date     =(int)(System.currentTimeMillis() / 1000);
						// Inserted at 1 so the newest comment sits right under the book row; this
						// also raises the offset used by the next page request by one.
						mDataList.add(1, r);
						UploadBook b = (UploadBook) mDataList.get(0);
						b.comment++;
						mAdapter.notifyDataSetChanged();
						RequestManager.commentbook(mNetHandler, mBkid, text);
					}
				}
				break ;
			}
		case R.id.rightTvBtn4:
			{
				if(!DataManager.Islogined())
				{
					AppUtils.GotoLoginActivity(this);
				}
				else
				{
					// When both flags are set, upload wins here, matching the label showDetail
					// leaves on the button.
					if(mIsUpload)
					{
						AppUtils.GotoUploadBookActivity(this, mBookData);
					}
					else if(mDataList.size() != 0)
					{
						GlobalStats.Stats(mNetHandler, GlobalStats.EventType.Borrow);
						AppUtils.GotoReserveBookActivity(mBookData,this);
					}
				}
				break ;
			}
		default:
			break ;
		}
		
	}
	private void showDetail()
	{
		// An empty list means no book was found locally or by the server.
		if(mDataList.size() == 0)
		{
			AppUtils.CreateToast(this, "获取书籍详细信息失败");
		}
		else
		{
			ShowContent();
			mBookList.setPullRefreshEnable(false);
			mBookList.setXListViewListener(this);
			// The argument is the comment count: 0 or 20 go on to the screen check, while 7 turns
			// load-more off.
			if(SetLoadMoreState(mBookList,mDataList.size() - 1))
			{
				mState = XListView.LoadMoreState.Can;
			}
			mAdapter = new DetailBookListAdapter(this,mDataList,mPraiseBtnClickListener);
			mAdapter.SetChatInfo(mCanChat, mFriendName, mFuid, mFriendCity);
			mBookList.setAdapter(mAdapter);
			mBookList.setCacheColorHint(0);
			if(mCanReserve)
			{
				SetRightTopTv4("借入");
			}
			// Set after the reserve label so that "添加" replaces "借入" when both flags are true.
			if(mIsUpload)
			{
				SetRightTopTv4("添加");
			}
			mCommentEntry.setVisibility(View.VISIBLE);
			FadeInView(mBookList);
		}
	}
	@Override
	public void onRefresh()
	{
		
	}
	
	@Override
	public void onLoadMore()
	{
		// Ignored unless in Can, so a second pull while a page is loading sends no request.
		if(mState == XListView.LoadMoreState.Can)
		{
			mState = XListView.LoadMoreState.Loading ;
			getBookComment();
		}
	}
	private void getBookComment()
	{
		// With 20 comments held, the next page is asked for starting at offset 20.
		RequestManager.getbookcmnt(mNetHandler, mBkid, mDataList.size() - 1);
	}
	/**
	 * Only a multiple of ten, zero included, can mean another page exists; any other count turns
	 * load-more off and returns false.
	 */
	private boolean SetLoadMoreState(XListView listView,int size)
	{
		boolean canLoad = false;
		if(size % 10 != 0)
		{
			listView.setPullLoadEnable(false);
		}
		else
		{
			canLoad = SetLoadMoreStateByDisplay(listView,size);
		}
		return canLoad ;
	}
	/**
	 * Load-more is enabled only when the footer's bottom edge is at or below the display height in
	 * pixels, and is disabled when there is no footer.
	 */
	private boolean SetLoadMoreStateByDisplay(XListView listView, int size)
	{
		boolean result = false ;
		XListViewFooter footer = listView.getFooter();
		if(footer != null)
		{
			DisplayMetrics  dm = new DisplayMetrics();  
			getWindowManager().getDefaultDisplay().getMetrics(dm);  
			if(footer.getBottom() >= dm.heightPixels)
			{
				result = true;
			}
			else
			{
				result = false;
			}
		}
		listView.setPullLoadEnable(result);
		return result ;
	}
	private void showSoftInputFromWindow(EditText editText) 
	{
		editText.setFocusable(true);
		editText.setFocusableInTouchMode(true);
		editText.requestFocus();
		// Asks the window to show the soft keyboard for the focused input box.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
	
}
