/*
 * Lets the user pick one of 52 fixed portrait images and save that choice as their head image.
 * Every portrait view shares one click handler, which records the portrait's number and moves a
 * frame highlight from the previously chosen view to the new one. Tapping the top-right button
 * sends the number to the server through RequestManager while a loading dialog is up. The reply
 * comes back through the inherited net-message hooks: these close the dialog and, on code 0, write
 * the number into the cached user info, save it and close the screen.
 */
package com.jalvaro.taoshu;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class PortraitSettingActivity extends BaseActivity implements View.OnClickListener{
	
	
	/**
	 * Loading dialog shown while the save request is in flight; it is non-null only between
	 * onSavePortraitClick and the next net message, which dismisses and clears it.
	 */
	private ProgressDialog mDialog;
	/**
	 * View most recently tapped; selectPortrait draws the frame on it.
	 */
	private ImageView mSelectImageView;
	/**
	 * View that currently carries the frame, so selectPortrait knows which one to clear before
	 * framing the new choice.
	 */
	private  ImageView mLastImageView;
	/**
	 * Number of the chosen portrait, 1 to 52, sent as a decimal string on save and stored in the
	 * user info on success; it defaults to 1, so saving without any tap sends "1".
	 */
	private int mHeadUrl = 1;

	@SuppressLint("ResourceAsColor") @Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.activity_portrait_setting);
		SetTitle("头像设置");		
		
		// The top-right button created here has the id rightTvBtn4, which onClick routes to the
		// save request.
		SetRightTopTv4("保存");
		// All 52 portrait views share this activity as their listener, and onClick tells them
		// apart by view id.
		findViewById(R.id.portrait_1).setOnClickListener(this);
		findViewById(R.id.portrait_2).setOnClickListener(this);
		findViewById(R.id.portrait_3).setOnClickListener(this);
		findViewById(R.id.portrait_4).setOnClickListener(this);
		findViewById(R.id.portrait_5).setOnClickListener(this);
		findViewById(R.id.portrait_6).setOnClickListener(this);
		findViewById(R.id.portrait_7).setOnClickListener(this);
		findViewById(R.id.portrait_8).setOnClickListener(this);
		findViewById(R.id.portrait_9).setOnClickListener(this);
		findViewById(R.id.portrait_10).setOnClickListener(this);
		findViewById(R.id.portrait_11).setOnClickListener(this);
		findViewById(R.id.portrait_12).setOnClickListener(this);
		findViewById(R.id.portrait_13).setOnClickListener(this);
		findViewById(R.id.portrait_14).setOnClickListener(this);
		findViewById(R.id.portrait_15).setOnClickListener(this);
		findViewById(R.id.portrait_16).setOnClickListener(this);
		findViewById(R.id.portrait_17).setOnClickListener(this);
		findViewById(R.id.portrait_18).setOnClickListener(this);
		findViewById(R.id.portrait_19).setOnClickListener(this);
		findViewById(R.id.portrait_20).setOnClickListener(this);
		findViewById(R.id.portrait_21).setOnClickListener(this);
		findViewById(R.id.portrait_22).setOnClickListener(this);
		findViewById(R.id.portrait_23).setOnClickListener(this);
		findViewById(R.id.portrait_24).setOnClickListener(this);
		findViewById(R.id.portrait_25).setOnClickListener(this);
		findViewById(R.id.portrait_26).setOnClickListener(this);
		findViewById(R.id.portrait_27).setOnClickListener(this);
		findViewById(R.id.portrait_28).setOnClickListener(this);
		findViewById(R.id.portrait_29).setOnClickListener(this);
		findViewById(R.id.portrait_30).setOnClickListener(this);
		findViewById(R.id.portrait_31).setOnClickListener(this);
		findViewById(R.id.portrait_32).setOnClickListener(this);
		findViewById(R.id.portrait_33).setOnClickListener(this);
		findViewById(R.id.portrait_34).setOnClickListener(this);
		findViewById(R.id.portrait_35).setOnClickListener(this);
		findViewById(R.id.portrait_36).setOnClickListener(this);
		findViewById(R.id.portrait_37).setOnClickListener(this);
		findViewById(R.id.portrait_38).setOnClickListener(this);
		findViewById(R.id.portrait_39).setOnClickListener(this);
		findViewById(R.id.portrait_40).setOnClickListener(this);
		findViewById(R.id.portrait_41).setOnClickListener(this);
		findViewById(R.id.portrait_42).setOnClickListener(this);
		findViewById(R.id.portrait_43).setOnClickListener(this);
		findViewById(R.id.portrait_44).setOnClickListener(this);
		findViewById(R.id.portrait_45).setOnClickListener(this);
		findViewById(R.id.portrait_46).setOnClickListener(this);
		findViewById(R.id.portrait_47).setOnClickListener(this);
		findViewById(R.id.portrait_48).setOnClickListener(this);
		findViewById(R.id.portrait_49).setOnClickListener(this);
		findViewById(R.id.portrait_50).setOnClickListener(this);
		findViewById(R.id.portrait_51).setOnClickListener(this);
		findViewById(R.id.portrait_52).setOnClickListener(this);
		
		// Both pointers start at portrait_1, so the first selectPortrait call has a non-null view
		// to clear, matching mHeadUrl's default of 1.
		mLastImageView = (ImageView) findViewById(R.id.portrait_1);
		mSelectImageView = mLastImageView;

	}

	@Override
	protected void onBeforeHandleNetMsg(Message msg) 
	{		
		// Runs before the reply is handled, so the loading dialog is closed whatever the code
		// turns out to be; nulling it keeps a later message from dismissing it a second time.
		if(mDialog != null )
		{
			mDialog.dismiss();
			mDialog = null;
		}
	}
	
	@Override
	protected void onHandleNetMsg(Message msg) throws InstantiationException,
			IllegalAccessException, ClassNotFoundException, JSONException 
	{
		// Only the set-user-info reply is acted on; messages with other ids are ignored here.
		if(msg.what == MsgManager.id_setuserinfo)
		{
			handleSetUserInfo(msg);
		}
	}

	@Override
	protected void onHandleNetExp(Message msg) 
	{		
		// A network failure only shows a toast; the screen and the current selection stay as they
		// are, so the user can press save again.
		AppUtils.CreateToast(this, R.string.networkhint1);		
	}

	/**
	 * Left empty, so nothing extra happens when the network error view is clicked.
	 */
	@Override
	protected void onNetErrorClicked() 
	{
	}
	
    /**
     * Parses the server reply to the save request. An empty body is ignored, a non-zero code shows
     * the server's message and keeps the screen open, and code 0 commits the choice locally and
     * finishes.
     */
    private void handleSetUserInfo(Message msg) throws JSONException
    {
    	int code;
		String message;
		String response = (String)msg.obj;
		// An empty reply returns with no toast and no local change, leaving the user on this
		// screen.
		if(response.isEmpty())
		{
			return;
		}
		
		// getInt and getString throw JSONException if code or message is missing, and that
		// exception propagates out through onHandleNetMsg.
		JSONObject root = new JSONObject(response);
		code = root.getInt("code");
		message = root.getString("message");
		if(code != 0)
		{
			AppUtils.CreateToast(this, message);
		}
		else
		{
			// Stores the number held in mHeadUrl when the reply arrives; for example, portrait 7
			// is cached as the string "7".
			DataManager.myinfo.headurl = String.valueOf(mHeadUrl);
			// Writes the updated user info out under the key "people" after the in-memory copy has
			// changed, then closes the screen.
			AppUtils.SaveObj(this, "people", DataManager.myinfo);
			finish();
		}
    }

	@Override
	public void onClick(View v)
	{
		super.onClick(v);	
		
		// Each portrait case sets mHeadUrl to the number in its id and points mSelectImageView at
		// that view, then moves the frame; for example, tapping portrait_12 gives mHeadUrl 12 and
		// frames portrait_12.
		switch(v.getId())
		{
		case R.id.portrait_1:
			mHeadUrl = 1;
			mSelectImageView = (ImageView) findViewById(R.id.portrait_1);
			selectPortrait();
			break;
		case R.id.portrait_2:
			mHeadUrl = 2;
			mSelectImageView = (ImageView) findViewById(R.id.portrait_2);
			selectPortrait();
			break;
		case R.id.portrait_3:
			mHeadUrl = 3;
			mSelectImageView = (ImageView) findViewById(R.id.portrait_3);
			selectPortrait();
			break;
		case R.id.portrait_4:
			mHeadUrl = 4;
			mSelectImageView = (ImageView) findViewById(R.id.portrait_4);
			selectPortrait();
			break;
		case R.id.portrait_5:
			mHeadUrl = 5;
			mSelectImageView = (ImageView) findViewById(R.id.portrait_5);
			selectPortrait();
			break;
		case R.id.portrait_6:
			mHeadUrl = 6;
			mSelectImageView = (ImageView) findViewById(R.id.portrait_6);
			selectPortrait();
			break;
		case R.id.portrait_7:
			mHeadUrl = 7;
			mSelectImageView = (ImageView) findViewById(R.id.portrait_7);
			selectPortrait();
			break;
		case R.id.portrait_8:
			mHeadUrl = 8;
			mSelectImageView = (ImageView) findViewById(R.id.portrait_8);
			selectPortrait();
			break;
		case R.id.portrait_9:
			mHeadUrl = 9;
			mSelectImageView = (ImageView) findViewById(R.id.portrait_9);
			selectPortrait();
			break;
		case R.id.portrait_10:
			mHeadUrl = 10;
			mSelectImageView = (ImageView) findViewById(R.id.portrait_10);
			selectPortrait();
			break;
		case R.id.portrait_11:
			mHeadUrl = 11;
			mSelectImageView = (ImageView) findViewById(R.id.portrait_11);
			selectPortrait();
			break;
		case R.id.portrait_12:
			mHeadUrl = 12;
			mSelectImageView = (ImageView) findViewById(R.id.portrait_12);
			selectPortrait();
			break;
		case R.id.portrait_13:
			mHeadUrl = 13;
			mSelectImageView = (ImageView) findViewById(R.id.portrait_13);
			selectPortrait();
			break;
		case R.id.portrait_14:
			mHeadUrl = 14;
			mSelectImageView = (ImageView) findViewById(R.id.portrait_14);
			selectPortrait();
			break;
		case R.id.portrait_15:
			mHeadUrl = 15;
			mSelectImageView = (ImageView) findViewById(R.id.portrait_15);
			selectPortrait();
			break;
		case R.id.portrait_16:
			mHeadUrl = 16;
			mSelectImageView = (ImageView) findViewById(R.id.portrait_16);
			selectPortrait();
			break;
		case R.id.portrait_17:
			mHeadUrl = 17;
			mSelectImageView = (ImageView) findViewById(R.id.portrait_17);
			selectPortrait();
			break;
		case R.id.portrait_18:
			mHeadUrl = 18;
			mSelectImageView = (ImageView) findViewById(R.id.portrait_18);
			selectPortrait();
			break;	
		case R.id.portrait_19:
			mHeadUrl = 19;
			mSelectImageView = (ImageView) findViewById(R.id.portrait_19);
			selectPortrait();
			break;	
		case R.id.portrait_20:
			mHeadUrl = 20;
			mSelectImageView = (ImageView) findViewById(R.id.portrait_20);
			selectPortrait();
			break;
		case R.id.portrait_21:
			mHeadUrl = 21;
			mSelectImageView = (ImageView) findViewById(R.id.portrait_21);
			selectPortrait();
			break;	
		case R.id.portrait_22:
			mHeadUrl = 22;
			mSelectImageView = (ImageView) findViewById(R.id.portrait_22);
			selectPortrait();
			break;
		case R.id.portrait_23:
			mHeadUrl = 23;
			mSelectImageView = (ImageView) findViewById(R.id.portrait_23);
			selectPortrait();
			break;	
		case R.id.portrait_24:
			mHeadUrl = 24;
			mSelectImageView = (ImageView) findViewById(R.id.portrait_24);
			selectPortrait();
			break;	
		case R.id.portrait_25:
			mHeadUrl = 25;
			mSelectImageView = (ImageView) findViewById(R.id.portrait_25);
			selectPortrait();
			break;
		case R.id.portrait_26:
			mHeadUrl = 26;
			mSelectImageView = (ImageView) findViewById(R.id.portrait_26);
			selectPortrait();
			break;	
		case R.id.portrait_27:
			mHeadUrl = 27;
			mSelectImageView = (ImageView) findViewById(R.id.portrait_27);
			selectPortrait();
			break;
		case R.id.portrait_28:
			mHeadUrl = 28;
			mSelectImageView = (ImageView) findViewById(R.id.portrait_28);
			selectPortrait();
			break;	
		case R.id.portrait_29:
			mHeadUrl = 29;
			mSelectImageView = (ImageView) findViewById(R.id.portrait_29);
			selectPortrait();
			break;	
		case R.id.portrait_30:
			mHeadUrl = 30;
			mSelectImageView = (ImageView) findViewById(R.id.portrait_30);
			selectPortrait();
			break;
		case R.id.portrait_31:
			mHeadUrl = 31;
			mSelectImageView = (ImageView) findViewById(R.id.portrait_31);
			selectPortrait();
			break;	
		case R.id.portrait_32:
			mHeadUrl = 32;
			mSelectImageView = (ImageView) findViewById(R.id.portrait_32);
			selectPortrait();
			break;
		case R.id.portrait_33:
			mHeadUrl = 33;
			mSelectImageView = (ImageView) findViewById(R.id.portrait_33);
			selectPortrait();
			break;	
		case R.id.portrait_34:
			mHeadUrl = 34;
			mSelectImageView = (ImageView) findViewById(R.id.portrait_34);
			selectPortrait();
			break;	
		case R.id.portrait_35:
			mHeadUrl = 35;
			mSelectImageView = (ImageView) findViewById(R.id.portrait_35);
			selectPortrait();
			break;
		case R.id.portrait_36:
			mHeadUrl = 36;
			mSelectImageView = (ImageView) findViewById(R.id.portrait_36);
			selectPortrait();
			break;	
		case R.id.portrait_37:
			mHeadUrl = 37;
			mSelectImageView = (ImageView) findViewById(R.id.portrait_37);
			selectPortrait();
			break;
		case R.id.portrait_38:
			mHeadUrl = 38;
			mSelectImageView = (ImageView) findViewById(R.id.portrait_38);
			selectPortrait();
			break;	
		case R.id.portrait_39:
			mHeadUrl = 39;
			mSelectImageView = (ImageView) findViewById(R.id.portrait_39);
			selectPortrait();
			break;	
		case R.id.portrait_40:
			mHeadUrl = 40;
			mSelectImageView = (ImageView) findViewById(R.id.portrait_40);
			selectPortrait();
			break;
		case R.id.portrait_41:
			mHeadUrl = 41;
			mSelectImageView = (ImageView) findViewById(R.id.portrait_41);
			selectPortrait();
			break;	
		case R.id.portrait_42:
			mHeadUrl = 42;
			mSelectImageView = (ImageView) findViewById(R.id.portrait_42);
			selectPortrait();
			break;
		case R.id.portrait_43:
			mHeadUrl = 43;
			mSelectImageView = (ImageView) findViewById(R.id.portrait_43);
			selectPortrait();
			break;	
		case R.id.portrait_44:
			mHeadUrl = 44;
			mSelectImageView = (ImageView) findViewById(R.id.portrait_44);
			selectPortrait();
			break;	
		case R.id.portrait_45:
			mHeadUrl = 45;
			mSelectImageView = (ImageView) findViewById(R.id.portrait_45);
			selectPortrait();
			break;
		case R.id.portrait_46:
			mHeadUrl = 46;
			mSelectImageView = (ImageView) findViewById(R.id.portrait_46);
			selectPortrait();
			break;	
		case R.id.portrait_47:
			mHeadUrl = 47;
			mSelectImageView = (ImageView) findViewById(R.id.portrait_47);
			selectPortrait();
			break;
		case R.id.portrait_48:
			mHeadUrl = 48;
			mSelectImageView = (ImageView) findViewById(R.id.portrait_48);
			selectPortrait();
			break;	
		case R.id.portrait_49:
			mHeadUrl = 49;
			mSelectImageView = (ImageView) findViewById(R.id.portrait_49);
			selectPortrait();
			break;	
		case R.id.portrait_50:
			mHeadUrl = 50;
			mSelectImageView = (ImageView) findViewById(R.id.portrait_50);
			selectPortrait();
			break;
		case R.id.portrait_51:
			mHeadUrl = 51;
			mSelectImageView = (ImageView) findViewById(R.id.portrait_51);
			selectPortrait();
			break;	
		case R.id.portrait_52:
			mHeadUrl = 52;
			mSelectImageView = (ImageView) findViewById(R.id.portrait_52);
			selectPortrait();
			break;
		// Save button: starts the set-user-info request with the current mHeadUrl, then records a
		// Portrait stats event on the same handler.
		case R.id.rightTvBtn4:
			onSavePortraitClick();
			GlobalStats.Stats(mNetHandler, GlobalStats.EventType.Portrait);
			break;
			

		}
	}
	
	/**
	 * Moves the frame highlight, so callers must set mSelectImageView first. The old view is
	 * cleared before the new one is framed; tapping the portrait that is already framed therefore
	 * clears it and then redraws its frame instead of leaving it blank.
	 */
	private void selectPortrait()
	{
		// Removes the frame image from the previously chosen view by clearing its bitmap.
		mLastImageView.setImageBitmap(null);
		mLastImageView = mSelectImageView;
		mSelectImageView.setImageResource(R.drawable.frame);
	}
	
	/**
	 * Sends the chosen portrait number as the head image argument, together with the cached uid
	 * and username; handleSetUserInfo handles the reply.
	 */
	private void onSavePortraitClick()
	{
		String purl = String.valueOf(mHeadUrl);
		// The second image argument is always sent as an empty string.
		String purlsm = "";
		// Kept in mDialog so that onBeforeHandleNetMsg can dismiss it when the reply arrives.
		mDialog = AppUtils.CreateLoading(this, "保存中,请稍候...");
		RequestManager.setuserinfo(mNetHandler, DataManager.TryGetMyUid(0), DataManager.myinfo.username,purl,purlsm);
	}
	
}
