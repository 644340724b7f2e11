package com.jalvaro.taoshu;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Changes the nickname on the server. The local profile is updated and saved only after the server
 * answers with code 0.
 */
public class NickNameSettingActivity extends BaseActivity implements View.OnClickListener
{
	private ProgressDialog mDialog;
	private String mNickName;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nick_name_setting);
		
		findViewById(R.id.undoBtn).setOnClickListener(this);
		AppUtils.SetTitle(this, "昵称设置");
		SetRightTopTv4("保存");
	}

	@Override
	public void onClick(View v) 
	{
		super.onClick(v);
		switch(v.getId())
		{
		case R.id.rightTvBtn4: 
			save(); 
			// The stats event is sent on every save tap, even when an empty name stops the
			// request.
			GlobalStats.Stats(mNetHandler, GlobalStats.EventType.NickName);
			break;
		}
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
	protected void onHandleNetMsg(Message msg) throws InstantiationException, IllegalAccessException, ClassNotFoundException, JSONException
	{
		if(msg.what == MsgManager.id_setuserinfo)
		{
			handleSetUserInfo(msg);
		}
	}
	
	@Override
	protected void onHandleNetExp(Message msg) 
	{
		AppUtils.CreateToast(this, R.string.networkhint1);
	}
	
	@Override
	protected void onNetErrorClicked() 
	{

	}
	
	private void handleSetUserInfo(Message msg) throws JSONException
	{
		// An empty response does nothing and the activity stays open.
		String response = (String)msg.obj;
		if(!response.isEmpty())
		{
			JSONObject object = new JSONObject(response);
			int code = object.getInt("code");
			String message = object.getString("message");
			if(code != 0)
			{
				AppUtils.CreateToast(this, message);
			}
			else
			{
				// mNickName still holds the value that save() sent, so the local name changes only
				// after the server accepts it.
				DataManager.myinfo.username = mNickName;
				AppUtils.SaveObj(this, "people", DataManager.myinfo);
				this.finish();
			}
		}
	}
	
	private void save()
	{
		EditText eText = (EditText)findViewById(R.id.NickNameEdt);
		mNickName = eText.getText().toString();
		if(mNickName == null || mNickName.isEmpty()) AppUtils.CreateToast(this, "请输入昵称");
		else
		{
			mDialog = AppUtils.CreateLoading(this, "保存中,请稍候...");
			// The current head image URLs are sent along with the new name.
			RequestManager.setuserinfo(mNetHandler, DataManager.TryGetMyUid(0), mNickName,DataManager.myinfo.headurl,DataManager.myinfo.headurlsm);
		}
	}
}
