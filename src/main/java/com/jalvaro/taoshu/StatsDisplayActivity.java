/*
 * Fetches usage statistics from the server once and shows them as a read-only text list. onCreate
 * shows a loading hint and sends getstatistics through the inherited mNetHandler. The reply
 * reaches onHandleNetMsg, is parsed into a StatsInfo, and each counter becomes one line in mDatas.
 * showStatsData then shows either the empty state or the list, with pull-to-refresh turned off,
 * and the refresh and load-more callbacks do nothing.
 */
package com.jalvaro.taoshu;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Message;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

import me.maxwin.view.XListView;
import me.maxwin.view.XListView.IXListViewListener;

import org.json.JSONException;
import org.json.JSONObject;

import com.jalvaro.taoshu.GlobalStats.EventType;

public class StatsDisplayActivity extends BaseActivity implements IXListViewListener {

	private XListView			mListView;
	private ArrayList<String>	mDatas;

	@SuppressLint("ResourceAsColor")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stats_display);
		SetTitle("统计记录");

		mListView = (XListView) findViewById(R.id.statslist);
		// mDatas must exist before requestAndWaitDataFromServer runs, because that method clears
		// it.
		mDatas = new ArrayList<String>();

		requestAndWaitDataFromServer();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void requestAndWaitDataFromServer() {
		ShowLoadingHint();
		// Clearing before each request keeps rows from an earlier reply from being listed twice.
		mDatas.clear();
		RequestManager.getstatistics(mNetHandler);
	}

	/**
	 * Tapping the network-error view does nothing, so this screen offers no retry from there.
	 */
	@Override
	protected void onNetErrorClicked() {
	}

	@Override
	protected void onBeforeHandleNetMsg(Message msg) {
	}

	// msg handler
	@Override
	protected void onHandleNetMsg(Message msg) throws InstantiationException, IllegalAccessException, ClassNotFoundException, JSONException {
		if (msg.what == MsgManager.id_getstatistics) {
			handleGetStatistics(msg);
		}
	}

	private void handleGetStatistics(Message msg) throws InstantiationException, IllegalAccessException, ClassNotFoundException, JSONException {
		String response = (String) msg.obj;
		// A null response skips parsing but still reaches showStatsData, which then shows the
		// empty state because mDatas was cleared.
		if (response != null) {
			StatsInfo si = (StatsInfo) AppUtils.ParseJsonObject("com.jalvaro.taoshu.StatsInfo", new JSONObject(response));
			// Whenever parsing yields a StatsInfo, all 58 rows below are added in this order, so
			// the list is never empty in that case. A null field is added too and shows as the
			// text "null".
			if (si != null) {
				addData(EventType.Banner1, si.Banner1);
				addData(EventType.Banner2, si.Banner2);
				addData(EventType.Banner3, si.Banner3);
				addData(EventType.Bookshlf, si.Bookshlf);
				addData(EventType.Borrow, si.Borrow);
				addData(EventType.BorrowRecord, si.BorrowRecord);
				addData(EventType.Buy, si.Buy);
				addData(EventType.BuyRecord, si.BuyRecord);
				addData(EventType.Category1, si.Category1);
				addData(EventType.Category2, si.Category2);
				addData(EventType.Category3, si.Category3);
				addData(EventType.Category4, si.Category4);
				addData(EventType.Category5, si.Category5);
				addData(EventType.Category6, si.Category6);
				addData(EventType.Category7, si.Category7);
				addData(EventType.Category8, si.Category8);
				addData(EventType.Chat, si.Chat);
				addData(EventType.Comment, si.Comment);
				addData(EventType.ConfirmBorrow, si.ConfirmBorrow);
				addData(EventType.ConfirmRecharge, si.ConfirmRecharge);
				addData(EventType.Coupon, si.Coupon);
				addData(EventType.Credit, si.Credit);
				addData(EventType.Djhs, si.Djhs);
				addData(EventType.Invite1, si.Invite1);
				addData(EventType.Invite2, si.Invite2);
				addData(EventType.Invite3, si.Invite3);
				addData(EventType.Invite4, si.Invite4);
				addData(EventType.Invite5, si.Invite5);
				addData(EventType.Invite6, si.Invite6);
				addData(EventType.LendRecord, si.LendRecord);
				addData(EventType.Login, si.Login);
				addData(EventType.MainFind, si.MainFind);
				addData(EventType.MainHot, si.MainHot);
				addData(EventType.MainMsg, si.MainMsg);
				addData(EventType.MainMy, si.MainMy);
				addData(EventType.MainScanUpload, si.MainScanUpload);
				addData(EventType.MainSearch, si.MainSearch);
				addData(EventType.MainSearchUpload, si.MainSearchUpload);
				addData(EventType.Nearby, si.Nearby);
				addData(EventType.NickName, si.NickName);
				addData(EventType.Order, si.Order);
				addData(EventType.Permission1, si.Permission1);
				addData(EventType.Permission2, si.Permission2);
				addData(EventType.Permission3, si.Permission3);
				addData(EventType.Pmqs, si.Pmqs);
				addData(EventType.Portrait, si.Portrait);
				addData(EventType.Praise, si.Praise);
				addData(EventType.PraiseComment, si.PraiseComment);
				addData(EventType.Quit, si.Quit);
				addData(EventType.Recharge, si.Recharge);
				addData(EventType.Renew, si.Renew);
				addData(EventType.SellRecord, si.SellRecord);
				addData(EventType.Shop, si.Shop);
				addData(EventType.UpdateFail, si.UpdateFail);
				addData(EventType.UpdateStart, si.UpdateStart);
				addData(EventType.UpdateSuccess, si.UpdateSuccess);
				addData(EventType.Wallet, si.Wallet);
				addData(EventType.Yhtz, si.Yhtz);
			}
		}
		showStatsData();
	}

	private void addData(EventType et, String val) {
		// For example, a value of "12" gives the event type's toString text followed by "   :
		// 12".
		mDatas.add(et.toString() + "   :   " + val);
	}

	private void showStatsData() {
		if (mDatas == null || mDatas.size() == 0) {
			ShowEmpty();
		} else {
			ShowContent();
			// The listener and adapter are set only when there is content; the empty branch leaves
			// the list untouched.
			mListView.setXListViewListener(this);
			mListView.setPullRefreshEnable(false);//只从服务器获取一次，所以不允许下拉刷新
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mDatas);
			mListView.setAdapter(adapter);
			FadeInView(mListView);
		}
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
	}
}
