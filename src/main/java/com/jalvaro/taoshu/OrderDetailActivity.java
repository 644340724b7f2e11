package com.jalvaro.taoshu;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the book header for one order. After getorderinfo returns, it shows either the express
 * details or only the sign date.
 */
public class OrderDetailActivity extends BaseActivity
{
	private OrderBookData mData;
	private ProgressDialog mDialog;

	@SuppressLint("ResourceAsColor") @Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_detail);
		
		SetTitle("订单详情");
		
		// The "bdata" extra is required; mData is dereferenced directly below.
		mData = getIntent().getParcelableExtra("bdata");
		
		SetBookCoverAndBg(mData.getCoverUrl());
		AppUtils.ChangePraiseBtn(this, R.drawable.ic_fb, R.drawable.ic_main_msg_normal, true);
		SetBookInfo(mData.getBookName(), "书友:" + mData.getLendName(), AppUtils.GetLocationDesc(mData.getLocation())) ;
		
		mDialog = AppUtils.CreateLoading(this, "正在获取信息,请稍候...");
		// The details stay hidden unless the response has code 0.
		findViewById(R.id.orderdetailcontent).setVisibility(View.GONE);
		RequestManager.getorderinfo(mNetHandler, mData.GetOrderNum());
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
	}

	@Override
	protected void onBeforeHandleNetMsg(Message msg)
	{
		if( mDialog != null )
		{
			mDialog.dismiss();
			mDialog = null;
		}
	}

	@Override
	protected void onHandleNetExp(Message msg) 
	{
		AppUtils.CreateToast(this, R.string.networkhint1);
	}

	@Override
	protected void onHandleNetMsg(Message msg) throws InstantiationException,
			IllegalAccessException, ClassNotFoundException, JSONException 
	{
		if(msg.what == MsgManager.id_getorderinfo)
		{
			handleGetOrderInfo(msg);
		}
	}

	private void handleGetOrderInfo(Message msg) throws JSONException, InstantiationException, IllegalAccessException, ClassNotFoundException
	{
		String response = (String)msg.obj;
		if(!response.isEmpty())
		{
			OrderDetailInfo oi = (OrderDetailInfo)AppUtils.ParseJsonObject("com.jalvaro.taoshu.OrderDetailInfo", new JSONObject(response));
			// A cancelled order shows a toast. Other non-zero codes show nothing, and the details
			// stay hidden.
			ErrorCodeManager.Type_E tc = ErrorCodeManager.Type_E.valueOf(oi.code);
			if(tc == ErrorCodeManager.Type_E.ORDER_HAD_CANCEL)
			{
				AppUtils.CreateToast(this,ErrorCodeManager.GetErrorMessage(tc));
			}
			else if(oi.code == 0)
			{
				findViewById(R.id.orderdetailcontent).setVisibility(View.VISIBLE);
				// face 0 shows the full express details. Any other value shows only the sign date,
				// which stays unset when sign_time is 0.
				if( oi.face == 0 )
				{
					findViewById(R.id.expressDetailInfo2).setVisibility(View.VISIBLE);	
					setOrderDetailInfo(oi);
					
				}
				else
				{
					findViewById(R.id.expressDetailInfo1).setVisibility(View.VISIBLE);
					TextView timeTextView = (TextView)findViewById(R.id.hqsrq);
					if(oi.sign_time != 0)
						timeTextView.setText("签收日期:" + AppUtils.toFullTimes(oi.sign_time));
				}
				
			}
		}
	}
	
	private void setOrderDetailInfo(OrderDetailInfo oi)
	{
		if(oi != null)
		{
			TextView tv = (TextView)findViewById(R.id.orderNum);
			// Every value is written with a leading colon.
			tv.setText(":" + oi.order_num);
			
			TextView tv1 = (TextView)findViewById(R.id.orderCreateDate);
			tv1.setText(":" + AppUtils.toFullTimes(oi.create_time));
			
			TextView tv2 = (TextView)findViewById(R.id.expressnum);
			tv2.setText(":" + oi.express_num);
			
			TextView tv3 = (TextView)findViewById(R.id.expresscompany);
			tv3.setText(":" + oi.express_com);
			
			TextView tv4 = (TextView)findViewById(R.id.shouhuoren);
			tv4.setText(":" + oi.contact);
			
			TextView tv5 = (TextView)findViewById(R.id.lianxidianhua);
			tv5.setText(":" + oi.mobile);
			
			TextView tv6 = (TextView)findViewById(R.id.shouhuodizhi);
			tv6.setText(":" + oi.address);
			
			TextView tv7 = (TextView)findViewById(R.id.qianshouriqi);
			tv7.setText(":" + AppUtils.toFullTimes(oi.sign_time));
		}
	}

	@Override
	public void onClick(View v) 
	{
		super.onClick(v);
		switch(v.getId())
		{
		// Opens a chat with the user named in mData's lend name and luid.
		case R.id.pariseBookIcon:AppUtils.gotoChatActivity(this,mData.getLendName(),mData.getLuid()); break;
		case R.id.commentBookIcon:gotoFeedbackActivity();break;
		}
	}
	
	private void gotoFeedbackActivity()
	{
		Intent intent = new Intent(this,FeedbackActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("flag", 1);
		intent.putExtras(bundle);
		startActivity(intent);
	}
}
