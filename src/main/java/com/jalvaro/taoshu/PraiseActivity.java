/*
 * Confirms receipt for the order whose data arrives in the intent under "bdata". The confirm
 * button sends the lender uid, book id and order number while a loading dialog is shown. The reply
 * dismisses the dialog, shows the server message on a non-zero code and closes the screen either
 * way. Two other icons open a chat with the lender or open the feedback screen.
 */
package com.jalvaro.taoshu;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

public class PraiseActivity extends BaseActivity 
{
	
	private ProgressDialog mDialog;
	private OrderBookData mData;

	@SuppressLint("ResourceAsColor") @Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_praise);
		SetTitle("确认收货");
		mData = this.getIntent().getParcelableExtra("bdata"); 
		// Only praiseBtn is registered here; passing this as a listener compiles only because the
		// base class is a View.OnClickListener, and the click lands in this class's onClick
		// override.
		findViewById(R.id.praiseBtn).setOnClickListener(this);		
		SetBookCoverAndBg(mData.getCoverUrl());
		AppUtils.ChangePraiseBtn(this, R.drawable.ic_fb, R.drawable.ic_main_msg_normal, true);


		SetBookInfo(mData.getBookName(), "书友:" + mData.getLendName(), AppUtils.GetLocationDesc(mData.getLocation()));		
	}
	
	@Override
	protected void onResume() 
	{	
		super.onResume();
	}
	
	@Override
	protected void onBeforeHandleNetMsg(Message msg) 
	{	
		if(mDialog != null )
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
		if(msg.what == MsgManager.id_confirmconsigned)
		{
			handleConfirmconsigned(msg);
		}
	}
	
	 private void handleConfirmconsigned(Message msg) throws JSONException
	 {
	    	int code;
			String message;

			String response = (String)msg.obj;
			if(response.isEmpty())
			{
				return;
			}
			JSONObject root = new JSONObject(response);
			message = root.getString("message");
			code = root.getInt("code");

			// The screen finishes both on success and on a non-zero code; only an empty reply
			// returns early and leaves it open.
			if(code != 0)
			{
				AppUtils.CreateToast(this, message);
			}
			finish();
	 }
	 

    @Override
    public void onClick(View v)
    {
        super.onClick(v);
        switch(v.getId())
        {
		case R.id.praiseBtn:
			mDialog = AppUtils.CreateLoading(this, "通信中, 请稍候...");
			RequestManager.confirmconsigned(mNetHandler, mData.getLuid(), mData.getBkId(), mData.GetOrderNum());
            break;
        case R.id.pariseBookIcon:
        	AppUtils.gotoChatActivity(this, mData.getLendName(), mData.getLuid());
            break;
        case R.id.commentBookIcon:
        	gotoFeedbackActivity();
            break;
        default:
            break;
        }
    }
    
    private void gotoFeedbackActivity()
    {
    	 Intent intent = new Intent(this, FeedbackActivity.class);
         Bundle bundle = new Bundle();
         // FeedbackActivity receives the int extra "flag" set to 1.
         bundle.putInt("flag", 1);
         intent.putExtras(bundle);
		 startActivity(intent);
    }
    
	
}
