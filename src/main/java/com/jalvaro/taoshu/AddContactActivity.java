/*
 * Screen for adding or editing one address. It builds an AddContactView from the optional "adata"
 * Parcelable extra, and that view owns the form data. The right-top button validates the form,
 * shows a loading dialog and sends the address through RequestManager.addaddress with mNetHandler.
 * Replies arrive in onHandleNetMsg by message id. On success the screen calls ContactData.Clear
 * and closes.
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

public class AddContactActivity extends BaseActivity implements View.OnClickListener
{
	private AddContactView mAddContactView;
    /**
     * Loading dialog opened by the save click; it is null when nothing is showing, and
     * onBeforeHandleNetMsg dismisses and clears it.
     */
    private ProgressDialog mDialog;
    @SuppressLint("ResourceAsColor")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_contact);	
		
		AppUtils.SetTitle(this, "添加地址");
		SetRightTopTv4("保存");
		
		Intent intent = getIntent();
		// getParcelableExtra returns null when the extra is absent; AddContactView then starts
		// from blank data, and a nonzero address id puts it in edit mode.
		AddrSettingListData data = intent.getParcelableExtra("adata");
		mAddContactView = new AddContactView(this,mNetHandler,"AddContactActivity", data);
		
		mAddContactView.SetContact();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Lets the view pick up a district chosen on the selector screens and refresh which layout
		// is shown.
		mAddContactView.onResume();
	}
	
	@Override
	protected void onBeforeHandleNetMsg(Message msg)
	{
		if(mDialog != null){
			mDialog.dismiss();
 		    mDialog = null;
 		}
	}

	@Override
	protected void onHandleNetMsg(Message msg) throws InstantiationException, IllegalAccessException, ClassNotFoundException, JSONException
	{
		if(msg.what == MsgManager.id_addaddress){
			handleAddAddress(msg);
		}
		
	}

	@Override
	protected void onHandleNetExp(Message msg)
	{
		
	}

	@Override
	protected void onNetErrorClicked()
	{
		
	}
    private void handleAddAddress(Message msg) throws JSONException
    {
    	// The reply body is a JSON string with "code" and "message"; an empty body does nothing,
    	// and a missing key makes JSONObject throw JSONException out of onHandleNetMsg.
    	String strInfo = (String)msg.obj;
    	if(!strInfo.isEmpty()){
    		 JSONObject json = new JSONObject(strInfo);
    		 String message = json.getString("message");
    		 int code = json.getInt("code");
    		 // A nonzero code keeps the screen open and toasts the code glued to the message, e.g.
    		 // code 3 with message "x" shows "...3x"; zero clears ContactData and finishes.
    		 if(code != 0){
    			 AppUtils.CreateToast(AddContactActivity.this, "上传地址错误, " + code + message);
    		 }
    		 else{
    			 ContactData.Clear();
    			 finish();
    		 }
            
         }
    }
	@Override
	public void onClick(View v)
	{
		super.onClick(v);
		switch (v.getId()) 
		{
			case R.id.rightTvBtn4:
				 {
					 // isArgValid needs a nonzero area id and non-empty name, phone and detail
					 // address; otherwise no request is sent and a toast asks for the missing
					 // fields.
					 if(mAddContactView.isArgValid() == true){
						 mDialog = AppUtils.CreateLoading(this, "通信中,请稍候...");
						 AddrSettingListData data = mAddContactView.GetAddrData();
						 boolean def = data.getDefault();
						 // The request takes the default flag as an int: true becomes 1, false 0.
						 int iDef = 0;
						 if(def){
							 iDef = 1;
						 }
						 
						 // The address id comes from the view's data, so it is 0 for a new entry
						 // and nonzero when an existing address is edited.
						 RequestManager.addaddress(mNetHandler, data.getAddrId(), data.getAreaId(), data.getName(),data.getPhone(),mAddContactView.GetDetailAddr(), iDef);
	                 }
					 else{
						 AddrSettingListData data = mAddContactView.GetAddrData();
						 Debug.Log(data.getDetailAddr() +  data.getAreaId() +  data.getName() +  data.getPhone() );
						 AppUtils.CreateToast(this, "请完善地址信息的填写");
					 }
				 }
					break;

			default:
				break;
		}
	}
	
}
