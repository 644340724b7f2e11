/*
 * Lists books owned by people near the user. After a location fix, AliNearby hands batches of
 * nearby people to onNearbyCallback, and their books are fetched one person at a time: each reply
 * in handleGetUserBooks appends that person's books and requests the next person's. When the
 * loaded people run out and the list still does not fill the screen, another batch is queried,
 * until the search reports maximum distance (state 3). With nobody found at all, 50 recommended
 * books are shown instead. mIndex, mNearbyPeople, mBookData and mState are shared by these
 * callbacks and decide which request goes next.
 */
package com.jalvaro.taoshu;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.amap.api.services.nearby.NearbyInfo;

import java.util.ArrayList;

import me.maxwin.view.XListView;
import me.maxwin.view.XListView.IXListViewListener;
import me.maxwin.view.XListView.LoadMoreState;

import org.json.JSONException;
import org.json.JSONObject;

public class NearBookActivity extends BaseActivity implements IXListViewListener, OnLocationCallbackListener,
        BaseNearbyCallbackListener {
    
    /**
     * Retry dialog for a failed location or network error. Its buttons come back through onClick,
     * and its back key through mKeyListener.
     */
    private AlertDialog mAlertDialog;
    private BaseNearby mNearby;
    private AliLocation mLocation;
    /**
     * Loading dialog. Each new request opens one in its place, and the next reply or callback
     * dismisses it.
     */
    private ProgressDialog mDialog;
    /**
     * Every book loaded so far, in person order. It only grows, and the adapter and
     * ReserveBookLogic are handed this same list.
     */
    private ArrayList<BaseBookData> mBookData;
    private XListView mBookList;
    /**
     * Gates onLoadMore. It is Can only after a batch of people arrived, Loading while that pull's
     * query is out, and None otherwise.
     */
    private LoadMoreState mState;
    /**
     * Scroll position saved before books are appended. showNearBooks restores it because it
     * replaces the adapter each time.
     */
    private int mLastIndex;
    private int mLastTop;
    private double mLatitude;
    private double mLongitude;
    /**
     * Set by nearby state 3. From then on no further batches of people are queried.
     */
    private boolean mIsMaxDistance;
    /**
     * Every nearby person received, in arrival order. Entries that are not NearbyInfo give an
     * empty uid and a distance of 0.
     */
    private ArrayList<Object> mNearbyPeople;
    /**
     * Index of the person whose books were requested last. It starts at -1, which equals size - 1
     * for an empty list, so the first batch starts the chain.
     */
    private int mIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_near_book);

        SetTitle("附近的书");
        mIndex = -1;
        mLastIndex = 0;
        mLastTop = 0;
        mIsMaxDistance = false;
        mNearbyPeople = new ArrayList<Object>();
        mState = LoadMoreState.None;
        mBookData = new ArrayList<BaseBookData>();
        mLocation = new AliLocation();
        mLocation.SetCallbackListener(this);
        mNearby = new AliNearby();
        mNearby.SetCallbackListener(this);

        startLocation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mNearby != null) {
            mNearby.Destroy();
        }
    }

    @Override
    protected void onNetErrorClicked() {
        super.onNetErrorClicked();
        // Re-queries people using the coordinates of the last fix, without locating again.
        queryNearby();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
        // doubleBtn1 closes the screen. doubleBtn2 drops the dialog and starts over from locating,
        // even when the dialog came from a network error.
        case R.id.doubleBtn1:
            if (mAlertDialog != null) {
                mAlertDialog.dismiss();
                mAlertDialog = null;
            }
            finish();
            break;
        case R.id.doubleBtn2:
            if (mAlertDialog != null) {
                mAlertDialog.dismiss();
                mAlertDialog = null;
            }
            startLocation();
            break;
        default:
            break;
        }
    }

    private OnKeyListener mKeyListener = new OnKeyListener() {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Back acts like doubleBtn1 and is consumed, so the dialog's default cancel does not
            // also run.
            if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                mAlertDialog.dismiss();
                mAlertDialog = null;
                finish();
                return true;
            }
            return false;
        }
    };

    @Override
    protected void onBeforeHandleNetMsg(Message msg) {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    @Override
    protected void onHandleNetMsg(Message msg) throws InstantiationException, IllegalAccessException,
            ClassNotFoundException, JSONException {
        if (msg.what == MsgManager.id_getuserbooks) {
            handleGetUserBooks(msg);
        } else if (msg.what == MsgManager.id_getrecommbooks) {
            handleGetRecommBooks(msg);
        }
    }

    @Override
    protected void onHandleNetExp(Message msg) {
        // With nothing shown yet the base error view is used; otherwise the loaded list stays and
        // a retry dialog appears.
        // Points at the last loaded person so the retry does not walk the per-person book chain
        // again, and the next batch of people starts a new one.
        mIndex = mNearbyPeople.size() - 1;
        if (mBookData.size() == 0) {
            super.onHandleNetExp(msg);
        } else {
            mAlertDialog = AppUtils.CreateDialog(this, "网络异常，请检查", "返回", "重试", this, mKeyListener);
        }
    }

    /**
     * Fallback when no nearby people exist. Each recommended book is labelled with its lender's
     * city instead of a distance, or with 未知城市 when the city is empty, and the same value is
     * stored as its location.
     */
    private void handleGetRecommBooks(Message msg) throws InstantiationException, IllegalAccessException,
            ClassNotFoundException, JSONException {
        String response = (String) msg.obj;
        if (response != null) {
            MyShelfBooks books = (MyShelfBooks) AppUtils.ParseJsonObject("com.jalvaro.taoshu.MyShelfBooks",
                    new JSONObject(response));
            if (books.item != null) {
                for (int i = 0; i < books.item.length; i++) {
                    MyShelfBook b = books.item[i];
                    NearBookData data = new NearBookData();
                    data.setBkId(b.bkid);
                    data.setBookName(b.bk_name);
                    data.setLendName(b.lend_name);
                    data.setStatus(b.status);
                    if (b.lend_local == null || b.lend_local.isEmpty()) {
                        b.lend_local = "未知城市";
                    }
                    data.SetDistance(b.lend_local);
                    data.setCoverUrl(b.coverurl);
                    data.setCoverUrlsm(b.coverurlsm);
                    data.setAuthorName(b.author);
                    // A luid that is not a decimal integer throws NumberFormatException out of
                    // this method.
                    data.setLuid(Integer.parseInt(b.luid));
                    data.setLocation(b.lend_local);
                    mBookData.add(data);
                }
                showNearBooks();
            }
        }
    }

    /**
     * The books here belong to mNearbyPeople[mIndex]. Afterwards the next person is requested or,
     * once the last loaded person is done, more people may be queried.
     */
    private void handleGetUserBooks(Message msg) throws InstantiationException, IllegalAccessException,
            ClassNotFoundException, JSONException {
        String response = (String) msg.obj;
        if (response != null) {
            MyShelfBooks books = (MyShelfBooks) AppUtils.ParseJsonObject("com.jalvaro.taoshu.MyShelfBooks",
                    new JSONObject(response));
            // With no item array nothing further is requested from here.
            if (books.item != null) {
                if (mIndex < mNearbyPeople.size()) {
                    Object obj = mNearbyPeople.get(mIndex);
                    NearbyInfo info = null;
                    if (obj.getClass() == NearbyInfo.class) {
                        info = (NearbyInfo) obj;
                    }
                    getListViewCurPosition();
                    
                    for (int i = 0; i < books.item.length; i++) {
                        MyShelfBook b = books.item[i];
                        NearBookData data = new NearBookData();
                        data.setBkId(b.bkid);
                        data.setBookName(b.bk_name);
                        data.setLendName(b.lend_name);
                        data.setStatus(b.status);                       
                        // The person's distance becomes a label such as 350米以内. Non-NearbyInfo
                        // entries show 0.
                        data.SetDistance(String.format("%d米以内", info == null ? 0 : info.getDistance()));
                        data.setCoverUrl(b.coverurl);
                        data.setCoverUrlsm(b.coverurlsm);
                        data.setAuthorName(b.author);
                        data.setLuid(Integer.parseInt(b.luid));
                        data.setLocation(b.lend_local);
                        mBookData.add(data);
                    }
                    showNearBooks();
                }
                // Example: with 3 people and mIndex 1, person 1's books are added, mIndex becomes
                // 2 and person 2 is requested. On that reply no one is left, so needLoadMore
                // decides.
                if (mIndex < mNearbyPeople.size() - 1) {
                    ++mIndex;
                    String uid = "";
                    Object obj = mNearbyPeople.get(mIndex);
                    if (obj.getClass() == NearbyInfo.class) {
                        NearbyInfo info = (NearbyInfo) obj;
                        uid = info.getUserID();
                    }
                    RequestManager.getUserBooks(mNetHandler, uid, 0, 0);
                } else {
                    // More people are fetched here only while the books don't fill the screen and
                    // maximum distance isn't reached. Otherwise only onLoadMore fetches them.
                    if (needLoadMore() && !mIsMaxDistance) {
                        mNearby.Query(mLongitude, mLatitude);
                    }
                }
            }
        }
    }

    /**
     * Binds a new adapter over the whole mBookData on every append, then scrolls back to
     * mLastIndex/mLastTop so the view doesn't jump to the top.
     */
    private void showNearBooks() {
        ShowContent();
        mBookList = (XListView) findViewById(R.id.booklist);
        mBookList.setPullLoadEnable(true);
        mBookList.setPullRefreshEnable(false);
        mBookList.setXListViewListener(this);
        ReserveBookLogic logic = new ReserveBookLogic(this, mBookData);
        NearBookListAdapter adapter = new NearBookListAdapter(this, mBookData, logic.GetRightBtnClickListener());
        AppUtils.SetLoadMoreStateByDisplay(this, mBookList, mBookData.size());
        mBookList.setAdapter(adapter);
        mBookList.setCacheColorHint(0);
        mBookList.setSelectionFromTop(mLastIndex, mLastTop);
        mBookList.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                if (mBookData == null || mBookData.size() == 0) {
                    return;
                }
                NearBookData data = (NearBookData) mBookData.get(arg2 - 1); // arg2
                                                                            // 需要减一，原因是listview加了header
                AppUtils.GotoDetailedBookActivity(NearBookActivity.this, data, true, true);
            }
        });
    }

    /**
     * Estimates the list height as 82 per book plus 50, scaled by density, and compares it with
     * the screen height in pixels. Example: density 2.0 and 8 books give (656 + 50) × 2 = 1412,
     * below a 1920-pixel screen, so true; 12 books give 2068, so false.
     */
    private boolean needLoadMore() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int height = (int) ((mBookData.size() * 82 + 50) * dm.density);
        return height < dm.heightPixels;
    }

    private void startLocation() {
        mDialog = AppUtils.CreateLoading(this, "定位中,请稍候...");
        mLocation.Start();
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {
        // A pull while a query is out (Loading) or after the search ended (None) is ignored.
        if (mState == LoadMoreState.Can) {
            mState = LoadMoreState.Loading;
            queryNearby();
        }
    }

    @Override
    public void onLocationCallback(int state, String city, double lng, double lat) {
        mLongitude = lng;
        mLatitude = lat;

        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }

        // State 0 is a successful fix. Any other state shows the retry dialog, posted so it is
        // created on mNetHandler's thread.
        if (state == 0) {
            queryNearby();
        } else {
            mNetHandler.post(new Runnable() {

                @Override
                public void run() {
                    mAlertDialog = AppUtils.CreateDialog(NearBookActivity.this, "定位失败，请重试。", "返回", "重试",
                            NearBookActivity.this, mKeyListener);
                }
            });
        }
    }

    @Override
    public void onNearbyCallback(int state, ArrayList<Object> nearbyPeople) {
        Debug.LogError("call back state: " + state);
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }

        if (state == 0) {
            // Reset here, not in the posted runnable, which runs after the Can set below.
            mState = LoadMoreState.None;
            mNetHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (mBookList != null) {
                        Debug.LogError("stop load more...");
                        mBookList.stopLoadMore();
                    }
                }
            });

            if (nearbyPeople != null && nearbyPeople.size() > 0) {
                int oldSize = mNearbyPeople.size();
                mState = LoadMoreState.Can;
                mNearbyPeople.addAll(nearbyPeople);
                // Starts the chain only if every earlier person was already requested. Otherwise
                // handleGetUserBooks, which checks the live list size, walks on into the new
                // people.
                if (mIndex == oldSize - 1) {
                    mIndex++;
                    String uid = "";
                    Object obj = mNearbyPeople.get(mIndex);
                    if (obj.getClass() == NearbyInfo.class) {
                        NearbyInfo info = (NearbyInfo) obj;
                        uid = info.getUserID();
                    }
                    mNetHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            mDialog = AppUtils.CreateLoading(NearBookActivity.this, "正在获取，请稍候...");
                        }
                    });
                    RequestManager.getUserBooks(mNetHandler, uid, 0, 0);
                }
            }

            // This runnable runs after mState was set to Can above, so at maximum distance
            // load-more is switched off for this batch too.
            if (mIsMaxDistance) {
                mNetHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mState = LoadMoreState.None;
                        if (mBookList != null) {
                            Debug.LogError("stop load more...");
                            mBookList.stopLoadMore();
                        }
                    }});

                if (mNearbyPeople.size() == 0) {
                    mNetHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            mDialog = AppUtils.CreateLoading(NearBookActivity.this, "正在获取，请稍候...");
                        }
                    });
                    RequestManager.getrecommbooks(mNetHandler, 50);
                }
            } else {
                // With fewer than 3 people in total, the search is repeated at once without
                // waiting for a pull.
                if (mNearbyPeople.size() < 3) {
                    mNearby.Query(mLongitude, mLatitude);
                }
            }

        } else if (state == 1) {
            mNetHandler.post(new Runnable() {

                @Override
                public void run() {
                    mState = LoadMoreState.None;
                    if (mBookList != null) {
                        Debug.LogError("stop load more...");
                        mBookList.stopLoadMore();
                    }

                    // If people were found earlier, their books stay and only a "no more" toast
                    // appears. With none, recommended books are loaded.
                    if (mNearbyPeople.size() > 0) {
                        String tips = "没有了,晚点再试吧";
                        AppUtils.CreateToast(NearBookActivity.this, tips);
                    } else {
                        mNetHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                mDialog = AppUtils.CreateLoading(NearBookActivity.this, "正在获取，请稍候...");
                            }
                        });
                        RequestManager.getrecommbooks(mNetHandler, 50);
                    }
                }
            });
        } else if (state == 2) {
            // Handled the same as state 1.
            mNetHandler.post(new Runnable() {
                @Override
                public void run() {
                    mState = LoadMoreState.None;
                    if (mBookList != null) {
                        Debug.Log("stop load more...");
                        mBookList.stopLoadMore();
                    }

                    if (mNearbyPeople.size() > 0) {
                        String tips = "没有了,晚点再试吧";
                        AppUtils.CreateToast(NearBookActivity.this, tips);
                    } else {
                        mNetHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                mDialog = AppUtils.CreateLoading(NearBookActivity.this, "正在获取，请稍候...");
                            }
                        });
                        RequestManager.getrecommbooks(mNetHandler, 50);
                    }
                }
            });
        } else if (state == 3) {
            // Set outside the runnable so it holds at once for handleGetUserBooks and later state
            // 0 callbacks.
            mIsMaxDistance = true;
            mNetHandler.post(new Runnable() {

                @Override
                public void run() {
                    mState = LoadMoreState.None;
                    if (mBookList != null) {
                        Debug.LogError("stop load more...");
                        mBookList.stopLoadMore();
                    }
                }
            });
        }
    }

    /**
     * Does nothing before the list exists. The offset is 0 when no row is laid out.
     */
    private void getListViewCurPosition() {
        if (mBookList != null) {           
            mLastIndex = mBookList.getFirstVisiblePosition();
            View v = mBookList.getChildAt(0);
            mLastTop = (v == null) ? 0 : v.getTop();
        }
    }

    /**
     * Returns the screen from an error or empty view to the list before each people query.
     */
    private void queryNearby() {
        mDialog = AppUtils.CreateLoading(this, "查找中，请稍候...");
        findViewById(R.id.networkerror).setVisibility(View.GONE);
        findViewById(R.id.emptycontent).setVisibility(View.GONE);
        findViewById(R.id.booklist).setVisibility(View.VISIBLE);
        mNearby.Query(mLongitude, mLatitude);
    }
}
