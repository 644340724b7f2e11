/*
 * Shows the user's shipping addresses and lets them add, edit, delete and choose a default one.
 * Addresses come from the shared ContactData store, and are fetched from the server only when that
 * store is empty. Adding or editing opens AddContactActivity; deletes and the default switch go
 * through RequestManager, and their replies arrive in onHandleNetMsg. The default id seen at load
 * time is kept, so leaving the screen can push a changed default to the server before it finishes.
 */
package com.jalvaro.taoshu;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;

import me.maxwin.view.XListView;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressSettingActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Set while a set-default request is in flight, so repeated back presses send it only once. It
	 * is cleared on the reply or on a network exception.
	 */
	private boolean mIsSettingDefaultAddr;
	/**
	 * Default address id as the list was loaded (held locally when the screen opens, or from the
	 * server); handleFinishAction compares it with the current one.
	 */
	private int mTmpDefaultAddrId;
	
	
	private ArrayList<AddrSettingListData> mAddrDatas; 
	private XListView mAddrListView; 
	/**
	 * Index of the entry whose delete request is pending; handleDelAddress removes this index
	 * locally when the server reports success.
	 */
	private int mDelAddrPosition;
	/**
	 * Loading dialog of the current request. onBeforeHandleNetMsg dismisses and clears it before
	 * any network message is handled.
	 */
	private ProgressDialog mDialog;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addr_setting);
		
		findViewById(R.id.undoBtn).setOnClickListener(this);
		mAddrListView = (XListView)findViewById(R.id.addrSettinglist);
		SetTitle("地址设置");
		SetRightTopTv4("添加");
		mIsSettingDefaultAddr = false;
		mTmpDefaultAddrId = ContactData.GetDefaultAddrId();
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// A local list is shown as it is, so returning from AddContactActivity shows ContactData
		// without fetching again.
		if(!ContactData.Has())
			getAddress();
		else
			showListView();

	}
	
	
	private void getAddress() {
		ShowLoadingHint();
		RequestManager.getaddress(mNetHandler, 0);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.undoBtn:
			handleFinishAction();
			break;
		case R.id.networkerror:
			onNetErrorClicked();
			break;
		case R.id.rightTvBtn4:
			// ContactData.isOverFlow caps how many addresses may be added; the toast gives that
			// limit as ten.
			if(!ContactData.isOverFlow()) {
				gotoContactActivity(new AddrSettingListData());
			} else {
				AppUtils.CreateToast(this, "最多只能设置10个收货地址。");
			}
			break;
		}
		
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	handleFinishAction();
        	ret = true;
		} else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

	private void handleFinishAction() {
		// When the default is unchanged, or no addresses are loaded, the screen closes at once.
		// Otherwise it closes only after the set-default reply reaches handleSetDefaultAddr.
		if(isDefaultAddrChanged()) {
			if(!mIsSettingDefaultAddr){
				mIsSettingDefaultAddr = true;
				mDialog = AppUtils.CreateLoading(this, "切换中,请稍候...");
				RequestManager.setdefaultaddress(mNetHandler, ContactData
						.GetDefaultAddrId());
			}
		} else {
			finish();
		}
			
	}

	private boolean isDefaultAddrChanged() {
		return ContactData.Has() && mTmpDefaultAddrId != ContactData.GetDefaultAddrId();
	}

	
	
	private void gotoContactActivity(AddrSettingListData data) {
		Intent intent = new Intent(this, AddContactActivity.class);
		intent.putExtra("adata", data);
		startActivity(intent);
	}
	
	public void onEditBtnClick(View editBtn) {
		// The button's tag must hold an Integer index into mAddrDatas.
		int addrPosition = (Integer)editBtn.getTag();
		AddrSettingListData data = mAddrDatas.get(addrPosition);
		gotoContactActivity(data);
	}
	
	public void onDeleteBtnClick(View deleteBtn) {
		mDelAddrPosition = (Integer) deleteBtn.getTag();
		AddrSettingListData data = mAddrDatas.get(mDelAddrPosition);
		mDialog = AppUtils.CreateLoading(this, "删除中,请稍候...");
		RequestManager.deladdress(mNetHandler, data.getAddrId());
	}

	
	@Override
	protected void onBeforeHandleNetMsg(Message msg) {
		if(mDialog != null){
			mDialog.dismiss();
			mDialog = null;
		}
	}
	
	@Override
	protected void onHandleNetMsg(Message msg) throws InstantiationException,
			IllegalAccessException, ClassNotFoundException, JSONException {

		if (msg.what == MsgManager.id_getaddress) {
			handleGetAddress(msg);
		} else if (msg.what == MsgManager.id_deladdress) {
			handleDelAddress(msg);
		} else if (msg.what == MsgManager.id_setdefaultaddress) {
			handleSetDefaultAddr(msg);
		}
	}

	@Override
	protected void onHandleNetExp(Message msg) {
		super.onHandleNetExp(msg);
		// Clears the guard so that a failed set-default can be retried by pressing back again.
		mIsSettingDefaultAddr = false;
	}
	
	@Override
	protected void onNetErrorClicked() {
		// Retries the load only when nothing is listed yet.
		if(mAddrDatas==null || mAddrDatas.size()==0)
			getAddress();
	}
	
	
	
	private void handleSetDefaultAddr(Message msg) throws JSONException {
		mIsSettingDefaultAddr = false;
		String response = (String) msg.obj;
		
		if (response!=null) {
			JSONObject obj = new JSONObject(response);
			int code = obj.getInt("code");
			if (code != 0) {
				String message = obj.getString("message");
				AppUtils.CreateToast(this, message);
			}
		} 
		// Closes even when the server returned a non-zero code, after showing its message.
		finish();
	}


	private void handleGetAddress(Message msg) throws InstantiationException,
			IllegalAccessException, ClassNotFoundException, JSONException {
		
		String response = (String) msg.obj;
		// A null response leaves whatever ContactData already holds.
		if(response != null){
			PersonalContacts pcs = (PersonalContacts)AppUtils.ParseJsonObject("com.jalvaro.taoshu.PersonalContacts", new JSONObject(response));
			ContactData.SetAddrList(pcs);
		}
		// Takes the freshly loaded default as the new baseline, so only changes made after this
		// load count as changed.
		mTmpDefaultAddrId = ContactData.GetDefaultAddrId();
		showListView();
	}


	private void showListView() {
		mAddrDatas = ContactData.GetAddrList();
		if (mAddrDatas == null || mAddrDatas.size() == 0) {
			ShowEmpty();
		} else {
			ShowContent();
			// Pull-to-refresh and load-more are switched off, and each call builds a new adapter
			// over the current list.
			mAddrListView.setPullRefreshEnable(false);
			mAddrListView.setPullLoadEnable(false);

			AddrSettingListAdapter adapter = new AddrSettingListAdapter(this,
					mAddrDatas);
			mAddrListView.setAdapter(adapter);
			mAddrListView.setCacheColorHint(0);
		}
	}


	private void handleDelAddress(Message msg) throws JSONException {
		String response = (String) msg.obj;
		
		if (response!=null) {
			JSONObject obj = new JSONObject(response);
			int code = obj.getInt("code");
			if (code != 0) {
				String message = obj.getString("message");
				AppUtils.CreateToast(this, message);
			} else {
				// The local entry is removed only when the server deleted it.
				ContactData.Remove(mDelAddrPosition);
				showListView();
			}
		}
	}
}
