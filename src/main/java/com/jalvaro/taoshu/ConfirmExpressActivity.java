/*
 * Shows a lent book and lets the lender confirm the hand-over, by one of two paths chosen by the
 * book's getFace() value. When it is 0, onCreate requests the delivery info, showDcInfo fills in
 * the recipient, and the confirm button sends the courier number and company plus both contact
 * sets via confirmdeliver. Otherwise the express form is hidden and the button sends confirmlent.
 * Replies come back as Messages on mNetHandler: onBeforeHandleNetMsg closes the loading dialog,
 * then onHandleNetMsg routes each reply by msg.what.
 */
package com.jalvaro.taoshu;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmExpressActivity extends BaseActivity implements
		View.OnClickListener {
	private ProgressDialog mDialog;
	private LendBookData mBookData;
	private EditText mExpNum;
	private EditText mExpCom;
	private DCInfo mDcInfo;
	private int mBuid;
	private int mBkid;
	@SuppressLint("ResourceAsColor")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirm_express);
		findViewById(R.id.confirmExpressBtn).setOnClickListener(this);
		mExpNum = (EditText) findViewById(R.id.expNumEditText);
		mExpCom = (EditText) findViewById(R.id.expComEditText);
		
		AppUtils.SetTitle(this, "确认发货");
		mBookData = getIntent().getParcelableExtra("bdata");
		
		SetBookCoverAndBg(this, mBookData.getCoverUrl());
		String location = AppUtils.GetLocationDesc(mBookData.getLocation());
		SetBookInfo(this, mBookData.getBookName(), "书友:" + mBookData.getBorrowName(),location);
		AppUtils.ChangePraiseBtn(this,R.drawable.ic_comment_entry,R.drawable.ic_main_msg_normal,false);
		// Express path: mDcInfo must arrive from getdcinfo before confirmExpress can use it, so
		// the screen waits behind the loading hint.
		if (mBookData.getFace() == 0) {
			ShowLoadingHint();
			findViewById(R.id.gapgrayview).setVisibility(View.VISIBLE);
			RequestManager.getdcinfo(mNetHandler, mBookData.getBuid(),
					mBookData.getBkId());
		}else
		{
			// Any other face value skips the server fetch and swaps the express form for the
			// pmqslo layout.
			ShowContent();
			findViewById(R.id.expresslo).setVisibility(View.GONE);
			findViewById(R.id.pmqslo).setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onNetErrorClicked() {}
	
	/**
	 * Dismisses and drops the loading dialog opened in onClick or confirmExpress, so any reply
	 * ends the waiting state.
	 */
	protected void onBeforeHandleNetMsg(Message msg) {
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
	}

	@Override
	protected void onHandleNetMsg(Message msg) throws InstantiationException,
			IllegalAccessException, ClassNotFoundException, JSONException {
		// Replies with any other id are ignored.
		if (msg.what == MsgManager.id_getdcinfo) {
			handleGetDcInfo(msg);
		}else if (msg.what == MsgManager.id_confirmdeliver){
			handleConfirmDeliver(msg);
		}else if (msg.what == MsgManager.id_confirmlent){
			handleConfirmLent(msg);
		}
	}

	@Override
	protected void onHandleNetExp(Message msg) {
		AppUtils.CreateToast(this, R.string.networkhint1);		
	}

	private void handleGetDcInfo(Message msg) throws InstantiationException,
			IllegalAccessException, ClassNotFoundException, JSONException {
		String ret = (String) msg.obj;
		// A null reply leaves mDcInfo unset and the content hidden behind the loading hint.
		if (ret != null) {
			JSONObject obj = new JSONObject(ret);
			// Parsing goes by the class name string, so it must match DCInfo's fully qualified
			// name.
			mDcInfo = (DCInfo) AppUtils.ParseJsonObject("com.jalvaro.taoshu.DCInfo",obj);
			showDcInfo();
		}
	}
	
	private void showDcInfo()
	{
		ShowContent();
		TextView shrxm = (TextView) findViewById(R.id.exp_shrxm);
		shrxm.setText(mDcInfo.tcontact);
		
		TextView shrdh = (TextView) findViewById(R.id.exp_shrdh);
		shrdh.setText(mDcInfo.tmobile);
		
		TextView shrdz = (TextView) findViewById(R.id.exp_shrdz);
		shrdz.setText(mDcInfo.taddress);
	}
	
	private void handleConfirmLent(Message msg) throws JSONException
	{
		String result = (String) msg.obj;
		// Any non-empty reply closes the screen after a toast, whether or not the confirmation
		// succeeded.
		if (!result.isEmpty()) {
			NetResponseResult resp = this.ParseResponseResult(msg);
			if (resp.code == NetResponseResult.Result_E.Ok) {
				AppUtils.CreateToast(this, "确认成功");
			}else
			{
				AppUtils.CreateToast(this, "确认失败,请重试");
			}
			finish();
		}
	}

	private void handleConfirmDeliver(Message msg) throws JSONException
	{
		String result = (String)msg.obj;
		if (!result.isEmpty()) {
			JSONObject obj = new JSONObject(result);
			String message = obj.getString("message");
			int code = obj.getInt("code");
			// A code of 0 means success and closes the screen; any other code shows the server's
			// message and keeps the form open so the user can retry.
			if (code != 0) {
				AppUtils.CreateToast(this, message);
			}else
			{
				finish();
			}
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.undoBtn:
			MyBookshelfActivity.ResetAutoToStatus4();
			finish();
			break;
		case R.id.confirmExpressBtn:
			// Same check as in onCreate, so the button follows the path that matches the layout
			// shown.
			if (mBookData.getFace()==0) {
				confirmExpress();
			}else
			{
				mDialog = AppUtils.CreateLoading(this, "通信中,请稍候...");
				RequestManager.confirmlent(mNetHandler, mBookData.getBkId(), mBookData.getBuid(), mBookData.getOuid());
			}
			break;
		
		case R.id.pariseBookIcon:
			AppUtils.gotoChatActivity(this, mBookData.getBorrowName(), mBookData.getBuid());
			break;
			
		default:
			break;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Back is consumed here, so it always runs ResetAutoToStatus4 before finishing, the same
		// as the undo button; other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			MyBookshelfActivity.ResetAutoToStatus4();
			finish();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	private void confirmExpress() {
		// Both fields must be filled, and mDcInfo must already be loaded, because its fields are
		// sent along.
		if (isArgValid()) {
			String expNum = mExpNum.getText().toString();
			String expComp = mExpCom.getText().toString();
			mDialog = AppUtils.CreateLoading(this, "通信中,请稍候...");
			// Sends the typed number and company with the sender (f) and receiver (t) contact
			// fields from mDcInfo.
			RequestManager.confirmdeliver(mNetHandler, mBookData.getBkId(),
					mBookData.getBuid(), mBookData.getOuid(), expNum, expComp,
					mDcInfo.fmobile, mDcInfo.fcontact, mDcInfo.faddress,
					mDcInfo.tmobile, mDcInfo.tcontact, mDcInfo.taddress);
		} else {
			AppUtils.CreateToast(this, "请填写正确的快递单号和公司名称");
		}
	}

	/**
	 * Only checks for empty text, so a field holding just spaces passes.
	 */
	private boolean isArgValid() {
		boolean ret = false;
		String text = mExpNum.getText().toString();
		if (!text.isEmpty()) {
			text = mExpCom.getText().toString();
			if (!text.isEmpty()) {
				ret = true;
			}
		}
		return ret;
	}
}
