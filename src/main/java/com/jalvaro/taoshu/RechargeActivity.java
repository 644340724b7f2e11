/*
 * Lets the user pick or type a whole amount, asks the server for a prepay order, and hands the
 * reply to the WeChat pay SDK. Preset buttons only fill the amount box through
 * onSelectRechargeNum. The confirm button sends the amount multiplied by 100 and stays disabled
 * until requestBuyToTencent has passed a PayReq to ShareLogic.Recharge or failed. Replies reach
 * handleRecharge through onHandleNetMsg.
 */
package com.jalvaro.taoshu;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelpay.PayReq;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RechargeActivity extends BaseActivity implements View.OnClickListener {

	private EditText mMoneyEditText;
	/**
	 * Preset buttons in the order 10, 20, 50, 100. onSelectRechargeNum relies on this order for
	 * its index argument.
	 */
	private ArrayList<Button> mRechargeBtnList;

	private ProgressDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recharge);
		this.findViewById(R.id.undoBtn).setOnClickListener(this);
		AppUtils.SetTitle(this, "充值中心");

		mRechargeBtnList = new ArrayList<Button>();

		Button btn = (Button) findViewById(R.id.reachageTenBtn);
		btn.setOnClickListener(this);
		mRechargeBtnList.add(btn);
		btn = (Button) findViewById(R.id.reachageTwentyBtn);
		btn.setOnClickListener(this);
		mRechargeBtnList.add(btn);
		btn = (Button) findViewById(R.id.reachageFiftyBtn);
		btn.setOnClickListener(this);
		mRechargeBtnList.add(btn);
		btn = (Button) findViewById(R.id.reachageHundredBtn);
		btn.setOnClickListener(this);
		mRechargeBtnList.add(btn);
		mMoneyEditText = (EditText) findViewById(R.id.inputMoneyEditText);
		findViewById(R.id.confirmRechargeBtn).setOnClickListener(this);

		// The test button is shown and given a click listener only in the development environment.
		if (MainApplication.sIsDevEnv) {
			View view = findViewById(R.id.testRechargeBtn);
			view.setVisibility(View.VISIBLE);
			view.setOnClickListener(this);
		}
	}

	@Override
	protected void onBeforeHandleNetMsg(Message msg) {
		// 只要一收到网络消息，就Dismiss Dialog
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
	}

	@Override
	protected void onHandleNetMsg(Message msg) throws InstantiationException,
			IllegalAccessException, ClassNotFoundException, JSONException {
		if (msg.what == MsgManager.id_recharge) {
			handleRecharge(msg);
		}
	}

	private void handleRecharge(Message msg) throws InstantiationException,
			IllegalAccessException, ClassNotFoundException, JSONException {
		// 解析RechargeInfo
		String response = (String) msg.obj;
		if (response != null) {
			// Builds a RechargeInfo from the reply JSON, naming the class by its fully qualified
			// name.
			RechargeInfo ri = (RechargeInfo) AppUtils
					.ParseJsonObject(
							"com.jalvaro.taoshu.RechargeInfo",
							new JSONObject(response));
			// 请求微信充值
			requestBuyToTencent(ri);
		}
	}

	private void requestBuyToTencent(RechargeInfo ri) {
		try {
			PayReq req = new PayReq();
			req.appId = ri.app_id;
			req.partnerId = ri.partner_id;
			req.prepayId = ri.prepay_id;
			req.nonceStr = ri.nonce_str;
			req.timeStamp = ri.time_stamp;
			req.packageValue = ri.package_value;
			req.sign = ri.sign;
			req.extData = "dudutushu";
			ShareLogic.Recharge(req);
		} catch (Exception e) {
			Log.e("PAY_GET", "异常：" + e.getMessage());
			Toast.makeText(this, "异常：" + e.getMessage(), Toast.LENGTH_SHORT)
					.show();
		}

		// Runs after both success and failure, so the confirm button disabled when the order was
		// requested becomes usable again.
		this.findViewById(R.id.confirmRechargeBtn).setEnabled(true);
	}

	@Override
	protected void onHandleNetExp(Message msg) {
		AppUtils.CreateToast(this, R.string.networkhint1);
	}

	@Override
	protected void onNetErrorClicked() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.undoBtn:
			finish();
			break;
		case R.id.reachageTenBtn:
			onSelectRechargeNum(10, 0);
			break;
		case R.id.reachageTwentyBtn:
			onSelectRechargeNum(20, 1);
			break;
		case R.id.reachageFiftyBtn:
			onSelectRechargeNum(50, 2);
			break;
		case R.id.reachageHundredBtn:
			onSelectRechargeNum(100, 3);
			break;
		case R.id.confirmRechargeBtn:
			// The stats event is sent on every tap, before the amount is checked.
			GlobalStats.Stats(mNetHandler,GlobalStats.EventType.ConfirmRecharge);
			onClickRechargeBtn();
			break;

		case R.id.testRechargeBtn:
			onTestRechargeBtn();
			break;

		default:
			break;
		}
	}

	private void onTestRechargeBtn() {
		try {
			findViewById(R.id.confirmRechargeBtn).setEnabled(false);
			// The test path sends 1 directly, without the ×100 scaling used for typed amounts, and
			// with the same second argument.
			RequestManager.recharge(mNetHandler, 1, 2);
		} catch (Exception e) {
			AppUtils.CreateToast(this, "充值错误");
		}
	}

	private void onClickRechargeBtn() {
		try {
			String szMoney = mMoneyEditText.getText().toString();
			// An empty box shows a hint. A non-numeric entry makes parseInt throw, and the catch
			// turns that into a toast with the button re-enabled.
			if (szMoney == null || szMoney.isEmpty()) {
				AppUtils.CreateToast(this, "請按需输入金额，最低1元");
				return;
			}

			// The typed whole amount is multiplied by 100 for the request. For example, 50 is sent
			// as 5000.
			int money = Integer.parseInt(szMoney);

			// Zero or negative amounts return silently and leave the button enabled.
			if (money <= 0) {
				return;
			}

			// Disabled here so repeated taps cannot send another order until requestBuyToTencent
			// re-enables it.
			findViewById(R.id.confirmRechargeBtn).setEnabled(false);

			// 请求服务器获取预购ID
			RequestManager.recharge(mNetHandler, money * 100, 2);
		} catch (Exception e) {
			findViewById(R.id.confirmRechargeBtn).setEnabled(true);
			AppUtils.CreateToast(this, "充值错误");
		}
	}

	/**
	 * Highlights the button at index and restores the others to their default look. It also writes
	 * money into the amount box, which the confirm button reads.
	 */
	private void onSelectRechargeNum(int money, int index) {
		for (int i = 0; i < mRechargeBtnList.size(); i++) {
			Button btn = mRechargeBtnList.get(i);
			if (i == index) {
				btn.setTextColor(this.getResources().getColor(R.color.white));
				btn.setBackgroundResource(R.drawable.selector_normal_btn);
				mMoneyEditText.setText(String.valueOf(money));
			} else {
				btn.setTextColor(this.getResources()
						.getColor(R.color.bookName));
				btn.setBackgroundResource(R.drawable.selector_white_btn);
			}
		}
	}

}
