/*
 * Shows the wallet balance. onCreate paints the cached DataManager.myinfo.balance at once, and
 * onResume, which also runs right after onCreate, asks the server for the current figure.
 * handleGetUserBalance then stores the reply in DataManager and redraws only when the amount
 * changed or a recharge was started.
 */
package com.jalvaro.taoshu;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class MyWalletActivity extends BaseActivity {

	private TextView mMyMoneyTv;
	/**
	 * Set when the recharge button is tapped so the next balance reply redraws even if the amount
	 * equals the cached one. It is cleared by that redraw.
	 */
	private boolean mForceRefresh;
	
	@SuppressLint("ResourceAsColor")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_wallet);
        
        SetTitle("我的钱包");
        SetRightTopTv4("明细");
        
        findViewById(R.id.chargeBtn).setOnClickListener(this);
        mMyMoneyTv = (TextView) findViewById(R.id.mymoney);
        mForceRefresh = false;
        
        ShowContent();
        FadeInView(mMyMoneyTv);
        mMyMoneyTv.setText(String.valueOf(DataManager.myinfo.balance));
        
        GlobalStats.Stats(mNetHandler, GlobalStats.EventType.Wallet);
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    
	    requestAndWaitDataFromServer();
	}
	
	private void requestAndWaitDataFromServer(){
		RequestManager.getuserbalance(mNetHandler);
	}

    @Override
    protected void onNetErrorClicked() {
        
    }
    
    @Override
    protected void onBeforeHandleNetMsg(Message msg) {
    
    }
    
    @Override
    protected void onHandleNetMsg(Message msg) throws InstantiationException,
            IllegalAccessException, ClassNotFoundException, JSONException {
        if( msg.what == MsgManager.id_getuserbalance ){
            handleGetUserBalance(msg);
        }
    }
    
    @Override
    protected void onHandleNetExp(Message msg) {
    
    }


	private void handleGetUserBalance(Message msg) throws JSONException {

		String response = (String ) msg.obj;
		// An empty body is ignored and the cached balance stays on screen. A non-zero code shows
		// the server's message as a toast instead of touching the balance.
		if( !response.isEmpty() ){ 
			JSONObject object = new JSONObject(response);
			int code = object.getInt("code");
			String message = object.getString("message");

			if( code != 0 ){
				AppUtils.CreateToast(this, message);
			}else{
				double balance = object.getDouble("balance");
				// Example: cached 12.5 and a reply of 12.5 leave the view alone unless
				// mForceRefresh is set. A reply of 20.0 updates DataManager first, so the next
				// comparison is against 20.0.
				if( mForceRefresh || (balance != DataManager.myinfo.balance) ){
					mForceRefresh = false;
					DataManager.myinfo.balance = balance;
					ShowContent();
        			FadeInView(mMyMoneyTv);
        			mMyMoneyTv.setText(String.valueOf(balance));
				}
			}
		}
	}
	
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId() ) {
		case R.id.chargeBtn:
			mForceRefresh = true;
			GlobalStats.Stats(mNetHandler, GlobalStats.EventType.Recharge);
			AppUtils.GotoActivity(this, RechargeActivity.class);
			break;
		case R.id.rightTvBtn4:
			AppUtils.GotoActivity(this,RechargeDetailActivity.class);
			break;
		}		
	}
}
