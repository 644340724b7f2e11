/*
 * Fragment that lists hot books and activity entries. onCreateView seeds placeholder books and
 * three local activity entries, and Init binds the buttons and list, shows the placeholders and
 * requests recommendations and activities. Responses arrive through onHandleNetMsg: the first
 * non-empty recommendation replaces the placeholders, and later pages are appended. Load-more is
 * gated by mLoadMoreState, and the scroll position saved on pause or load-more is restored each
 * time showHotBooks rebuilds the list.
 */
package com.jalvaro.taoshu;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import java.util.ArrayList;

import me.maxwin.view.XListView;
import me.maxwin.view.XListView.LoadMoreState;

import org.json.JSONException;
import org.json.JSONObject;

public class MainHotFragment extends BaseFragment implements
	XListView.IXListViewListener{

	/**
	 * Index 0 is a slot the click handler never opens; books start at index 1.
	 */
	private ArrayList<BaseBookData> mHotBookData;
	/**
	 * Becomes true once a non-empty recommendation response has replaced the placeholders; from
	 * then on getRecommBooks requests from an offset.
	 */
	private boolean mHasLoadHot;
	private XListView mHotBookList;
	private HotBookListAdapter mMainAdapter;
	/**
	 * Set when Init has already sent the requests, so onResume does not send them again; cleared
	 * by pause and UnInit.
	 */
	private boolean mHasInit;
	private boolean mNeedFading;
	/**
	 * First visible list position and its pixel offset, restored by showHotBooks.
	 */
	private int mLastIndex;
	private int mLastTop;
	private ArrayList<ActivityInfo> mActivityInfos;
	private LoadMoreState mLoadMoreState;
	private ReserveBookLogic mReserveBookLogic;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mHasLoadHot = false;
		mHasInit = false;
		mNeedFading = true;
		mHotBookData = new ArrayList<BaseBookData>();
		mActivityInfos = new ArrayList<ActivityInfo>();
		mLoadMoreState = LoadMoreState.None;
		mLastIndex = 0;
		mLastTop = 0;
		// The lists must be filled before Init, because showHotBooks hands them to the adapter.
		getDefaultBookData();
		getDefaultActivityInfo();
		View view = inflater.inflate(R.layout.fragment_hot, null);
		return view;
	}
	private void getDefaultActivityInfo() {
		ActivityInfo about = new ActivityInfo();
		about.aid = -2;
		about.imageurl = "";
		about.name = "关于我们";
		about.url = AppUtils.GetFullUrl("aboutus.html");
		about.resid = R.drawable.activity_bg1;

		ActivityInfo guide = new ActivityInfo();
		guide.aid = -1;
		guide.imageurl = "";
		guide.name = "用户指南";
		guide.url = AppUtils.GetFullUrl("guide.html");
		guide.resid = R.drawable.activity_bg3;

		ActivityInfo one = new ActivityInfo();
		one.aid = 0;
		one.imageurl = "";
		one.name = "优惠活动";
		one.url = AppUtils.GetFullUrl("activity.html");
		one.resid = R.drawable.activity_bg2;

		mActivityInfos.add(about);
		mActivityInfos.add(guide);
		mActivityInfos.add(one);
	}

	// 默认热门书籍,这些都不是真实数据
	private void getDefaultBookData() {
		HotBookData xwz = new HotBookData();
		xwz.setAuthorName("[法] 圣埃克苏佩里");
		xwz.setBkId(-1);
		xwz.setCoverUrl("https://img1.doubanio.com/lpic/s1237549.jpg");
		xwz.setCoverUrlsm("https://img1.doubanio.com/spic/s1237549.jpg");
		xwz.setBookName("小王子");
		xwz.setPublisher("人民文学出版社");
		xwz.SetScore(10.0);
		xwz.SetComment(0);

		HotBookData txz = new HotBookData();
		txz.setAuthorName("吴晓波");
		txz.setBkId(-2);
		txz.setCoverUrl("https://img3.doubanio.com/lpic/s29382914.jpg");
		txz.setCoverUrlsm("https://img3.doubanio.com/spic/s29382914.jpg");
		txz.setBookName("腾讯传");
		txz.setPublisher("浙江大学出版社");
		txz.SetScore(8.0);
		txz.SetComment(0);

		mHotBookData.add(xwz);
		// The first copy sits in slot 0, which is never opened and which the first real response
		// replaces with null.
		mHotBookData.add(xwz);
		mHotBookData.add(txz);
	}

	@Override
	public void Init(BaseActivity activity) {
		super.Init(activity);
		mLastIndex = 0;
		mLastTop = 0;
		mBaseActivity.findViewById(R.id.mainSearchBtn).setOnClickListener(this);
		mBaseActivity.findViewById(R.id.mainAddBtn).setOnClickListener(this);
		mHotBookList = (XListView) mBaseActivity.findViewById(R.id.booklist);
		showHotBooks();
		// Requests are sent only until a recommendation response has been loaded.
		if (!mHasLoadHot) {
			mHasInit = true;
			getRecommBooks();
			RequestManager.getactivity(mBaseActivity.mNetHandler);
		}
	}
	@Override
	public void UnInit(){
		mHasInit = false;
		if(!mIsActive){
		
		}
	}
	@Override
	public void onStart(){
		super.onStart();
	}
	@Override
	public void onResume() {
		super.onResume();
		// Re-requests when the fragment comes back active, still has no real data, and Init has
		// not requested since the last pause.
		if (mIsActive && !mHasLoadHot && !mHasInit) {
			getRecommBooks();
			RequestManager.getactivity(mBaseActivity.mNetHandler);
		}
	}
	@Override
	public void onPause(){
		super.onPause();
		mHasInit = false;
		// Saves the scroll position so the next showHotBooks can restore it.
		getListViewCurPosition();
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
		if (mMainAdapter != null) mMainAdapter.Destroy();
	}

	private void getRecommBooks() {
		// The offset is the number of real books (size minus slot 0): a header slot plus 10 books
		// gives 10. Before the first load it is 0.
		int lastIndex = 0;
		if (mHasLoadHot) {
			lastIndex = mHotBookData.size() - 1;
		}

		if (lastIndex < 0) {
			lastIndex = 0;
		}
		RequestManager.getrecomm(mBaseActivity.mNetHandler, lastIndex);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mainSearchBtn:
			GlobalStats.Stats(mBaseActivity.mNetHandler,GlobalStats.EventType.MainSearch);
			AppUtils.GotoActivity(mBaseActivity,
					SearchResultActivity.class);
			break;
		case R.id.mainAddBtn:
			if (!DataManager.Islogined()) {
				AppUtils.GotoLoginActivity(mBaseActivity);
			} else {
				GlobalStats.Stats(mBaseActivity.mNetHandler,GlobalStats.EventType.MainScanUpload);
				gotoBarScanActivity();
			}

			break;
		default:
			break;
		}
	}

	// 进入补录图书界面
	private void gotoBarScanActivity() {
		Intent intent = new Intent(mBaseActivity, BarScanActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intent);
	}

	@Override
	public void onBeforeHandleNetMsg(Message msg) {
		// Any network reply ends a pending load-more, so the state drops to None until
		// showHotBooks sets Can again.
		if(mLoadMoreState == LoadMoreState.Loading){
			mLoadMoreState = LoadMoreState.None;
			mHotBookList.stopLoadMore();
		}
	}
	@Override
	public void onHandleNetMsg(Message msg)
			throws InstantiationException,
			IllegalAccessException, ClassNotFoundException, JSONException {
		if (msg.what == MsgManager.id_getrecomm) {
			handleGetRecommBooks(msg);
		}
		if(msg.what == MsgManager.id_getactivity){
			handleGetActivity(msg);
		}

	}
	@Override
	public void onHandleNetExp(Message msg){
		// A failed request is only logged; nothing is retried.
		Debug.LogError("网络错误,获取推荐失败," + msg.obj);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Returning false leaves every key event unconsumed.
		return false;
	}
	private void handleGetRecommBooks(Message msg)
			throws InstantiationException,
			IllegalAccessException, ClassNotFoundException, JSONException {
		String recomm = (String) msg.obj;
		RecommBooks rbs = null;
		try {


			if (recomm != null) {
				rbs = (RecommBooks) AppUtils
						.ParseJsonObject(
								"com.jalvaro.taoshu.RecommBooks",
								new JSONObject(
										recomm));
				// An empty reply leaves the list untouched; since the state is now None, further
				// load-more calls do nothing.
				if (rbs == null || rbs.item == null || rbs.item.length == 0) {

					return;
				}
				// On the first real reply, the placeholders are dropped and a null is put in slot
				// 0.
				if (!mHasLoadHot) {
					mHotBookData.clear();
					mHotBookData.add(null);
					mHasLoadHot = true;
				}
				for (int i = 0; i < rbs.item.length; i++) {
					RecommBook b = rbs.item[i];
					addOneBook(b);
				}
				showHotBooks();
			}
		} catch (java.lang.InstantiationException e) {
			e.printStackTrace();
		}
	}
	private void handleGetActivity(Message msg) throws InstantiationException,
			IllegalAccessException, ClassNotFoundException, JSONException {
		String response = (String) msg.obj;
		if (response != null) {
			try {
				ActivityInfos ais = (ActivityInfos) AppUtils
						.ParseJsonObject(
								"com.jalvaro.taoshu.ActivityInfos",
								new JSONObject(
										response));
				if (ais == null || ais.item == null) {
					return;
				}
				// Server entries replace the local defaults. Each entry's imageurl is looked up as
				// a drawable name, and getIdentifier yields 0 when no drawable matches.
				mActivityInfos.clear();
				String packageName = MainApplication.scontext.getPackageName();
				for (int i = 0; i < ais.item.length; i++) {
					ais.item[i].resid = getResources().getIdentifier(ais.item[i].imageurl, "drawable", packageName);
					mActivityInfos.add(ais.item[i]);
				}
				// mMainAdapter is created in showHotBooks, so this relies on Init having run.
				mMainAdapter.SetActivity(mActivityInfos);
				mMainAdapter.notifyDataSetChanged();
			} catch (java.lang.InstantiationException e) {
				e.printStackTrace();
			}
		}
	}
	private void addOneBook(RecommBook b) {
		// Unnamed books and ids already in the list are skipped, so overlapping pages add no
		// duplicates.
		if (b.bk_name == null || b.bk_name.isEmpty()
				|| BaseBookData.isContain(mHotBookData, b.bkid)) {
			return;
		}
		HotBookData bookdata = new HotBookData();
		bookdata.setBkId(b.bkid);
		bookdata.setBookName(b.bk_name);
		String author = "未知";
		if (b.author != null && !b.author.isEmpty()) {
			// The author gets the suffix 著; a missing author or publisher becomes 未知.
			author = b.author + "著";
		}
		bookdata.setAuthorName(author);
		bookdata.SetScore(b.score);
		bookdata.setCoverUrl(b.coverurl);
		String publisher = "未知";
		if (b.publisher != null && !b.publisher.isEmpty()) {
			publisher = b.publisher;
		}
		bookdata.setPublisher(publisher);
		bookdata.SetComment(b.comment);
		mHotBookData.add(bookdata);
	}

	private void showHotBooks() {

		mBaseActivity.findViewById(R.id.hotEmptyAndErrorLayout)
				.setVisibility(View.GONE);
		mHotBookList.setVisibility(View.VISIBLE);
		mHotBookList.setXListViewListener(this);
		mHotBookList.setPullRefreshEnable(false);
		// Passes the book count without slot 0; a true result makes load-more available.
		if (AppUtils.SetLoadMoreState(mBaseActivity, mHotBookList,
				mHotBookData.size() - 1)) {
			mLoadMoreState = LoadMoreState.Can;
		}

		// The adapter is built only on the first call, so it keeps the click listener of the first
		// ReserveBookLogic.
		mReserveBookLogic = new ReserveBookLogic(mBaseActivity,mHotBookData);
		if (mMainAdapter == null) {
			mMainAdapter = new HotBookListAdapter(mBaseActivity,
					mHotBookData,mReserveBookLogic.GetRightBtnClickListener());
		}
		mMainAdapter.Reset();
		mHotBookList.setAdapter(mMainAdapter);
		mMainAdapter.SetActivity(mActivityInfos);
		mHotBookList.setCacheColorHint(0);
		mHotBookList.setSelectionFromTop(mLastIndex, mLastTop);
		// The fade-in runs only on the first display.
		if (mNeedFading) {
			mNeedFading = false;
			mBaseActivity.FadeInView(mHotBookList);
		}
		mHotBookList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

				// Positions 0 and 1 are ignored, as is a list holding only slot 0. Otherwise
				// position n opens index n-1: position 3 opens index 2.
				if (arg2 - 1 <= 0 || mHotBookData == null
						|| mHotBookData.size() - 1 == 0) {
					return;
				}
				HotBookData data = (HotBookData) mHotBookData.get(arg2 - 1);
				AppUtils.GotoDetailedBookActivity(mBaseActivity,
						data,true,false);
			}
		});
	}

	@Override
	public void onRefresh() {

	}

	@Override
	public void onLoadMore() {
		// Acts only in the Can state, so a second load-more cannot start while one is in flight.
		if (mLoadMoreState == LoadMoreState.Can) {
			getListViewCurPosition();
			mLoadMoreState = LoadMoreState.Loading;
			getRecommBooks();
		}
	}

	private void getListViewCurPosition() {
		// Stores the first visible position and the top of the first child view, or 0 when no
		// child is laid out.
		if (mHotBookList != null) {
			mLastIndex = mHotBookList.getFirstVisiblePosition();
			View v = mHotBookList.getChildAt(0);
			mLastTop = (v == null) ? 0 : v.getTop();
		}
	}
}
