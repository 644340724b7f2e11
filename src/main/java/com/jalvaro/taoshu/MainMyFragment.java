/*
 * Shows the signed-in user's personal center: header, activity counts, badge counts and entries
 * that open other screens. onCreateView loads the cached UserCenterInfo stored under "userinfo".
 * Init wires the clicks and, when logged in, draws the cached info and asks RequestManager for
 * fresh data through the activity's net handler. The reply comes back through onHandleNetMsg into
 * handleGetPrivateCenterInfo, which saves and redraws it. Badge counts come from
 * DataManager.myinfo.mNotificationMsg, either locally or through a NotificationService listener.
 * The flags mIsRefreshing and mNeedRefresh decide when a new request is sent.
 */
package com.jalvaro.taoshu;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class MainMyFragment extends BaseFragment {
	private View mFragmentView;
	private ImageView mPortrait;
	private boolean mIsRefreshing;// 如果正在刷到个人信息，就不再去刷新
	private UserCenterInfo mUserInfo;
	private NetworkStateView mNetworkStateView;
	private TextView mNameTextView;
	private NotificationListener mNotificationListener;
	/**
	 * Set by the borrow and bookshelf clicks so onResume sends a new request on return, and
	 * cleared when a reply is handled.
	 */
	private boolean mNeedRefresh;

	public MainMyFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mIsRefreshing = false;
		mNeedRefresh = false;
		// The same key is written in handleGetPrivateCenterInfo, so the last saved info can be
		// drawn before the network replies; refreshUserInfo skips a null value.
		mUserInfo = (UserCenterInfo) AppUtils.ReadObj(MainApplication.scontext,
				"userinfo");
		// Inflated with no parent; the view is kept so Init can start NetworkStateView on it.
		mFragmentView = inflater.inflate(R.layout.fragment_my, null);
		return mFragmentView;
	}

	@Override
	public void onBeforeHandleNetMsg(Message msg) {

	}

	@Override
	public void onHandleNetMsg(Message msg) throws Fragment.InstantiationException,
			IllegalAccessException, ClassNotFoundException, JSONException {
		// Only the personal-center reply is handled here; every other message id is ignored.
		if (msg.what == MsgManager.id_getprivatecenterinfo) {
			handleGetPrivateCenterInfo(msg);
		}
	}

	private void handleGetPrivateCenterInfo(Message msg) throws Fragment.InstantiationException, IllegalAccessException, ClassNotFoundException, JSONException {
		// Both flags are cleared before parsing, so a null or unparsable reply still lets later
		// Init or onResume calls send a request.
		mIsRefreshing = false;
		mNeedRefresh = false;
		String response = (String) msg.obj;
		if (response != null) {
			try {
				UserCenterInfo tmpInfo = (UserCenterInfo) AppUtils.ParseJsonObject("com.jalvaro.taoshu.UserCenterInfo", new JSONObject(response));
				// If the parsed info equals the cached one, the method returns here and skips the
				// save, the redraw and the toast below.
				if (mUserInfo != null && mUserInfo.equals(tmpInfo)) {
					return;
				}
				mUserInfo = tmpInfo;
				// Persisted under the key that onCreateView reads, so the next creation starts
				// from this data.
				AppUtils.SaveObj(mBaseActivity, "userinfo", mUserInfo);
				refreshUserInfo(mUserInfo);
			} catch (java.lang.InstantiationException e) {
				e.printStackTrace();
			}
			// A non-zero code shows the server's message as a toast.
			if (mUserInfo.code != 0)
				AppUtils.CreateToast(mBaseActivity, mUserInfo.message);
		}
	}

	/**
	 * Views are found through the activity, not mFragmentView, so Init must have run on an
	 * activity that holds this layout.
	 */
	private void refreshUserInfo(UserCenterInfo userinfo) {

		if (userinfo != null) {
			TextView idView = (TextView) mBaseActivity
					.findViewById(R.id.userinfoID);
			// The ID line uses DataManager.myinfo.uid, not the passed info.
			idView.setText("嘟嘟号:" + DataManager.myinfo.uid);
			// 信用
			TextView creditText = (TextView) mBaseActivity
					.findViewById(R.id.userinfoCreditText);
			// Borrow count and credit joined by a bar, e.g. borrow_cnt 3 and credit_value 80 give
			// "3|80".
			String creditStr = new StringBuilder()
					.append(userinfo.borrow_cnt).append("|")
					.append(userinfo.credit_value).toString();
			creditText.setText(creditStr);
			// 我的借阅
			TextView borrow = (TextView) mBaseActivity
					.findViewById(R.id.myborrow);
			borrow.setText(String.valueOf(userinfo.borrowed));
			// 我的出借
			TextView lend = (TextView) mBaseActivity.findViewById(R.id.mylend);
			lend.setText(String.valueOf(userinfo.lent));
			// 我的购入
			TextView buy = (TextView) mBaseActivity.findViewById(R.id.mybuy);
			buy.setText(String.valueOf(userinfo.bought));
			// 我的出售
			TextView sell = (TextView) mBaseActivity.findViewById(R.id.mysell);
			sell.setText(String.valueOf(userinfo.sold));
		}
	}

	@Override
	public void onHandleNetExp(Message msg) {

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void Init(BaseActivity activity) {
		super.Init(activity);
		// Every entry uses this fragment as its listener, and onClick tells them apart by view id.
		mBaseActivity.findViewById(R.id.userinfo1).setOnClickListener(this);

		mBaseActivity.findViewById(R.id.lomyborrow).setOnClickListener(this);
		mBaseActivity.findViewById(R.id.lomylend).setOnClickListener(this);
		mBaseActivity.findViewById(R.id.lomybuy).setOnClickListener(this);
		mBaseActivity.findViewById(R.id.lomysell).setOnClickListener(this);
		mBaseActivity.findViewById(R.id.lowodeshujia).setOnClickListener(this);
		mBaseActivity.findViewById(R.id.lowodedingdan)
				.setOnClickListener(this);
		mBaseActivity.findViewById(R.id.lowodeqianbao)
				.setOnClickListener(this);
		mBaseActivity.findViewById(R.id.loyouhuiquan).setOnClickListener(this);
		mBaseActivity.findViewById(R.id.loxitongshezhi)
				.setOnClickListener(this);

		mBaseActivity.findViewById(R.id.userinfoCreditBtn).setOnClickListener(
				this);
		mPortrait = ((ImageView) mBaseActivity
				.findViewById(R.id.userinfoHeadIcon));
		View addBtn = mBaseActivity.findViewById(R.id.mainAddBtn);
		addBtn.setOnClickListener(this);
		addBtn.setVisibility(View.VISIBLE);
		mNameTextView = (TextView) mBaseActivity.findViewById(R.id.userinfoName);
		// Destroyed and set to null in UnInit, so a later Init starts a fresh one.
		mNetworkStateView = new NetworkStateView();
		mNetworkStateView.Start(mFragmentView);

		if (DataManager.Islogined()) {
			// initRedPoint must run before SetListener, because it creates mNotificationListener
			// the first time.
			initRedPoint();
			NotificationService.SetListener(mNotificationListener);
			mPortrait.setBackgroundResource(AppUtils
					.GetPortraitId(DataManager.myinfo.headurl));
			mNameTextView.setText(DataManager.myinfo.username);
			// The flag is set before the request so a second Init does not send another one until
			// the reply clears it.
			if (!mIsRefreshing) {
				mIsRefreshing = true;
				RequestManager.getprivatecenterinfo(mBaseActivity.mNetHandler);
			}
			// Draws the cached info right away while the request is still pending.
			refreshUserInfo(mUserInfo);
		}
	}

	@Override
	public void UnInit() {
		super.UnInit();
		if (mNetworkStateView != null) {
			mNetworkStateView.Destroy();
			mNetworkStateView = null;
		}
		// Reset so the next Init can send a request even if this reply never arrived.
		mIsRefreshing = false;
		NotificationService.RemoveListener(mNotificationListener);
	}

	/**
	 * Draws badges from local counts, then creates the listener only once, so each SetListener in
	 * Init and RemoveListener in UnInit uses the same instance.
	 */
	private void initRedPoint() {
		refreshRedPointByLocalData();
		if (mNotificationListener == null) {
			mNotificationListener = new NotificationListener() {

				@Override
				public void onGetMsg(NotificationMsg msg) {
					setRedPoint(msg);
				}
			};
		}
	}

	/**
	 * Updates the four per-entry badges with the third argument true; the summary badge in
	 * refreshRedPointByLocalData passes false.
	 */
	private void setRedPoint(NotificationMsg msg) {
		BaseActivity.SetRedPoint(
				(TextView) mBaseActivity.findViewById(R.id.borrowRedPoint),
				msg.expire, true);
		BaseActivity.SetRedPoint(
				(TextView) mBaseActivity.findViewById(R.id.mysellRedPoint),
				msg.sell, true);
		BaseActivity.SetRedPoint(
				(TextView) mBaseActivity.findViewById(R.id.myBooksRedPoint),
				msg.book, true);
		BaseActivity.SetRedPoint(
				(TextView) mBaseActivity.findViewById(R.id.myOrdersRedPoint),
				msg.order, true);
	}

	private void refreshRedPointByLocalData() {
		NotificationMsg msg = DataManager.myinfo.mNotificationMsg;
		setRedPoint(msg);
		// The summary badge shows the sum, e.g. sell 1, book 0, order 2 and expire 3 give 6.
		int total = msg.sell + msg.book + msg.order + msg.expire;
		BaseActivity.SetRedPoint((TextView) mBaseActivity.findViewById(R.id.myRedPoint), total, false);
		// Saves the user object under "people", so counts zeroed in onClick stay zeroed after the
		// next load.
		AppUtils.SaveObj(MainApplication.scontext, "people", DataManager.myinfo);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The header and badges are read again from DataManager on each resume, so counts zeroed
		// by a click show as cleared on return.
		if (mIsActive && DataManager.Islogined()) {
			mPortrait.setBackgroundResource(AppUtils
					.GetPortraitId(DataManager.myinfo.headurl));
			mNameTextView.setText(DataManager.myinfo.username);
			refreshRedPointByLocalData();
			// mIsRefreshing is not set here; the reply handler clears mNeedRefresh.
			if (mNeedRefresh && !mIsRefreshing) {
				RequestManager.getprivatecenterinfo(mBaseActivity.mNetHandler);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Every click goes to login when not logged in, whichever entry was pressed.
		if (!DataManager.Islogined()) {
			AppUtils.GotoLoginActivity(mBaseActivity);
		} else {
			switch (v.getId()) {
			case R.id.userinfo1://个人信息
				AppUtils.GotoActivity(mBaseActivity, UserInfoActivity.class);
				break;
			case R.id.userinfoCreditBtn://信用
				gotoMyCreditActivity();
				break;
			case R.id.lomyborrow:// 我的借阅
				mNeedRefresh = true;
				// The local count is cleared before leaving, and onResume redraws and saves it.
				DataManager.myinfo.mNotificationMsg.expire = 0;
				AppUtils
						.GotoActivity(mBaseActivity, MyBorrowActivity.class);
				break;
			case R.id.lomylend:// 我的出借
				AppUtils.GotoActivity(mBaseActivity, MyLendActivity.class);
				break;
			case R.id.lomybuy:// 我的购入
				AppUtils.GotoActivity(mBaseActivity, MyBuyActivity.class);
				break;
			case R.id.lomysell:// 我的出售
				DataManager.myinfo.mNotificationMsg.sell = 0;
				AppUtils.GotoActivity(mBaseActivity, MySellActivity.class);
				break;
			case R.id.lowodeshujia:// 我的书架
				mNeedRefresh = true;
				gotoMyBookshelfActivity();
				break;
			case R.id.lowodedingdan://我的订单
				DataManager.myinfo.mNotificationMsg.order = 0;
				gotoMyOrderActivity();
				break;
			case R.id.lowodeqianbao:// 我的钱包
				AppUtils.GotoActivity(mBaseActivity, MyWalletActivity.class);
				break;
			case R.id.loyouhuiquan:
				AppUtils.GotoCouponActivity(mBaseActivity, false, 0, 0);
				break;
			case R.id.loxitongshezhi:// 系统设置
				this.gotoSettingActivity();
				break;
			case R.id.mainAddBtn:
				AppUtils.GotoActivity(mBaseActivity, InviteFriendActivity.class);
				break;
			}
		}
	}

	private void gotoMyCreditActivity() {
		Bundle bundle = new Bundle();
		// With no info yet, the credit screen gets credit 0 and borrow_cnt 1.
		int credit = mUserInfo == null ? 0 : mUserInfo.credit_value;
		int borrow_cnt = mUserInfo == null ? 1 : mUserInfo.borrow_cnt;
		bundle.putInt("credit", credit);
		bundle.putInt("borrow_cnt", borrow_cnt);
		Intent intent = new Intent(mBaseActivity, MyCreditActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	private void gotoMyBookshelfActivity() {
		Intent intent = new Intent(mBaseActivity,
				MyBookshelfActivity.class);
		startActivity(intent);
	}
	
	private void gotoSettingActivity() {
		Intent intent = new Intent(mBaseActivity,
				SettingActivity.class);
		startActivity(intent);
	}
	
	private void gotoMyOrderActivity() {
		Intent intent = new Intent(mBaseActivity,
				MyOrderActivity.class);
		startActivity(intent);
	}
}
