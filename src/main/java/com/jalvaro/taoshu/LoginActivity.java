/*
 * Lets a user sign in with a phone number and a code sent by SMS. Tapping the get-code button
 * posts a once-a-second countdown on mNetHandler and sends the code request. Tapping start shows a
 * loading dialog and sends the register request. Replies arrive through onBeforeHandleNetMsg,
 * which closes the dialog, and then onHandleNetMsg: a failed reply resets the countdown, and a
 * successful register stores the user and opens MainActivity. mRunTime is shared by the click
 * handler and the countdown, and it equals sMaxTime only while no countdown is running.
 */
package com.jalvaro.taoshu;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener{
	private ProgressDialog mLoginTipsDialog;
	/**
	 * Countdown length in one-second ticks; mRunTime equal to this value is the idle state that
	 * allows a new code request.
	 */
	private static int sMaxTime = 60;
	private int  mRunTime;
	private Runnable mSMSCodeCDRunnable;
	
	private EditText mPhoneNumber;
	private EditText mSMSCode;
	private Button mGetSMSCodeBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		mPhoneNumber = (EditText)findViewById(R.id.loginPhoneNumInput);
		mSMSCode = (EditText)findViewById(R.id.loginSMSCodeInput);
		mGetSMSCodeBtn = (Button)findViewById(R.id.loginGetSMSCodeBtn);
		Button startBtn = (Button)findViewById(R.id.loginStartBtn);
		
		mGetSMSCodeBtn.setOnClickListener(this);
		startBtn.setOnClickListener(this);

		findViewById(R.id.serviceItem2).setOnClickListener(this);
		
		TextView titleTV = (TextView)findViewById(R.id.viewTitle);
		titleTV.setText("个人中心");
		
		GlobalStats.Stats(mNetHandler, GlobalStats.EventType.Login);
		
		mRunTime = sMaxTime;

		// The first run is posted with no delay, so the label shows 59 at once, then 58 a second
		// later, and so on; when it reaches 0 the countdown resets instead of posting again.
		mSMSCodeCDRunnable = new Runnable(){
			@Override
			public void run() {
				mRunTime --;
				String text = 	String.format("重新发送(%ds)", mRunTime);
				mGetSMSCodeBtn.setText(text);
				int color = getResources().getColor(R.color.lightgray);
				mGetSMSCodeBtn.setTextColor(color);
			
				if (mRunTime <= 0) {
					resetCountDown();
				}
				else mNetHandler.postDelayed(this,1000);
			}
		};
	}
	
	/**
	 * Puts the countdown back to its idle state: mRunTime goes back to sMaxTime, any pending tick
	 * is removed, and the button label and color are restored. This is also called when login
	 * fails, so a new code can be asked for at once.
	 */
	private void resetCountDown() {
		mRunTime = sMaxTime;
		mNetHandler.removeCallbacks(mSMSCodeCDRunnable);
		String dtext = 	"获取验证码";
		mGetSMSCodeBtn.setText(dtext);
		int dcolor = getResources().getColor(R.color.seagreen);
		mGetSMSCodeBtn.setTextColor(dcolor);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Read before the switch because both the start and get-code branches need the phone
		// number.
		String userName = mPhoneNumber.getText().toString();
		switch(v.getId()) {
		case R.id.loginStartBtn:
			String password = mSMSCode.getText().toString();
			if (userName.isEmpty()) AppUtils.CreateToast(this, "用户名不能为空");
			else if (password.isEmpty()) AppUtils.CreateToast(this, "验证码不能为空");
			else {
				Log.e("loginActivity", "login start..");
				
				mLoginTipsDialog = AppUtils.CreateLoading(this, "登录中,请稍候...");
				RequestManager.register(mNetHandler, userName, password);
			}
			break;
		case R.id.loginGetSMSCodeBtn:
			if (userName.isEmpty()) AppUtils.CreateToast(this, "用户名不能为空");
			else if (mRunTime == sMaxTime) {
				mNetHandler.post(mSMSCodeCDRunnable);
				RequestManager.getsmscode(mNetHandler, userName);
			}
			break;
		case R.id.serviceItem2: 
			String userService = AppUtils.GetFullUrl("protocol.html");
			AppUtils.GotoWebViewActivity(this,"用户协议", userService);
			break;
		}
	}
	
	/**
	 * The pending tick is removed first so it cannot touch this screen's button after it is left;
	 * the flags make MainActivity the root of a fresh task, so back does not return to login.
	 */
	private void gotoMainActivity()
	{
		mNetHandler.removeCallbacks(mSMSCodeCDRunnable);
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);

	}

	@Override
	protected void onBeforeHandleNetMsg(Message msg) { 
		// Runs for every network reply, so the loading dialog closes whether login succeeded or
		// failed.
		if (mLoginTipsDialog != null) {
	    	mLoginTipsDialog.dismiss();
	    	mLoginTipsDialog = null;
		}
	}
	
	@Override
	protected void onHandleNetMsg(Message msg) throws InstantiationException, IllegalAccessException, ClassNotFoundException, JSONException {
		if (msg.what == MsgManager.id_getsmscode) {
			NetResponseResult nr = GetResponseResult(msg);
			if (nr.code == NetResponseResult.Result_E.Ok) {
    			AppUtils.CreateToast(this, "验证码已发送，请注意保密");
			}
			else {
				// A failed code request ends the countdown so the user can ask for a code again
				// right away.
				resetCountDown();
				AppUtils.CreateToast(this, "手机号码无效，请重新获取");
			}
		}
		else if (msg.what == MsgManager.id_register) {
			handleRegister(msg);
		}
		
	}
	
	private void handleRegister(Message msg) {
		// The reply is a raw JSON string; a null reply is ignored.
		String response = (String)msg.obj;
		if (response != null) {
			try {
				JSONObject jObj = new JSONObject(response);
				People p = (People)AppUtils.ParseJsonObject("com.jalvaro.taoshu.People",jObj);

				// Loads the previously saved user, if any, so the uid check below can compare
				// against the last account.
				if (DataManager.myinfo == null) DataManager.myinfo = (People)AppUtils.ReadObj(this, "people");
				// A nonzero code is an error; it is mapped to a message through ErrorCodeManager
				// and the countdown is reset for another try.
				if (p.code != 0) {
					resetCountDown();
					ErrorCodeManager.Type_E tc = ErrorCodeManager.Type_E.valueOf(p.code);
					String cmsg = ErrorCodeManager.GetErrorMessage(tc);
					AppUtils.CreateToast(this, cmsg);
				}
				else {
					// A different uid means another account is signing in, so the previous
					// account's friend and local data are cleared before the new user replaces it.
					if (DataManager.myinfo != null && p.uid != DataManager.myinfo.uid) {
						FriendManager.Clear(); // clear
						DataManager.Clear(this);
					}
					
					DataManager.myinfo = p;
					FriendManager.Init(MainApplication.scontext); // init at first
					Debug.Log("user come, name: "+DataManager.myinfo.username);
					// Only a nonzero uid is saved to "people" and leads on to the main screen;
					// with uid 0 the user stays here.
					if (DataManager.myinfo.uid != 0) {
						AppUtils.SaveObj(this, "people", DataManager.myinfo);
						gotoMainActivity();
						RequestManager.senddeviceinfo(mNetHandler,AppUtils.GetLocalVersion(), AppUtils.GetSystemInfo(), AppUtils.GetModel(),
								AppUtils.GetDeviceId());
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onHandleNetExp(Message msg) {
		// Network exceptions only show a hint; the countdown keeps running.
		AppUtils.CreateToast(this, R.string.networkhint1);
	}

	@Override
	protected void onNetErrorClicked() {
		
	}
}
