/*
 * Android screen for renewing a borrowed book: the user picks a renewal period and optionally a
 * coupon, sees their balance and the cost, then sends a renew request. onCreate reads the
 * borrowed-book extra, wires the buttons, selects the half-month period and asks the server for
 * the balance. Server replies come back through one NetMsgHandler and are routed by message id.
 * The coupon choice travels through DataManager's static fields, which onCreate clears and
 * onResume reads. onTimeBtnClick sets mMonth and mCost, showCoupon sets the coupon fields, and the
 * renew click combines them with mBalance.
 */
package com.jalvaro.taoshu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RenewBookActivity extends Activity implements View.OnClickListener {
	private ProgressDialog mDialog;
	private NetMsgHandler mHandler;
	private BorrowBookData mBookData;
	private ArrayList<Button> mRenewTimeBtnList;
	/**
	 * Renewal length in months as sent to the server; the half-month button stores 0.5.
	 */
	private double mMonth;
	/**
	 * Renew price times mMonth, before any coupon is taken off.
	 */
	private double mCost;
	private TextView mAccountMoneyTextView;
	private TextView mTotalMoneyTextView;
	private TextView mRenewMoneyTextView;
	/**
	 * Starts from the cached profile balance and is replaced when the balance reply arrives.
	 */
	private double mBalance;
	private double mCouponValue;
	private int mCouponID;

	@SuppressLint("ResourceAsColor")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_renew_book);
		
		// Must run before the balance request below, which needs mHandler to deliver its reply.
		createHandler();
		
		// The "bdata" extra is required, since every price and id used later comes from it.
		mBookData = getIntent().getParcelableExtra("bdata");
		BaseActivity.SetBookCoverAndBg(RenewBookActivity.this, mBookData.getCoverUrl());
		BaseActivity.SetBookInfoActive(RenewBookActivity.this , false);
		
		findViewById(R.id.undoBtn).setOnClickListener(this);
		AppUtils.SetTitle(RenewBookActivity.this, "续借书籍");

		// List order matches the index argument of onTimeBtnClick: 0 is half a month and 5 is one
		// year.
		mRenewTimeBtnList = new ArrayList<Button>();
		Button btn = (Button) findViewById(R.id.halfMouthBtn);
		btn.setOnClickListener(this);
		mRenewTimeBtnList.add(btn);
		btn = (Button) findViewById(R.id.oneMouthBtn);
		btn.setOnClickListener(this);
		mRenewTimeBtnList.add(btn);
		btn = (Button) findViewById(R.id.towMouthBtn);
		btn.setOnClickListener(this);
		mRenewTimeBtnList.add(btn);
		btn = (Button) findViewById(R.id.threeMouthBtn);
		btn.setOnClickListener(this);
		mRenewTimeBtnList.add(btn);
		btn = (Button) findViewById(R.id.halfYearBtn);
		btn.setOnClickListener(this);
		mRenewTimeBtnList.add(btn);
		btn = (Button) findViewById(R.id.oneYearBtn);
		btn.setOnClickListener(this);
		mRenewTimeBtnList.add(btn);
		
		mAccountMoneyTextView = (TextView) findViewById(R.id.countMoneyText);
		mRenewMoneyTextView = (TextView) findViewById(R.id.renewMoneyText);
		mTotalMoneyTextView = (TextView) findViewById(R.id.totalMoneyText);
		findViewById(R.id.gotoRechargeBtn).setOnClickListener(this);
		findViewById(R.id.renewBtn).setOnClickListener(this);
		findViewById(R.id.selectCouponLo).setOnClickListener(this);
		
		// Runs while mCouponValue still holds its default 0.0, so the total shown equals the cost.
		onTimeBtnClick(0.5, 0);
		RequestManager.getuserbalance(mHandler);
		
		// Clears any coupon left from an earlier screen, so the onResume that follows shows the
		// unselected prompt.
		DataManager.selectCouponID = 0;
		DataManager.selectCouponValue = 0.0;
		mCouponID = 0;
		mCouponValue = 0.0;
		
		mBalance = DataManager.myinfo.balance;
		mAccountMoneyTextView.setText(String.valueOf(mBalance)+"(元)");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		showCoupon();
	}
	
	private void showCoupon() {
		mCouponID = DataManager.selectCouponID;
		mCouponValue = DataManager.selectCouponValue;
		
		// The shared fields, cleared in onCreate, keep the choice, so a later resume (after the
		// recharge screen too) keeps the same coupon.
		
		String couponstr = mCouponID == 0 ? "请选择":String.format("-%.1f(元)", mCouponValue);
		
		TextView textView = (TextView) findViewById(R.id.selectCoupon);
		textView.setText(couponstr);
		
		double totalCost = mCost - mCouponValue;
		if(totalCost < 0){
			totalCost = 0.0;
		}
		
		String cost = String.format("%.1f", mCost);
		String totalmoney = String.format("%.1f", totalCost);
		mRenewMoneyTextView.setText(cost+"(元)");
		mTotalMoneyTextView.setText(totalmoney+"(元)");
	}
	
	private void createHandler() {
		mHandler = new NetMsgHandler(RenewBookActivity.this) {
			
			@Override
			protected void onBeforeHandle(Message msg) {
				// Any reply, whether success or failure, closes the loading dialog opened by the
				// renew click.
				if (mDialog != null) {
					mDialog.dismiss();
					mDialog = null;
				}
			}

			@Override
			protected void onHandleMsg(Message msg) throws InstantiationException,
					IllegalAccessException, ClassNotFoundException, JSONException {
				if (msg.what == MsgManager.id_getuserbalance) {
					handleGetUserBalance(msg);
				} else if (msg.what == MsgManager.id_renewbook) {
					handleRenewBook(msg);
				}
			}

			@Override
			protected void onHandleExp(Message msg) {
				AppUtils.CreateToast(RenewBookActivity.this, R.string.networkhint1);
			}
		};
	}
	
	private void handleGetUserBalance(Message msg) throws JSONException {
		String response = (String) msg.obj;
		// An empty response is ignored and the current balance text stays.
		if (!response.isEmpty()) {
			JSONObject jsonObject = new JSONObject(response);
			int code = jsonObject.getInt("code");
			String message = jsonObject.getString("message");
			if (code != 0) {
				AppUtils.CreateToast(RenewBookActivity.this, message);
			}
			// The balance is still read and shown when code is non-zero, after the server message
			// is toasted.
			mBalance = jsonObject.getDouble("balance");
			mAccountMoneyTextView.setText(String.valueOf(mBalance)+"(元)");
		}
	}
	
	private void handleRenewBook(Message msg) throws JSONException {
		String response = (String) msg.obj;
		if (!response.isEmpty()) {
			JSONObject jsonObject = new JSONObject(response);
			int code = jsonObject.getInt("code");
			ErrorCodeManager.Type_E tcode = ErrorCodeManager.Type_E.valueOf(code);
			// A shortage of balance gets the local error text and returns early, so the server's
			// message is not shown.
			if(tcode == ErrorCodeManager.Type_E.BALANCE_NOT_ENOUGH){
				AppUtils.CreateToast(RenewBookActivity.this, ErrorCodeManager.GetErrorMessage(tcode));
				return;
			}
			
			if (code != 0) {
				String message = jsonObject.getString("message");
				AppUtils.CreateToast(RenewBookActivity.this, message);
			} else {
				// Success closes the screen with no further message.
				RenewBookActivity.this.finish();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.selectCouponLo:
			AppUtils.GotoCouponActivity(RenewBookActivity.this, true, 1, mCouponID);
			break;
		case R.id.gotoRechargeBtn:
			AppUtils.GotoActivity(RenewBookActivity.this, RechargeActivity.class);
			break;
		case R.id.undoBtn:
			RenewBookActivity.this.finish();
			break;
		case R.id.halfMouthBtn:
			onTimeBtnClick(0.5, 0);
			break;
		case R.id.oneMouthBtn:
			onTimeBtnClick(1, 1);
			break;
		case R.id.towMouthBtn:
			onTimeBtnClick(2, 2);
			break;
		case R.id.threeMouthBtn:
			onTimeBtnClick(3, 3);
			break;
		case R.id.halfYearBtn:
			onTimeBtnClick(6, 4);
			break;
		case R.id.oneYearBtn:
			onTimeBtnClick(12, 5);
			break;
		case R.id.renewBtn:
			// The coupon counts toward the money available. Example: balance 5, coupon 2 and cost
			// 6 give 7, which is not below 6, so the request goes ahead and 4 is charged.
			if(mBalance + mCouponValue < mCost){
				AppUtils.CreateToast(RenewBookActivity.this, "账户余额不足,请充值");
				break;
			}
			
			double totalMoney = mCost - mCouponValue;
			if(totalMoney < 0){
				totalMoney = 0.0;
			}
			
			// Kept in mDialog so that onBeforeHandle can dismiss it when the reply arrives.
			mDialog = AppUtils.CreateLoading(RenewBookActivity.this, "续借中, 请稍候...");
			// Sends the clamped amount to pay, not mCost, along with the chosen months and coupon
			// id, where 0 means no coupon.
			RequestManager.renewbook(mHandler, mBookData.getLuid(), mBookData.getBkId(), mBookData.getOuid(), totalMoney, mMonth, mCouponID);
			break;
		default:
			break;
		}
	}
	
	// Highlights the chosen period button and recomputes the renewal cost
	private void onTimeBtnClick(double month, int index) {
		for(int i = 0; i < mRenewTimeBtnList.size(); i++){
			Button btn = mRenewTimeBtnList.get(i);
			
			if(i == index){
				btn.setTextColor(getResources().getColor(R.color.white));
				btn.setBackgroundResource(R.drawable.selector_normal_btn);
			}else{
				btn.setTextColor(getResources().getColor(R.color.bookName));
				btn.setBackgroundResource(R.drawable.selector_white_btn);
			}
		}
		
		mMonth = month;
		
		// Example: a renew price of 2.0 and the three-month button give 6.0. A coupon worth 10
		// would clamp the total to 0.0 below.
		mCost = mBookData.getRenewPrice() * month;
		String cost = String.format("%.1f", mCost);
		
		double totalCost = mCost - mCouponValue;
		if(totalCost < 0){
			totalCost = 0.0;
		}
		
		String totalmoney = String.format("%.1f", totalCost);
		mRenewMoneyTextView.setText(cost+"(元)");
		mTotalMoneyTextView.setText(totalmoney+"(元)");
	}
}
