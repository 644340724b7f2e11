/*
 * Feedback form: the top-right submit button checks the text length and sends it with a flag taken
 * from the intent. Any feedback reply closes the screen, and an error result shows the server's
 * message first.
 */
package com.jalvaro.taoshu;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import org.json.JSONException;

public class FeedbackActivity extends BaseActivity {
	
	private ProgressDialog mDialog;
	private int mFlag;

	@SuppressLint("ResourceAsColor")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		SetTitle("建议反馈");
		SetRightTopTv4("提交");
		
		Intent intent = getIntent();   
        Bundle bundle = intent.getExtras();
        // The flag is 2 when the intent has no extras or no "flag" key.
        mFlag = 2;
        if (bundle != null) {
        	mFlag = bundle.getInt("flag", 2);
        }								    
	}

	@Override
	protected void onBeforeHandleNetMsg(Message msg) {
		// The dialog closes before any reply is handled, whether it succeeded or failed.
		if(mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
	}
	
	@Override
	protected void onHandleNetExp(Message msg) {
		AppUtils.CreateToast(this, R.string.networkhint1);
	}

	@Override
	protected void onHandleNetMsg(Message msg) throws InstantiationException,
			IllegalAccessException, ClassNotFoundException, JSONException {
		if(msg.what == MsgManager.id_feedback) {
			NetResponseResult ret = ParseResponseResult(msg);
			if(ret.code == NetResponseResult.Result_E.Error) {
				AppUtils.CreateToast(this, ret.message);
			}
			finish();
		}
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		// 提交
		case R.id.rightTvBtn4:
			// The dialog opens before validation, so each rejecting branch dismisses it itself.
			// For example, 9 characters is rejected as too short, 200 is sent, and 201 is rejected
			// as too long.
			mDialog = AppUtils.CreateLoading(this, "通信中, 请稍候...");
			EditText eText = (EditText)findViewById(R.id.feedbackContent);
			String text = eText.getText().toString();
			if(text == null || text.length() < 10) {
				AppUtils.CreateToast(this, "字数不足，请按规定填写");
				mDialog.dismiss();
			}
			else if(text.length() > 200) {
				AppUtils.CreateToast(this, "最多支持200个字");
				mDialog.dismiss();
			}
			else {
				RequestManager.feedback(mNetHandler, mFlag, text, null, null, null, null);
			}
			break;
		}
	}
}
