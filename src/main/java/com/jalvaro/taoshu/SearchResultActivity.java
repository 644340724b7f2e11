/*
 * Searches shared books by keyword and shows them in a paged XListView, or in upload mode looks up
 * one book by title or ISBN. A search starts from the input's search action or the button, goes
 * out through RequestManager with mNetHandler, and the reply reaches onHandleNetMsg, which fills
 * mBookData through showSearchBooks or handleGetBook and then rebuilds the view in showList.
 * Paging is driven by mState: showList sets Can, onLoadMore moves it to Loading and asks for the
 * next page, and onBeforeHandleNetMsg sets it back to None.
 */
package com.jalvaro.taoshu;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import me.maxwin.view.XListView;
import me.maxwin.view.XListView.IXListViewListener;
import me.maxwin.view.XListView.LoadMoreState;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultActivity extends BaseActivity implements
		IXListViewListener {
	/**
	 * Current keyword; onTextChanged stores every edit here, so it tracks the input even before a
	 * search runs.
	 */
	private String mBkn;
	private ArrayList<BaseBookData> mBookData;
	private XListView mBookList;
	private EditText mSearchInput;
	private SearchBooks mSBS;
	private SearchBookListAdapter mBookListAdapter;
	/**
	 * None, Can or Loading; only Can lets onLoadMore request a page, and Loading skips the modal
	 * progress dialog.
	 */
	private LoadMoreState mState;
	private boolean mIsUpload;
	private ProgressDialog mDialog;
	
	@SuppressLint("ResourceAsColor")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mIsUpload = false;
		mState = LoadMoreState.None;
		mBookData = new ArrayList<BaseBookData>();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_result);
		mBookList = (XListView) this.findViewById(R.id.booklist);
		this.findViewById(R.id.topBar).setVisibility(View.GONE);
		mSearchInput = (EditText) this.findViewById(R.id.searchView);
		this.findViewById(R.id.searchBtn).setOnClickListener(this);
		mSearchInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				mBkn = s.toString();
				// Emptying the input drops all results and paging, so showList falls through to
				// the empty view.
				if ((mBkn == null || mBkn.length() == 0) && mBookData != null) {
					mState = LoadMoreState.None;
					mBookData.clear();
					showList();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		mSearchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					String newText = mSearchInput.getText().toString();
					if (newText != null && !newText.isEmpty()) {
						// onTextChanged has already put this text in mBkn, so this normally
						// matches and the list is cleared, making the search restart at offset 0
						// instead of appending.
						if (newText.equals(mBkn)) {
							mBookData.clear();
						}
						mBkn = newText;
						startSearch(mBkn);
					}
					// Search or Enter is consumed even when the input is empty, so nothing else
					// reacts to it.
					handled = true;
				}
				return handled;
			}
		});
		

		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			if (bundle.containsKey("isupload")) {
				mIsUpload = bundle.getBoolean("isupload");
			}
		}
		if (mIsUpload) {
			EditText itemName = (EditText) this.findViewById(R.id.searchView);
			itemName.setHint("请输入书名或ISBN");
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.searchBtn:
			String newText = mSearchInput.getText().toString();
			if (newText != null && !newText.isEmpty()) {
				// Same reset as the editor action: a repeated keyword restarts from the first
				// result.
				if (newText.equals(mBkn)) {
					mBookData.clear();
				}
				mBkn = newText;
				startSearch(mBkn);
			}
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mBookListAdapter != null) {
			// Stops the adapter's cover-load callbacks once the activity is gone.
			mBookListAdapter.RemoveBookCoverLoadListener();
		}
	}

	@Override
	protected void onNetErrorClicked() {
		startSearch(mBkn);
	}

	private void startSearch(String bkn) {
		// An empty keyword during a page load first ends the footer loading state, so the list is
		// not left waiting.
		if (bkn == null || bkn.length() == 0) {
			if (mState == LoadMoreState.Loading) {
				mState = LoadMoreState.None;
				mBookList.stopLoadMore();
			}
			AppUtils.CreateToast(this, "请输入书名或作者");
			return;
		}

		// A page load shows progress in the list footer, so the dialog is made only for a fresh
		// search.
		if (mState != LoadMoreState.Loading) {
			mDialog = AppUtils.CreateLoading(this, "搜索中,请稍候...");
		}
		if (mIsUpload) {
			RequestManager.getbookByTag(mNetHandler, bkn);
		} else {
			// The offset is the count already held: with 20 items loaded the request asks from the
			// 21st on, and a cleared list asks from 0.
			RequestManager.searchbook(mNetHandler, bkn, mBookData.size());
		}
	}

	/**
	 * Appends results to mBookData; items with no book name are skipped. An empty page keeps the
	 * results already loaded.
	 */
	private void showSearchBooks() {
		if (mSBS == null || mSBS.item == null || mSBS.item.length == 0)
			showList();
		else {
			for (int i = 0; i < mSBS.item.length; i++) {
				if (mSBS.item[i].bk_name == null
						|| mSBS.item[i].bk_name.isEmpty())
					continue;
				SearchBook sb = mSBS.item[i];
				BorrowBookData data = new BorrowBookData();
				data.setBookName(sb.bk_name);
				// The adapter shows the lend name in the author slot, so the sharing user's name
				// appears there with a prefix.
				data.setLendName("书友:" + sb.username);
				data.setAuthorName(sb.author);
				data.setCoverUrl(sb.coverurl);
				data.setBkId(sb.bkid);
				data.setLuid(sb.uid);
				data.setLocation(AppUtils.GetLocationDesc(sb.location));
				mBookData.add(data);
			}
			showList();
		}
	}

	/**
	 * Upload mode opens the upload screen for the tapped row; otherwise ReserveBookLogic handles
	 * the button over the same mBookData list.
	 */
	private RightBtnClickListener getSuitlistener() {
		if (mIsUpload) {
			return new RightBtnClickListener() {

				@Override
				public void RightBtnOnClick(int position,View v) {
					BaseBookData data = mBookData.get(position);
					if (data != null) {
						AppUtils.GotoUploadBookActivity(SearchResultActivity.this,
								data);
					}
				}
			};
		} else {
			ReserveBookLogic logic = new ReserveBookLogic(SearchResultActivity.this,mBookData);
			return logic.GetRightBtnClickListener();
		}
	}

	private void showList() {
		
		if (mBookData.size() == 0)
			ShowEmpty();
		else {
			ShowContent();
			// The footer is enabled only when AppUtils.SetLoadMoreState returns true for the
			// current count; otherwise mState is left as it is.
			if (AppUtils.SetLoadMoreState(this, mBookList, mBookData.size())) {
				mState = LoadMoreState.Can;
			}
		
			mBookList.setPullRefreshEnable(false);
			mBookList.setXListViewListener(this);
			// A new adapter is built on every call, over the shared mBookData.
			mBookListAdapter = new SearchBookListAdapter(this, mBookData,
					getSuitlistener(),mIsUpload);
			mBookList.setAdapter(mBookListAdapter);
			mBookList.setCacheColorHint(0);
			FadeInView(mBookList);
			mBookList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					if (mBookData.size() == 0)
						return;
					// position 0 is the list header
					BorrowBookData data = (BorrowBookData) mBookData.get(arg2 - 1);
					// Reserving is offered only outside upload mode; chat is always off from this
					// screen.
					GotoDetailedBookActivity(data,
							!mIsUpload, false, mIsUpload);
				}
			});
		}
	}

	private void GotoDetailedBookActivity(BaseBookData data,
			boolean canReserve, boolean canChat, boolean isUpload) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("canReserve", canReserve);
		bundle.putBoolean("canChat", canChat);
		bundle.putBoolean("isUpload", isUpload);
		Intent intent = new Intent(this, DetailedBookActivity.class);
		// NO_HISTORY keeps the detail screen out of the back stack once the user leaves it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.putExtra("bdata", data);
		intent.putExtras(bundle);
		this.startActivity(intent);
	}

	@Override
	protected void onBeforeHandleNetMsg(Message msg) {
		// Closes the search dialog and ends a pending page load before the reply is handled.
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog  = null;
		}
		
		if (mState == LoadMoreState.Loading) {
			mState = LoadMoreState.None;
			mBookList.stopLoadMore();
		}
	}

	@Override
	protected void onHandleNetMsg(Message msg) throws InstantiationException,
			IllegalAccessException, ClassNotFoundException, JSONException {
		if (msg.what == MsgManager.id_searchbook) {
			String response = (String) msg.obj;
			if (response != null) {
				JSONObject jsonObject = new JSONObject(response);
				// The class is looked up by its fully qualified name, so renaming or moving
				// SearchBooks breaks this parse.
				mSBS = (SearchBooks) AppUtils.ParseJsonObject("com.jalvaro.taoshu.SearchBooks",jsonObject);
			}
			showSearchBooks();
		} else if (msg.what == MsgManager.id_getbook) {
			handleGetBook(msg);
		}
	}

	private void handleGetBook(Message msg) throws InstantiationException,
			IllegalAccessException, ClassNotFoundException, JSONException {
		String response = (String) msg.obj;
		Debug.Log("自动获取信息， " + response);
		if (response != null) {
			JSONObject jsonObject = new JSONObject(response);
			UploadBook bookInfo = (UploadBook) AppUtils.ParseJsonObject("com.jalvaro.taoshu.UploadBook", jsonObject); 
			// Code 0 replaces the whole list with the one looked-up book; the publisher goes into
			// location, so the adapter shows it as the note, and the author fills the lend name
			// slot.
			if(bookInfo.code == 0){
				mBookData.clear();
				BorrowBookData data = new BorrowBookData();
				data.setBkId(bookInfo.bkid);
				data.setAuthorName(bookInfo.author);
				data.setBookName(bookInfo.bk_name);
				data.setCoverUrl(bookInfo.coverurl);
				data.setLendName(bookInfo.author);
				data.setLocation(bookInfo.publisher);
				mBookData.add(data);
			}
			// Runs for any non-null reply, so a nonzero code shows the previous list or the empty
			// view.
			showList();
		}
	}

	@Override
	public void onRefresh() {

	}

	@Override
	public void onLoadMore() {
		// Ignored unless the last showList enabled paging, so a load in progress is not requested
		// twice.
		if (mState == LoadMoreState.Can) {
			mState = LoadMoreState.Loading;
			startSearch(mBkn);
		}
	}
}
