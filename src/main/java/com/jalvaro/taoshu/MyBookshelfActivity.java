/*
 * Lists the current user's books under four numbered status tabs, loading them page by page from
 * the server through RequestManager, with replies arriving as messages on mNetHandler. A tab click
 * runs onBookStateBtnClick, which clears mBookData and requests from the start. onHandleNetMsg
 * then sends each reply to a handler that merges rows and rebuilds the list in showMyBooks. The
 * two row-button listeners choose an action from the book's status, and many set
 * mIsRefreshOnResume so that onResume reloads or switches tabs when the launched screen returns.
 * The static sAutoToStatus flags carry a pending tab switch across those round trips.
 */
package com.jalvaro.taoshu;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.ArrayList;

import me.maxwin.view.XListView;
import me.maxwin.view.XListView.IXListViewListener;
import me.maxwin.view.XListView.LoadMoreState;

import org.json.JSONException;
import org.json.JSONObject;

import com.jalvaro.taoshu.ErrorCodeManager.Type_E;
import com.jalvaro.taoshu.GlobalStats.EventType;

/**
 * 我的书架Activity
 */
public class MyBookshelfActivity extends BaseActivity implements IXListViewListener {

	/**
	 * Status value of the selected tab, sent as the flag to getUserBooks and reused by reloads,
	 * load-more and refuse-lend.
	 */
	private int							 		mCurFlag;
	/**
	 * Accumulated rows for the current tab; its size is the offset for the next page, so clearing
	 * it restarts paging from zero.
	 */
	private ArrayList<BaseBookData>      		mBookData;
	/**
	 * Tab label coloured as selected before the latest switch; onBookStateBtnClick resets it to
	 * the normal colour.
	 */
	private TextView					 		mLastSelectButton;
	private TextView					 		mCurSelectButton;
	private XListView					 		mBookList;
	/**
	 * Can after SetLoadMoreState reports more to fetch, Loading while a page request is
	 * outstanding, None otherwise.
	 */
	private LoadMoreState			 	 		mState;
	private RightBtnClickListener		 		mRightBtnListener1;
	private RightBtnClickListener		 		mRightBtnListener2;
	private ProgressDialog					 	mDialog;
	/**
	 * Row that a pending delbook or setlendmode request refers to; its reply handler removes this
	 * exact object.
	 */
	private LendBookData				 		mDelBook;
	/**
	 * Scroll position saved in onLoadMore and restored by setSelectionFromTop in showMyBooks.
	 */
	private int								 	mLastIndex;
	private int							     	mLastTop;
	/**
	 * Set only in onBookStateBtnClick and cleared on a list reply or a network error; while set,
	 * further tab switches are ignored.
	 */
	private boolean						 	    mIsRequesting;
	/**
	 * Static, so a pending jump to tab 3 survives while another activity runs; onResume and the
	 * setlendmode reply consume it.
	 */
	private static boolean					 	sAutoToStatus3;
	private static boolean                   	sAutoToStatus4;
	private boolean                          	mIsRefreshOnResume;
	/**
	 * True for full reloads so the list fades in; a load-more reply clears it in
	 * onBeforeHandleNetMsg so appended pages do not fade.
	 */
	private boolean                          	mNeedFading;
	private AlertDialog                      	mAlertDialog;
	private AlertDialog                      	mShareDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_bookshelf);
		SetTitle("我的书架");
		
		mLastIndex = 0;
		mLastTop = 0;
		mIsRequesting = false;
		mIsRefreshOnResume = false;
		sAutoToStatus3 = false;
		sAutoToStatus4 = false;
		mBookData = new ArrayList<BaseBookData>();
		
		mState = LoadMoreState.None;
		mBookList = (XListView)findViewById(R.id.mybookshelflist);
		// mCurSelectButton must be set before onBookStateBtnClick because that method colours it,
		// so the screen opens on tab 1.
		mCurSelectButton = (TextView)findViewById(R.id.bookshelfIdleBtn);
		onBookStateBtnClick(1);
		
		SetRightTopIcon1(R.drawable.ic_add_tag);
		SetRightTopIcon2(R.drawable.ic_add_scan);
		SetRightTopIcon3(R.drawable.share);
		findViewById(R.id.bookshelfIdleBtn).setOnClickListener(this);
		findViewById(R.id.bookshelfcomfirnBtn).setOnClickListener(this);
		findViewById(R.id.bookshelfExpressBtn).setOnClickListener(this);
		findViewById(R.id.bookshelfGoneBtn).setOnClickListener(this);
		findViewById(R.id.share_weixin).setOnClickListener(this);
		findViewById(R.id.share_friend).setOnClickListener(this);
		findViewById(R.id.share_qq_friend).setOnClickListener(this);
		findViewById(R.id.share_q_zone).setOnClickListener(this);
		findViewById(R.id.share_weibo).setOnClickListener(this);
		findViewById(R.id.share_douban).setOnClickListener(this);

		
		GlobalStats.Stats(mNetHandler, EventType.Bookshlf);
		
		// Left button: for status 1, 4 or 5 only the owner may edit; for status 2 or 3 it refuses
		// the lend, and handleRefuseLend reloads the tab on success.
		mRightBtnListener1 = new RightBtnClickListener() {
			@Override
			public void RightBtnOnClick(final int position, View v) {
				LendBookData data = (LendBookData)mBookData.get(position);
				if (data != null) {
					int status = data.getStatus();
					
					if (status == 1 || status == 4 || status == 5) {
						if (data.getOuid() != DataManager.TryGetMyUid(0)) {
							AppUtils.CreateToast(MyBookshelfActivity.this, "只有书的原主人才能编辑这本书哦");
						} else {
							gotoUploadBookActivity(data);
						}
						
					} else if (status == 2 || status == 3) {
						mIsRefreshOnResume = true;
						RequestManager.refuselend(mNetHandler, data.getBuid(), data.getBkId(), data.getBookName(), "");
					}
				}
			}
		};
		
		// Right button: status 1 deletes (owner only), 2 confirms the lend, 3 confirms delivery,
		// and any other status opens the book's timeline.
		mRightBtnListener2 = new RightBtnClickListener() {
			@Override
			public void RightBtnOnClick(final int position, View v) {
				final LendBookData data = (LendBookData)mBookData.get(position);
				if (data != null) {
					int status = data.getStatus();
					
					Debug.Log("del.." + status);
					
					if (status == 1) {
						if (data.getOuid() != DataManager.TryGetMyUid(0)) {
							AppUtils.CreateToast(MyBookshelfActivity.this, "只有书的原主人才能删除这本书哦");
						} else {
							mDialog = AppUtils.CreateLoading(MyBookshelfActivity.this, "通信中,请稍候...");
							mDelBook = data;
							RequestManager.delbook(mNetHandler, data.getBkId());
						}
						
					} else if (status == 2) {
						// Set before any choice. The confirm paths set mIsRefreshOnResume, so
						// onResume switches to tab 3; the setlendmode path is switched by the
						// reply handler instead.
						sAutoToStatus3 = true;
						if (data.getFace() == 1) {
							mAlertDialog = AppUtils.CreateDialog(MyBookshelfActivity.this, 
									"对方建议碰面取书,是否愿意?", "快递到付", "碰面取书",
									new OnClickListener() {
								    @Override
									public void onClick(View v) {
										// The dialog is closed and its reference dropped before
										// acting on the chosen button.
										mAlertDialog.cancel();
										mAlertDialog = null;
										switch (v.getId()) {
										case R.id.doubleBtn1:
											mIsRefreshOnResume = true;
											onConfirmBtnClicked(data);
											break;
										case R.id.doubleBtn2:
											mDialog = AppUtils.CreateLoading(MyBookshelfActivity.this, "通信中,请稍候...");
											mDelBook = data;
											// mode 1 is sent for the meet-in-person choice; the
											// book is saved so handleSetLendMode can drop it
											// from the current list.
											RequestManager.setlendmode(mNetHandler, data.getBkId(), data.getBuid(), 1);
											break;
										}
									}
								}, new DialogInterface.OnKeyListener() {
									// Any key on the dialog is treated like the first button and
									// goes to the confirm screen.
									@Override
									public boolean onKey(DialogInterface dialog, int keyCode,
											KeyEvent event) {
										mAlertDialog.cancel();
										mAlertDialog = null;
										mIsRefreshOnResume = true;
										onConfirmBtnClicked(data);
										return false;
									}
								});
						
						} else {
							mIsRefreshOnResume = true;
							onConfirmBtnClicked(data);
						}

						
					} else if (status == 3) {
						sAutoToStatus4 = true;
						mIsRefreshOnResume = true;
						gotoConfirmExpressActivity(data);
						
					} else {
						gotoBookLineActivity(data);
					}
				}
			}
		};
		
		// Shows the pending-book notification count on the tab 2 badge.
		SetRedPoint((TextView)findViewById(R.id.reserveRedPoint), DataManager.myinfo.mNotificationMsg.book, false);
	}
	
	/**
	 * Opens the upload screen in edit mode with the row as "bdata" plus id and price. NO_HISTORY
	 * keeps that screen out of the back stack, and the refresh flag reloads the list on return.
	 */
	private void gotoUploadBookActivity(LendBookData data) {
		mIsRefreshOnResume = true;
		Bundle bundle = new Bundle();
		bundle.putInt("bkid", data.getBkId());
		bundle.putBoolean("isedit", true);
		bundle.putDouble("price", data.getPrice());
		
		Intent intent = new Intent(MyBookshelfActivity.this, UploadBookActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.putExtra("bdata", data);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	private void gotoBookLineActivity(LendBookData data) {
		Intent intent = new Intent(MyBookshelfActivity.this, BookLineActivity.class);
		intent.putExtra("bdata", data);
		startActivity(intent);
	}
	
	private void gotoConfirmExpressActivity(LendBookData data) {
		Intent intent = new Intent(MyBookshelfActivity.this, ConfirmExpressActivity.class);
		intent.putExtra("bdata", data);
		startActivity(intent);
	}
	
	private void onConfirmBtnClicked(BaseBookData data) {
		Intent intent = new Intent(MyBookshelfActivity.this, ExpressInfoActivity.class);
		intent.putExtra("bdata", data);
		startActivity(intent);
	}
	
	/**
	 * A reload happens only when an action asked for one. A pending tab-3 jump wins over tab 4,
	 * which wins over reloading the current tab. onBookStateBtnClick does nothing while a request
	 * is outstanding.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		if (mIsRefreshOnResume) {
			mIsRefreshOnResume = false;
			
			if (sAutoToStatus3) {
				sAutoToStatus3 = false;
				mCurSelectButton = (TextView)findViewById(R.id.bookshelfExpressBtn);
				onBookStateBtnClick(3);
			} else if (sAutoToStatus4) {
				sAutoToStatus4 = false;
				mCurSelectButton = (TextView)findViewById(R.id.bookshelfGoneBtn);
				onBookStateBtnClick(4);
			} else {
				requestAndWaitDataFromServer(mCurFlag);	
			}
		}
	}
	
	/**
	 * Clearing mBookData first makes getUserBooks request from offset zero and drops rows from the
	 * previous tab.
	 */
	private void requestAndWaitDataFromServer(int flag) {
		mCurFlag = flag;
		mNeedFading = true;
		ShowLoadingHint();
		mBookData.clear();
		getUserBooks(flag);
	}
	
	@Override
	protected void onNetErrorClicked() {
		super.onNetErrorClicked();
		requestAndWaitDataFromServer(mCurFlag);
	}
	
	/**
	 * Passes the current row count as the paging argument. It is 0 right after a clear, and N
	 * after N rows have loaded.
	 */
	private void getUserBooks(int flag) {
		String fuid = String.valueOf(DataManager.TryGetMyUid(0));
		RequestManager.getUserBooks(mNetHandler, fuid, flag, mBookData.size());
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.bookshelfIdleBtn:
			mCurSelectButton = (TextView)findViewById(R.id.bookshelfIdleBtn);
			onBookStateBtnClick(1);
			break;
		case R.id.bookshelfcomfirnBtn:
			// Opening tab 2 resets the notification count and hides its badge.
			DataManager.myinfo.mNotificationMsg.book = 0;
			SetRedPoint((TextView)findViewById(R.id.reserveRedPoint), DataManager.myinfo.mNotificationMsg.book, false);			
			mCurSelectButton = (TextView)findViewById(R.id.bookshelfcomfirnBtn);
			onBookStateBtnClick(2);
			break;
		case R.id.bookshelfExpressBtn:
			mCurSelectButton = (TextView)findViewById(R.id.bookshelfExpressBtn);
			onBookStateBtnClick(3);
			break;
		case R.id.bookshelfGoneBtn:
			mCurSelectButton = (TextView)findViewById(R.id.bookshelfGoneBtn);
			onBookStateBtnClick(4);
			break;
		case R.id.rightTvBtn1:
			mIsRefreshOnResume = true;
			gotoSearchActivity();
			break;
		case R.id.rightTvBtn2:
			mIsRefreshOnResume = true;
			gotoScanBookActivity();
			break;
		// The share menu toggles only when the shelf has rows; otherwise a toast asks the user to
		// share books first.
		case R.id.rightTvBtn3:
			if (mBookData.size() == 0) {
				AppUtils.CreateToast(this, "请先共享书籍再分享");
			} else {
				View shareMenu = findViewById(R.id.share_menu_lo);
				int state = shareMenu.getVisibility();
				if (state == View.VISIBLE) {
					state = View.GONE;
				} else {
					state = View.VISIBLE;
				}
				shareMenu.setVisibility(state);
			}
			break;
		case R.id.share_weixin:
			ShareLogic.Share2WX(0);
			findViewById(R.id.share_menu_lo).setVisibility(View.GONE);
			GlobalStats.Stats(mNetHandler, EventType.Invite1);
			break;
		case R.id.share_friend:
			ShareLogic.Share2WX(1);
			findViewById(R.id.share_menu_lo).setVisibility(View.GONE);
			GlobalStats.Stats(mNetHandler, EventType.Invite2);
			break;
		case R.id.share_qq_friend:
			ShareLogic.ShareToQQ(this);
			findViewById(R.id.share_menu_lo).setVisibility(View.GONE);
			GlobalStats.Stats(mNetHandler, EventType.Invite3);
			break;
		case R.id.share_q_zone:
			ShareLogic.shareToQzone(this);
			findViewById(R.id.share_menu_lo).setVisibility(View.GONE);
			GlobalStats.Stats(mNetHandler, EventType.Invite4);
			break;
		// Weibo and Douban only log the event and show a not-yet-available toast.
		case R.id.share_weibo:
			GlobalStats.Stats(mNetHandler, EventType.Invite5);
			AppUtils.CreateToast(this, "攻城狮正在马不停蹄开发中");
			break;
		case R.id.share_douban:
			GlobalStats.Stats(mNetHandler, EventType.Invite6);
			AppUtils.CreateToast(this, "攻城狮正在马不停蹄开发中");
			break;
		}
	}
	
	/**
	 * Starts the request first, then swaps tab colours: the old label gets the normal colour and
	 * mCurSelectButton gets seagreen.
	 */
	private void onBookStateBtnClick(int index) {
		if (!mIsRequesting) {
			mIsRequesting = true;
			requestAndWaitDataFromServer(index);
			
            int normalColor = getResources().getColor(R.color.bookName);
            int pressedColor = getResources().getColor(R.color.seagreen);
			if (mLastSelectButton != null) {
				mLastSelectButton.setTextColor(normalColor);
			}
			mLastSelectButton = mCurSelectButton;
			mCurSelectButton.setTextColor(pressedColor);
		}
	}

	private void gotoScanBookActivity() {
		GlobalStats.Stats(mNetHandler, EventType.MainScanUpload);
		Intent intent = new Intent(MyBookshelfActivity.this, BarScanActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intent);
	}
	
	private void gotoSearchActivity() {
		GlobalStats.Stats(mNetHandler, EventType.MainSearchUpload);
		Bundle bundle = new Bundle();
		bundle.putBoolean("isupload", true);
		Intent intent = new Intent(MyBookshelfActivity.this, SearchResultActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	/**
	 * Runs before each reply is handled. It ends any outstanding load-more so the list footer
	 * stops, and closes the loading dialog opened by delete or set-lend-mode.
	 */
	@Override
	protected void onBeforeHandleNetMsg(Message msg) {
        if (mState == LoadMoreState.Loading) {
   		 mNeedFading = false;
		 mState = LoadMoreState.None;
	         mBookList.stopLoadMore();
	       }
		
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
	}
	
	/**
	 * Routes each reply by msg.what; message ids not listed here are ignored.
	 */
	@Override
	protected void onHandleNetMsg(Message msg) throws InstantiationException,
			IllegalAccessException, ClassNotFoundException, JSONException {
		if (msg.what == MsgManager.id_getuserbooks) {
			handleGetUserBooks(msg);
		} else if (msg.what == MsgManager.id_refuselend) {
			handleRefuseLend(msg);
		} else if (msg.what == MsgManager.id_delbook) {
			handleDelBook(msg);
		} else if (msg.what == MsgManager.id_setlendmode) {
			// Choosing to meet in person moves the book to status 3, so on success the view jumps
			// to the status-3 tab before the result is handled.
			if (sAutoToStatus3) {
				sAutoToStatus3 = false;
				if (GetResponseResult(msg).code == NetResponseResult.Result_E.Ok) {
					mCurSelectButton = (TextView)findViewById(R.id.bookshelfExpressBtn);
					onBookStateBtnClick(3);
				}
			}
			handleSetLendMode(msg);
		}
	}
	
	/**
	 * Clears the request guard. The base error view appears only when nothing is on screen, so
	 * rows already loaded stay visible after a failure.
	 */
	@Override
	protected void onHandleNetExp(Message msg) {
		mIsRequesting = false;
		if (mBookData.size() == 0) {
			super.onHandleNetExp(msg);
		}
	}

	/**
	 * On success, drops the saved row if it is still present and redraws; on failure, shows the
	 * server's message.
	 */
	private void handleSetLendMode(Message msg) throws JSONException {
		NetResponseResult ret = GetResponseResult(msg);
		if (ret.code == NetResponseResult.Result_E.Ok) {
			// the list may already have been cleared or reloaded: only that very entry is dropped
			if (mBookData.contains(mDelBook)) {
				mBookData.remove(mDelBook);
			}
			showMyBooks();
		} else {
			AppUtils.CreateToast(this, ret.message);
		}
	}
	
	/**
	 * On success removes the row whose delete was pressed and redraws; on failure, shows the
	 * server's message.
	 */
	private void handleDelBook(Message msg) throws JSONException {
		NetResponseResult ret = GetResponseResult(msg);
		if (ret.code == NetResponseResult.Result_E.Ok) {
			// mDelBook is the entry whose delete was pressed; if the list was cleared or reloaded
			// in the meantime it is no longer there and nothing is removed.
			mBookData.remove(mDelBook);
			showMyBooks();
		} else {
			AppUtils.CreateToast(this, ret.message);
		}
	}
	
	/**
	 * CAN_NOT_REFUSE shows its mapped error text. icode 0 reloads the current tab from offset zero
	 * without the loading hint. Any other code shows the server's message.
	 */
	private void handleRefuseLend(Message msg) throws JSONException {
		NetResponseResult ret = GetResponseResult(msg);
		Type_E tc = Type_E.valueOf(ret.icode);
		if (tc == Type_E.CAN_NOT_REFUSE) {
			AppUtils.CreateToast(this, ErrorCodeManager.GetErrorMessage(tc));
		} else if (ret.icode == 0){
			mBookData.clear();
			getUserBooks(mCurFlag);
		} else {
			AppUtils.CreateToast(this, ret.message);
		}
	}
	
	/**
	 * A null response still redraws, which shows the empty view when no rows are loaded.
	 */
	private void handleGetUserBooks(Message msg) throws InstantiationException,
			IllegalAccessException, ClassNotFoundException, JSONException {
		mIsRequesting = false;
		
		String response = (String)msg.obj;
		if (response != null) {
			// The reply is parsed reflectively into MyShelfBooks; each item goes through
			// addOneBook, which filters it.
			MyShelfBooks pageBooks = (MyShelfBooks)AppUtils.ParseJsonObject("com.jalvaro.taoshu.MyShelfBooks", new JSONObject(response));
			if (pageBooks.item != null) {
				for (int i = 0 ; i < pageBooks.item.length ; i ++) {
					addOneBook(pageBooks.item[i]);
				}
			}
		}
		
		showMyBooks();
		showShareGuide();
	}
	
	/**
	 * Prompts to share at exactly 1, 5 and 10 rows, one milestone at a time, and saves shareCount
	 * under "people". Example: count 0 and a first load of 1 book sets it to 1; a later load of 5
	 * sets it to 2. A first load of 5 books with count 0 prompts nothing.
	 */
	private void showShareGuide() {
		if (DataManager.myinfo.shareCount < 3) {
			if (DataManager.myinfo.shareCount == 0 && mBookData.size() == 1) {
				DataManager.myinfo.shareCount = 1;
				AppUtils.SaveObj(this, "people", DataManager.myinfo);
				showShareGuideDialog();
			} else if (DataManager.myinfo.shareCount == 1 && mBookData.size() == 5) {
				DataManager.myinfo.shareCount = 2;
				AppUtils.SaveObj(this, "people", DataManager.myinfo);
				showShareGuideDialog();
			} else if (DataManager.myinfo.shareCount == 2 && mBookData.size() == 10) {
				DataManager.myinfo.shareCount = 3;
				AppUtils.SaveObj(this, "people", DataManager.myinfo);
				showShareGuideDialog();
			}
		}
	}
	
	/**
	 * The second button opens the share menu. Any key closes the dialog, and returning true
	 * consumes the key.
	 */
	private void showShareGuideDialog() {
		mShareDialog = AppUtils.CreateDialog(this, "把书架分享给好友，一起看书吧", "不了",
				"去分享", new OnClickListener() {
				@Override
				public void onClick(View v) {
					mShareDialog.dismiss();
					mShareDialog = null;
					switch (v.getId()) {
					case R.id.doubleBtn2:
						findViewById(R.id.share_menu_lo).setVisibility(View.VISIBLE);
						break;
					}
				}
			}, new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					mShareDialog.dismiss();
					mShareDialog = null;
					return true;
				}
			});
	}
	
	/**
	 * Skips books with a null or empty name and books whose bkid is already listed, so repeated
	 * pages add no duplicates. parseInt on buid or ouid throws NumberFormatException for
	 * non-numeric text, and the exception passes to the caller.
	 */
	private void addOneBook(MyShelfBook book) {
		if (book.bk_name != null && !book.bk_name.isEmpty()) {
			if (!BaseBookData.isContain(mBookData, book.bkid)) {
				LendBookData data = new LendBookData();
				data.setBookName(book.bk_name);
				// The author name gets the 著 suffix appended.
				data.setAuthorName(book.author + "著");
				data.setPublisher(book.publisher);
				data.setCoverUrl(book.coverurl);
				data.setBkId(book.bkid);
				data.setBuid(Integer.parseInt(book.buid));
				data.setOuid(Integer.parseInt(book.ouid));
				Debug.Log("borrrow, " + book.borw_name);
				data.setBorrowName(book.borw_name);
				data.setPrice(book.price);
				data.setLocation(book.borw_local);
				data.setStatus(book.status);
				data.setFace(book.face);
				data.setRemarks(getRemark(book.remarks));
				mBookData.add(data);
			}
		}
	}
	
	/**
	 * Adds the "ps:" prefix to a non-empty remark, e.g. "new" becomes "ps:new"; a null or empty
	 * remark becomes "".
	 */
	private String getRemark(String remark) {
		if (remark == null || remark.length() == 0) {
			return "";
		} else {
			return "ps:" + remark;
		}
	}
	
	/**
	 * Empty data shows the empty view. Otherwise a new adapter is built on every call, load-more
	 * is enabled when SetLoadMoreState agrees, and the scroll position saved in onLoadMore is
	 * restored.
	 */
	private void showMyBooks() {
		if (mBookData.size() == 0) {
			ShowEmpty();
		} else {
			ShowContent();
			if (AppUtils.SetLoadMoreState(this, mBookList, mBookData.size())) {
				mState = LoadMoreState.Can;
			}
			
			//去掉刷新功能
			mBookList.setPullRefreshEnable(false);
			mBookList.setXListViewListener(this);
			
			MyShelfBookListAdapter adapter = new MyShelfBookListAdapter(this, mBookData, mRightBtnListener1, mRightBtnListener2);
			mBookList.setAdapter(adapter);
			mBookList.setCacheColorHint(0);
			mBookList.setSelectionFromTop(mLastIndex, mLastTop);
			if (mNeedFading) {
				FadeInView(mBookList);
			}

			mBookList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) 
				{
					if (mBookData == null || mBookData.size()==0) return;
					// The click position is reduced by one before indexing mBookData, so position
					// 1 maps to the first row.
					LendBookData data = (LendBookData)mBookData.get(arg2-1);
					if (data != null) 
					{
						int status = data.getStatus();
						if (status == 1) 
						{
							AppUtils.GotoDetailedBookActivity(MyBookshelfActivity.this, data, false, false);
						}
						else if (status == 2 || status == 3)
						{
							String fname = data.getBorrowName();
							int fuid = data.getBuid();
							AppUtils.gotoChatActivity(MyBookshelfActivity.this, fname, fuid);
						}
						else if(status >= 4)
						{
							AppUtils.GotoDetailedBookActivity(MyBookshelfActivity.this, data, false, true);
						}
						
					}
				}
			});
		}
	}

	/**
	 * Empty because pull-to-refresh is turned off in showMyBooks.
	 */
	@Override
	public void onRefresh() {
	}

	/**
	 * Acts only when a further page is allowed. It saves the first visible row and its top offset,
	 * marks Loading, and requests from the current row count.
	 */
	@Override
	public void onLoadMore() {
		if (mState == LoadMoreState.Can) {
			mLastIndex = mBookList.getFirstVisiblePosition();
			View v = mBookList.getChildAt(0);
			mLastTop = (v == null) ? 0 : v.getTop();
	        mState = LoadMoreState.Loading;
			getUserBooks(mCurFlag);
		}
	}
	
	/**
	 * Static so another screen can cancel a pending switch to tab 3 before this one resumes.
	 */
	public static void ResetAutoToStatus3() {
		sAutoToStatus3 = false;
	}
	
	public static void ResetAutoToStatus4() {
		sAutoToStatus4 = false;
	}

}
