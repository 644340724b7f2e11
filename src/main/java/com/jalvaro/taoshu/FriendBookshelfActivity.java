/*
 * Shows a friend's bookshelf, named by the "fname" and "fuid" extras, as a paged XListView. Each
 * request passes the number of books already held. Each reply appends only new books, then
 * rebuilds the adapter and restores the saved scroll position. mState moves from None to Can when
 * more pages may exist, to Loading while a page is requested, and back to None when the reply
 * arrives. Reserving is only offered for books whose status is 1.
 */
package com.jalvaro.taoshu;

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

public class FriendBookshelfActivity extends BaseActivity implements XListView.IXListViewListener {

	private String mFName;
	private String mFuid;

	private XListView mBookList;
	private RightBtnClickListener mRightBtnListener2;
	private ProgressDialog mDialog;

	private XListView.LoadMoreState mState;
	private ArrayList<BaseBookData> mBookData;

	/**
	 * The first visible row and its top offset are saved in onLoadMore and restored after the
	 * adapter is rebuilt, so the list does not jump back to the top.
	 */
	private int mLastIndex;
	private int mLastTop;
	/**
	 * True for full loads and retries; cleared when a load-more reply arrives, so only full loads
	 * fade in.
	 */
	private boolean mNeedFading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_bookshelf);

		mLastIndex = 0;
		mLastTop = 0;

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();

		// 读取用户的名字和ID，标题显示名字
		mFName = bundle.getString("fname");
		mFuid = bundle.getString("fuid");
		SetTitle(mFName + "的书架");

		mBookData = new ArrayList<BaseBookData>();
		mState = XListView.LoadMoreState.None;
		mBookList = (XListView) findViewById(R.id.friendBookshelflist);
		requestAndWaitDataFromServer();

		mRightBtnListener2 = new RightBtnClickListener() {
			@Override
			public void RightBtnOnClick(int position, View v) {
				// The reserve button goes to the reserve screen only for books whose status is 1.
				FriendShelfBookData item = (FriendShelfBookData) mBookData
						.get(position);
				if ((item != null) && (item.getStatus() == 1)) {
					AppUtils.GotoReserveBookActivity(item,
							FriendBookshelfActivity.this);
				}
			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void requestAndWaitDataFromServer() {
		mNeedFading = true;
		ShowLoadingHint();
		// Clearing the list first makes the request start from zero held books.
		mBookData.clear();
		getUserBooks();
	}

	@Override
	protected void onNetErrorClicked() {
		super.onNetErrorClicked();
		requestAndWaitDataFromServer();
	}

	private void getUserBooks() {
		// The count of books already held is passed; after a first page of 20 books, the next
		// request passes 20.
		RequestManager.getUserBooks(mNetHandler, mFuid, 0, mBookData.size());
	}

	@Override
	protected void onBeforeHandleNetMsg(Message msg) {
		// A finished load-more returns to None here; showMyBooks may then set it back to Can.
		if (mState == XListView.LoadMoreState.Loading) {
			mNeedFading = false;
			mState = XListView.LoadMoreState.None;
			mBookList.stopLoadMore();
		}
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
	}

	@Override
	protected void onHandleNetMsg(Message msg) throws InstantiationException,
			IllegalAccessException, ClassNotFoundException, JSONException {
		if (msg.what == MsgManager.id_getuserbooks) {
			handleGetUserBooks(msg);
		}
	}

	@Override
	protected void onHandleNetExp(Message msg) {
		// The network-error screen appears only when no books are loaded; a failed load-more keeps
		// the current list.
		if (mBookData.size() == 0) {
			super.onHandleNetExp(msg);
		}
	}

	private void handleGetUserBooks(Message msg)
			throws InstantiationException, IllegalAccessException,
			ClassNotFoundException, JSONException {
		String response = (String) msg.obj;
		if (response != null) {
			MyShelfBooks pageBooks = (MyShelfBooks) AppUtils.ParseJsonObject(
					"com.jalvaro.taoshu.MyShelfBooks", new JSONObject(response));
			if (pageBooks.item != null) {
				for (int i = 0; i < pageBooks.item.length; i++) {
					addOneBook(pageBooks.item[i]);
				}
			}
		}
		// Runs even for a null reply, so the empty state or the current list is always redrawn.
		showMyBooks();
	}

	private void addOneBook(MyShelfBook one) {
		// Books with no name are dropped, and a bkid already in the list is skipped, so
		// overlapping pages do not add duplicates.
		if ((one.bk_name != null) && !one.bk_name.isEmpty()) {
			if (!BaseBookData.isContain(mBookData, one.bkid)) {
				FriendShelfBookData item = new FriendShelfBookData();
				item.setBookName(one.bk_name);
				item.setAuthorName(one.author + "著");
				item.setCoverUrl(one.coverurl);
				item.setBkId(one.bkid);
				// ouid and luid arrive as strings; Integer.parseInt throws NumberFormatException
				// when they are not numeric.
				int ouid = Integer.parseInt(one.ouid);
				item.setOuid(ouid);
				item.setStatus(one.status);
				item.setPrice(one.price);
				item.setFriendUid(Integer.parseInt(one.luid));
				item.setFriendName(one.lend_name);
				item.setFriendLocation(one.lend_local);
				item.setBorrowName(one.borw_name);
				mBookData.add(item);
			}
		}
	}

	private void showMyBooks() {
		if (mBookData.size() == 0) {
			ShowEmpty();
		} else {
			ShowContent();
			// Load-more is allowed again only when SetLoadMoreState returns true; otherwise mState
			// stays None.
			if (AppUtils.SetLoadMoreState(this, mBookList, mBookData.size())) {
				mState = XListView.LoadMoreState.Can;
			}
			mBookList.setPullRefreshEnable(false);
			mBookList.setXListViewListener(this);
			// The adapter is rebuilt over the whole list after each page, which is why the scroll
			// position is restored just below.
			FriendShelfBookListAdapter adapter = new FriendShelfBookListAdapter(
					this, mBookData, mRightBtnListener2);
			mBookList.setAdapter(adapter);

			/**
			 * 如果设置了setCacheColorHint颜色，在滑动列表时会变成那个颜色
			 */
			mBookList.setCacheColorHint(0);
			mBookList.setSelectionFromTop(mLastIndex, mLastTop);
			if (mNeedFading) {
				FadeInView(mBookList);
			}
			mBookList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					if ((mBookData == null || mBookData.size() == 0)) {
						return;
					}
					FriendShelfBookData item = (FriendShelfBookData) mBookData
							.get(position - 1);
					if (null != item) {
						// The detail screen opens in reserve mode only for books whose status is
						// 1.
						boolean isReserve = item.getStatus() == 1;
						AppUtils.GotoDetailedBookActivity(
								FriendBookshelfActivity.this, item, isReserve,
								false);
					}
				}
			});
		}
	}

	@Override
	public void onRefresh() {
	}
	
	@Override
	public void onLoadMore() {
		// Only the Can state starts a request, so load-more triggers that arrive while a page is
		// loading are ignored.
		if (mState == XListView.LoadMoreState.Can) {
			mLastIndex = mBookList.getFirstVisiblePosition();
			View v = mBookList.getChildAt(0);
			mLastTop = (v != null) ? v.getTop() : 0;
			mState = XListView.LoadMoreState.Loading;
			getUserBooks();
		}
	}

}
