/*
 * Shows the user's book orders in a load-more list and acts on each row according to its status.
 * onResume fetches orders when mNeedRefresh is set. Replies reach onHandleNetMsg through
 * mNetHandler: a getorders reply becomes OrderBookData rows, and a cancelbook reply removes one
 * row. showMyOrders then rebuilds the adapter. The row-button listener and the item-click listener
 * both branch on order status, and onLoadMore saves the scroll position before asking for the next
 * page, starting at the current row count.
 */
package com.jalvaro.taoshu;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import java.util.ArrayList;

import me.maxwin.view.XListView;
import me.maxwin.view.XListView.IXListViewListener;
import me.maxwin.view.XListView.LoadMoreState;

import org.json.JSONException;
import org.json.JSONObject;

import com.jalvaro.taoshu.ErrorCodeManager.Type_E;

public class MyOrderActivity extends BaseActivity implements IXListViewListener{
	private XListView mBookList;
    /**
     * Set in onCreate and before opening the praise screen, so the next onResume reloads the whole
     * list. onResume clears it so other returns to this screen do not reload.
     */
    private boolean mNeedRefresh;
    private RightBtnClickListener mRightBtnClickListener;
    /**
     * None, Can (more rows may be loaded) or Loading (a page request is pending).
     * onBeforeHandleNetMsg drops Loading back to None on any reply.
     */
    private LoadMoreState mState;
    /**
     * First visible position and its pixel offset, saved before a page load and reapplied in
     * showMyOrders so the rebuilt list keeps its scroll place.
     */
    private int	mLastIndex;
    private int mLastTop;
    /**
     * Row of the last cancel request, removed from mBookData when the cancel reply reports code 0.
     */
    private int mCancelBookIndex;
    
    /**
     * Static, so it is shared by every instance of this screen; onCreate replaces it with a new
     * empty list.
     */
    private static  ArrayList<BaseBookData> mBookData;
    
