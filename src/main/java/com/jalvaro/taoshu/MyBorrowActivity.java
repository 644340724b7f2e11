/*
 * Shows a list of borrowed books in an XListView. The data is fetched page by page through
 * RequestManager and comes back as messages on mNetHandler. Each reply is parsed into
 * MyBorrowBooks and turned into BorrowBookData rows by addOneBook. showMyBorrow then rebuilds the
 * adapter and restores the saved scroll position. Paging runs through mState: showMyBorrow may set
 * Can, onLoadMore moves it to Loading and asks for the next page at the current row count, and
 * onBeforeHandleNetMsg returns it to None. Row buttons open the review, renew or buy screens and
 * flag the list for a full reload on the next resume.
 */
package com.jalvaro.taoshu;

import android.annotation.SuppressLint;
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

public class MyBorrowActivity extends BaseActivity implements
		XListView.IXListViewListener {
	private XListView mListView;
	private int mLastIndex;
	private int mLastTop;
	/**
	 * Paging state: Can after AppUtils.SetLoadMoreState returns true in showMyBorrow, Loading
	 * while a load-more request is out, and None otherwise.
	 */
	private XListView.LoadMoreState mState;
	private ArrayList<BaseBookData> mBookDatas;
	private ProgressDialog mDialog;
	/**
	 * Set by a tap on any row button, so that onResume reloads the list from the first page once
	 * the opened screen closes.
	 */
	private boolean mIsRefreshOnResume;
	/**
	 * The adapter tags each of the three buttons with its row position, and the action is picked
	 * by the tapped button's view id.
	 */
	private RightBtnClickListener mBtnListener = new RightBtnClickListener() {

		@Override
		public void RightBtnOnClick(int position, View v) {
			BorrowBookData data = (BorrowBookData) mBookDatas.get(position);
			switch (v.getId()) {
			case R.id.rightBtn1:
				mIsRefreshOnResume = true;
				gotoBookReviewActivity(data);
				break;
			case R.id.rightBtn2:
				mIsRefreshOnResume = true;
				gotoRenewBookActivity(data);
				break;
			case R.id.rightBtn3:
				mIsRefreshOnResume = true;
				// A sell value of 0 only shows a toast; any other value opens the buy screen.
				if (data.getSell() == 0)
					AppUtils.CreateToast(MyBorrowActivity.this, "该书未设置可购买,请联系该书的主人哦");
				else
					gotoBuyActivity(data);
				break;
			default:
				break;
			}
		}

		

	};

	private void gotoBookReviewActivity(BorrowBookData data) {
		GlobalStats.Stats(mNetHandler, GlobalStats.EventType.Djhs);
		Intent intent = new Intent(this, BookReviewActivity.class);
		Bundle bundle = new Bundle();
		// The review screen gets the book under "bdata" plus onlyreview=false; the renew and buy
		// screens below get the same "bdata" extra and an empty bundle.
		bundle.putBoolean("onlyreview", false);
		intent.putExtra("bdata", data);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	private void gotoRenewBookActivity(BorrowBookData data) {
		GlobalStats.Stats(mNetHandler, GlobalStats.EventType.Renew);
		Bundle bundle = new Bundle();
		Intent intent = new Intent(this, RenewBookActivity.class);
		intent.putExtra("bdata", data);

		intent.putExtras(bundle);
		startActivity(intent);
	}

	private void gotoBuyActivity(BorrowBookData data) {
		GlobalStats.Stats(mNetHandler, GlobalStats.EventType.Buy);
		Bundle bundle = new Bundle();
		Intent intent = new Intent(this, BuyBookActivity.class);
		intent.putExtra("bdata", data);

		intent.putExtras(bundle);
		startActivity(intent);
	}

	@SuppressLint("ResourceAsColor")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_borrow);
		SetTitle("借入记录");
		mListView = (XListView) findViewById(R.id.myborrowlist);
		mState = XListView.LoadMoreState.None;
		mBookDatas = new ArrayList<BaseBookData>();
		mIsRefreshOnResume = false;
		requestAndWaitDataFromServer();
		GlobalStats.Stats(mNetHandler, GlobalStats.EventType.BorrowRecord);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is cleared before reloading, so one button tap causes at most one reload.
		if (mIsRefreshOnResume) {
			mIsRefreshOnResume = false;
			requestAndWaitDataFromServer();
		}
	}

	private void requestAndWaitDataFromServer() {
		ShowLoadingHint();
		// Clearing first makes size() 0, so the request starts from the first page and no old rows
		// mix with the new ones.
		mBookDatas.clear();
		RequestManager.getborwdetails(mNetHandler, mBookDatas.size());
	}

	@Override
	protected void onBeforeHandleNetMsg(Message msg) {
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
		// A reply ends a pending load-more: the footer is stopped and mState is reset to None, so
		// showMyBorrow decides afresh whether more pages may exist.
		if (mState == XListView.LoadMoreState.Loading) {
			mState = XListView.LoadMoreState.None;
			mListView.stopLoadMore();
		}
	}

	@Override
	protected void onHandleNetMsg(Message msg) throws InstantiationException,
			IllegalAccessException, ClassNotFoundException, JSONException {
		if (msg.what == MsgManager.id_getborwdetails) {
			handleGetBorwDetails(msg);
		} else if (msg.what == MsgManager.id_logbook) {
			handleLogBook(msg);
		}
	}

	private void handleLogBook(Message msg) throws JSONException {
		NetResponseResult ret = GetResponseResult(msg);
		// Only a failed log-book result is shown to the user; a success passes silently.
		if (ret.code != NetResponseResult.Result_E.Ok) {
			AppUtils.CreateToast(this, ret.message);
		}
	}

	private void handleGetBorwDetails(Message msg)
			throws InstantiationException, IllegalAccessException,
			ClassNotFoundException, JSONException {
		String response = (String) msg.obj;
		// A null response still falls through to showMyBorrow, which shows the empty view if the
		// list holds no rows.
		if (response != null) {
			// The reply is mapped by class name onto MyBorrowBooks, and new rows are appended
			// after those from earlier pages.
			MyBorrowBooks rbs = (MyBorrowBooks) AppUtils.ParseJsonObject(
					"com.jalvaro.taoshu.MyBorrowBooks", new JSONObject(response));
			if (rbs != null) {
				for (int i = 0; i < rbs.item.length; i++) {
					MyBorrowBook b = rbs.item[i];
					addOneBook(b);
				}
			}
		}
		showMyBorrow();
	}

	private void addOneBook(MyBorrowBook b) {
		// Rows without a book name are dropped. A book whose bkid BaseBookData.isContain reports
		// as already listed is skipped, so a page that overlaps an earlier one adds no duplicates.
		if (b.bk_name == null || b.bk_name.isEmpty())
			return;
		if (BaseBookData.isContain(mBookDatas, b.bkid))
			return;
		BorrowBookData data = new BorrowBookData();
		data.setBkId(b.bkid);
		data.setBookName(b.bk_name);
		data.setAuthorName(b.author);
		data.setOuid(b.ouid);
		data.setLuid(b.luid);
		data.setLendName(b.lend_name);
		data.setCoverUrl(b.coverurl);
		data.setDeadLine(b.lend_deadline);
		data.setSell(b.sell);
		data.setPrice(b.price);
		data.setRenewPrice(b.renew_price);
		data.setLocation(b.location);

		mBookDatas.add(data);
	}

	private void showMyBorrow() {
		if (mBookDatas == null || mBookDatas.size() == 0) {
			ShowEmpty();
			return;
		}

		ShowContent();
		mListView.setXListViewListener(this);
		mListView.setPullRefreshEnable(false);
		// mState becomes Can only when SetLoadMoreState returns true; otherwise it stays None and
		// onLoadMore ignores scroll-to-bottom.
		if (AppUtils.SetLoadMoreState(this, mListView, mBookDatas.size()))
			mState = XListView.LoadMoreState.Can;
		// A fresh adapter is built on each reply over the same mBookDatas. The list then jumps
		// back to the row and pixel offset saved by getListViewCurPosition, e.g. index 12 at top
		// -40 keeps the view where the user left it.
		MyBorrowBookListAdapter adapter = new MyBorrowBookListAdapter(this,
				mBookDatas, mBtnListener);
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
				BorrowBookData data = (BorrowBookData) mBookDatas.get(index);
				if (data != null) {
					AppUtils.GotoDetailedBookActivity(MyBorrowActivity.this,
							data, false, true);
				}
			}
		});

	}

	@Override
	protected void onNetErrorClicked() {
		super.onNetErrorClicked();
		requestAndWaitDataFromServer();
	}

	@Override
	public void onRefresh() {

	}

	@Override
	public void onLoadMore() {
		// Only one page request can be out at a time, because the state leaves Can before the
		// request is sent. The offset is the row count, e.g. with 20 rows loaded the request asks
		// from 20.
		if (mState == XListView.LoadMoreState.Can) {
			getListViewCurPosition();
			mState = XListView.LoadMoreState.Loading;
			RequestManager.getborwdetails(mNetHandler, mBookDatas.size());
		}
	}

	private void getListViewCurPosition() {
		if (mListView != null) {
			mLastIndex = mListView.getFirstVisiblePosition();
			// The first visible child's top edge is kept so the restore keeps a partial scroll,
			// not just the row; with no child laid out it falls back to 0.
			View v = mListView.getChildAt(0);
			mLastTop = (v == null) ? 0 : v.getTop();
		}
	}

}