	@SuppressLint("ResourceAsColor")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_order);
		SetTitle("我的订单");
		
		mNeedRefresh = true;
		mLastIndex = 0;
		mLastTop = 0;
		mBookList = (XListView) findViewById(R.id.myorderlist);
		mState = LoadMoreState.None;
		
		mBookData = new ArrayList<BaseBookData>();
		// The position passed in is used directly as an index into mBookData, unlike the item
		// click below, which subtracts one.
		mRightBtnClickListener = new RightBtnClickListener() {	
			@Override
			public void RightBtnOnClick(int position, View v) {
				OrderBookData data = (OrderBookData)mBookData.get(position);
				int status = data.getStatus();
				switch(status){
				// Status 2 or 3 sends a cancel request for the row, status 4 opens the praise
				// screen, and any other status opens the detail screen, as the button labels say.
				default:
					gotoOrderDetailActivity(data);
					break;
				case ORDER_STATUS_SHIPPED:
					gotoPraiseActivity(data);
					break;
				case 2:
				case 3:
					// Kept because the reply arrives later through mNetHandler without the row
					// index.
					mCancelBookIndex = position;
					RequestManager.cancelbook(mNetHandler, data.getLuid(), data.getBkId());
					break;
				}
			}
		};
		
		GlobalStats.Stats(mNetHandler, GlobalStats.EventType.Order);
	}

	@Override
	public void onResume() {
		super.onResume();
		if(mNeedRefresh) {
			mNeedRefresh = false;
			requestAndWaitDataFromServer();
		}
	}
	
	private static final int ORDER_STATUS_SHIPPED = 4;
	private void gotoPraiseActivity(OrderBookData data){
		// Makes the next onResume reload the orders after the praise screen closes.
		mNeedRefresh = true;
		Bundle bundle = new Bundle();
		Intent intent = new Intent(this, PraiseActivity.class);
		intent.putExtra("bdata", data);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	private void gotoOrderDetailActivity(OrderBookData data){
		Bundle bundle = new Bundle();
		Intent intent = new Intent(this, OrderDetailActivity.class);
		intent.putExtra("bdata", data);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	/**
	 * Clearing first makes the offset sent 0, so the request fetches from the first order and the
	 * reply refills an empty list.
	 */
	private void requestAndWaitDataFromServer(){
		ShowLoadingHint();
		mBookData.clear();
		RequestManager.getorders(mNetHandler, 0, mBookData.size());
	}
	
	@Override
	protected void onNetErrorClicked(){
		requestAndWaitDataFromServer();
	}
	
	@Override
	protected void onBeforeHandleNetMsg(Message msg){
		// Runs before each network reply is handled, so a pending load-more spinner is stopped
		// whatever the reply is for.
		if(mState == LoadMoreState.Loading){
			mState = LoadMoreState.None;
			mBookList.stopLoadMore();
		}
	}
	
	@Override
	protected void onHandleNetMsg(Message msg)throws InstantiationException, IllegalAccessException, ClassNotFoundException, 
													 						JSONException{
		if(msg.what == MsgManager.id_getorders) handleGetOrders(msg);
		else if(msg.what == MsgManager.id_cancelbook) handleCancelbook(msg);
	}
	private void handleCancelbook(Message msg)throws JSONException{
		String response = (String) msg.obj;
		// An empty reply is ignored: no toast and no change to the list.
		if(!response.isEmpty()){
			JSONObject jsonObject = new JSONObject(response);
			String message = jsonObject.getString("message");
			int code = jsonObject.getInt("code");
			// A can't-cancel code shows the app's own message, code 0 removes the row and redraws,
			// and any other code shows the server's message text.
			Type_E tc = Type_E.valueOf(code);
			if(tc == Type_E.CAN_NOT_CANCEL){
				AppUtils.CreateToast(this, ErrorCodeManager.GetErrorMessage(tc));
			}
			else if(code == 0){
				mBookData.remove(mCancelBookIndex);
				showMyOrders();
			}
			else {
				AppUtils.CreateToast(this, message);
			}
		}
	}
	
	private void handleGetOrders(Message msg)throws InstantiationException, IllegalAccessException, ClassNotFoundException, 
													JSONException{
		String response = (String) msg.obj;
		// A null reply skips parsing but still reaches showMyOrders, so the screen leaves the
		// loading state for the list or the empty view.
		if(response != null){
			MyOrders rbs  = (MyOrders) AppUtils.ParseJsonObject("com.jalvaro.taoshu.MyOrders", new JSONObject(response));
			if(rbs != null && rbs.item != null){
				for(int i = 0; i < rbs.item.length; ++i){
					MyOrder b = rbs.item[i];
					addOneOrder(b);
				}
			}
		}
		showMyOrders();
	}
	
	private void addOneOrder(MyOrder order){
		// Orders whose book id is already listed are skipped, so an overlapping page adds no
		// duplicate rows.
		if(!BaseBookData.isContain(mBookData, order.bkid)){
			OrderBookData data = new OrderBookData();
			data.setBkId(order.bkid);
			data.setBookName(order.bk_name);
			// The author comes from the order's own author field, the lend name from lend_name.
			data.setAuthorName(order.author);
			data.setCoverUrl(order.coverurl);
			data.setStatus(order.status);
			data.setLuid(order.luid);
			data.SetOrderNum(order.order_num);
			data.setLendName(order.lend_name);
			data.setLocation(order.location);
			mBookData.add(data);
		}
	}
	
	private void showMyOrders(){
		if(mBookData.size() != 0) {
			// When the helper reports that more rows may exist, load-more is allowed; otherwise
			// mState keeps its current value.
			if(AppUtils.SetLoadMoreState(this, mBookList, mBookData.size())) 
				mState = LoadMoreState.Can;
			ShowContent();
			mBookList.setXListViewListener(this);
			mBookList.setPullRefreshEnable(false);
			AppUtils.SetLoadMoreState(this, mBookList, mBookData.size());
			// A new adapter is built on each call, so the list redraws from mBookData before the
			// saved scroll position is reapplied.
			MyOrderListAdapter adapter = new MyOrderListAdapter(this, 
					mBookData, mRightBtnClickListener);
			mBookList.setAdapter(adapter);
			mBookList.setCacheColorHint(0);
			mBookList.setSelectionFromTop(mLastIndex, mLastTop);
			this.FadeInView(mBookList);
			mBookList.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
						long arg3) {
					if(mBookData == null || mBookData.size() == 0) return;
					// list positions are shifted by one for the header view
					OrderBookData data = (OrderBookData)mBookData.get(arg2 - 1);
					if(data != null){
						int status = data.getStatus();
						// Statuses 5 and 4 open the detail screen; any other status opens a chat
						// using the row's lend name and luid.
						if(status == 5 || 
								status == ORDER_STATUS_SHIPPED)
							gotoOrderDetailActivity(data);
						else
							AppUtils.gotoChatActivity(MyOrderActivity.this, 
									data.getLendName(), data.getLuid());
					}
				}
			});
		}else {
			ShowEmpty();
		}
	}
	/**
	 * Pull-to-refresh is disabled in showMyOrders, so nothing is done here.
	 */
	@Override
	public void onRefresh() {
		
	}

	@Override
	public void onLoadMore() {
		// Only one page request runs at a time, because Loading blocks further calls until a reply
		// resets the state. The offset is the row count: with 20 rows loaded, the request starts
		// at index 20.
		if(mState == LoadMoreState.Can){
			getListViewCurPosition();
			mState = LoadMoreState.Loading;
			RequestManager.getorders(mNetHandler, 0, mBookData.size());
		}
	}
	
	private void getListViewCurPosition(){
	    if (mBookList != null) { 
	        mLastIndex = mBookList.getFirstVisiblePosition();
	        View v = mBookList.getChildAt(0); 
	        // Pixel offset of the top child from the list top, or 0 when no child is laid out.
	        mLastTop = (v == null) ? 0 : v.getTop();
	    } 
	}

}
