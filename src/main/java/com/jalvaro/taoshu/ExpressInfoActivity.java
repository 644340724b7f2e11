/*
 * Confirms shipment of a lent book: it reads the book from the "bdata" extra, picks a courier and
 * sender address, and then either books a pickup or marks the book as self-shipped. Network
 * replies chain in a fixed order: the courier list is fetched first, then the recipient details
 * (dc info), then the sender address list only when ContactData has none. mDialog is shared by
 * every step. Each request that opens it relies on a later reply branch to dismiss it. The pickup
 * path uploads an unsaved sender address through addaddress first, and sends notifyems only after
 * that reply comes back with code 0.
 */
package com.jalvaro.taoshu;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ExpressInfoActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Taken from the intent; these ids are used for the dc info request and for the self-ship
	 * (setlendmode) request.
	 */
	private int mBkid;
	private int mBuid;
	/**
	 * Filled by the dc info reply; its buid and bkid go into notifyems, and its t* fields are used
	 * when a recipient field is left empty.
	 */
	private DCInfo mDcInfo;
	private ExpressInfos mExpInfos;
	private AddContactView mAddContactView;
	private ProgressDialog mDialog;
	/**
	 * Courier names in the same order as mExpInfos.item, so a spinner position indexes both lists.
	 */
	private ArrayList<String> mExpInfoList;
	/**
	 * Holds the courier name, not its code; getSelectedExpCode turns it back into a code when a
	 * request is sent.
	 */
	private String mSelectedExp;
	
	private String mBName;
	private String mBorrower;
	private String mBAuthor;
	private String mBPublisher;
	private String mBookCoverUrl;

	@Override
	@SuppressLint("ResourceAsColor")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_express_info);
		
		AppUtils.SetTitle(this, "确认发货");
		
		findViewById(R.id.expByMySelfBtn).setOnClickListener(this);
		findViewById(R.id.callExpBtn).setOnClickListener(this);
		findViewById(R.id.changeAddrBtn).setOnClickListener(this);
		
		View contentLo = findViewById(R.id.contentlo);
		// Stays hidden until showInfo runs at the end of the request chain, so a partly loaded
		// form is never shown.
		contentLo.setVisibility(View.INVISIBLE);
		
		mAddContactView = new AddContactView(this, mNetHandler, "ExpressInfoActivity");
		
		LendBookData intentData = getIntent().getParcelableExtra("bdata");
		mBkid = intentData.getBkId();
		mBuid = intentData.getBuid();
		mBName = intentData.getBookName();
		mBAuthor = intentData.getAuthorName();
		mBPublisher = intentData.getPublisher();
		mBorrower = intentData.getBorrowName();
		mBookCoverUrl = intentData.getCoverUrl();
		
		// This dialog stays open across the lc info, dc info and address replies; showInfo
		// dismisses it.
		mDialog = AppUtils.CreateLoading(this, "通信中,请稍候...");
		RequestManager.getlcinfo(mNetHandler);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mAddContactView.onResume();
	}

	@Override
	protected void onBeforeHandleNetMsg(Message msg) {
	}

	@Override
	protected void onHandleNetMsg(Message msg) throws InstantiationException, IllegalAccessException, ClassNotFoundException, JSONException {
		if (msg.what == MsgManager.id_getlcinfo) {
			handleGetLcInfo(msg);
			// The dc info request is sent only after the courier reply is handled, so the two
			// requests never overlap.
			RequestManager.getdcinfo(mNetHandler, mBuid, mBkid);
		} else if (msg.what == MsgManager.id_getdcinfo) {
			handleGetDcInfo(msg);
			// When ContactData already has addresses, the address request is skipped and the
			// content is shown straight away.
			if(!ContactData.Has()) {
				RequestManager.getaddress(mNetHandler, 0);
			} else {
				showInfo();
			}
		} else if(msg.what == MsgManager.id_getaddress) {
			handleGetAddress(msg);
		} else if(msg.what == MsgManager.id_addaddress) {
			handleAddAddress(msg);
		} else if(msg.what == MsgManager.id_notifyems) {
			// The dialog is dismissed here because handleNotifyEms may close the screen.
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
			handleNotifyEms(msg);
		} else if(msg.what == MsgManager.id_setlendmode) {
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
			handleSetLendMode(msg);
		}
	}
	
	@Override
	protected void onHandleNetExp(Message msg) {
	}

	@Override
	protected void onNetErrorClicked() {
	}
	
	private void handleSetLendMode(Message msg) throws JSONException {
		String response = (String)msg.obj;
		if(response != null) {
			NetResponseResult ret = ParseResponseResult(msg);
			if(ret.code != NetResponseResult.Result_E.Ok) {
				AppUtils.CreateToast(this, "设置自己寄件失败,请重试");
			} else {
				AppUtils.CreateToast(this, "书籍寄出后,记得在待发货那里通知书友哦");
			}
			// The screen closes whether or not the call succeeded; a null response leaves it open.
			finish();
		}
	}
	
	private void handleNotifyEms(Message msg) throws JSONException {
		String response = (String)msg.obj;
		if(response != null) {
			JSONObject obj = new JSONObject(response);
			String respMsg = obj.getString("message");
			int code = obj.getInt("code");
			// USER_CANCEL_RESERVE and RESERVE_ON_LINE_ERROR show a local message, other non-zero
			// codes show the server's message, and code 0 shows nothing; each non-null reply
			// closes the screen.
			ErrorCodeManager.Type_E tc = ErrorCodeManager.Type_E.valueOf(code);
			if((tc == ErrorCodeManager.Type_E.USER_CANCEL_RESERVE) || 
				(tc == ErrorCodeManager.Type_E.RESERVE_ON_LINE_ERROR)) {
				AppUtils.CreateToast(this, ErrorCodeManager.GetErrorMessage(tc));
			} else if(code != 0) {
				AppUtils.CreateToast(this, respMsg);
			}
			finish();
		}
	}
	
	private void handleGetAddress(Message msg) throws InstantiationException, IllegalAccessException, ClassNotFoundException, JSONException {
		String response = (String)msg.obj;
		// With an empty reply, ContactData stays as it was and the content stays hidden behind the
		// loading dialog.
		if(!response.isEmpty()) {
			PersonalContacts pcs = (PersonalContacts)AppUtils.ParseJsonObject("com.jalvaro.taoshu.PersonalContacts", new JSONObject(response));
			ContactData.SetAddrList(pcs);
			// The default address from the freshly stored list fills the sender part of the form.
			mAddContactView.SetAddrData(ContactData.GetDefaultData());
			showInfo();
		}
	}
	
	private void showInfo() {
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
		findViewById(R.id.contentlo).setVisibility(View.VISIBLE);
		mAddContactView.SetContact();
		// The title asks the user to confirm when the sender data passes isArgValid, and to
		// complete it otherwise.
		String title = mAddContactView.isArgValid() ? "请确认以下发货信息:"
					: "请完善以下发货信息:";
		mAddContactView.SetTitle(title);
	}
	
	private void handleGetLcInfo(Message msg) throws InstantiationException, IllegalAccessException, ClassNotFoundException, JSONException {
		String response = (String)msg.obj;
		if(response == null) {
			Debug.LogError("response == null");
		} else {
			mExpInfos = (ExpressInfos)AppUtils.ParseJsonObject("com.jalvaro.taoshu.ExpressInfos", new JSONObject(response));
			// If parsing gives nothing, the spinner stays unfilled, mSelectedExp stays null, and
			// the courier code sent later is "".
			if(mExpInfos == null || mExpInfos.item == null) {
				Debug.LogError("exp info == null");
			} else {
				showExpressInfo();
			}
		}
	}
	
	private void handleGetDcInfo(Message msg) throws InstantiationException, IllegalAccessException, ClassNotFoundException, JSONException {
		String response = (String)msg.obj;
		if(response != null) {
			mDcInfo = (DCInfo)AppUtils.ParseJsonObject("com.jalvaro.taoshu.DCInfo", new JSONObject(response));
			showDcInfo();
		}
	}
	
	private void handleAddAddress(Message msg) throws JSONException {
		// The dialog is dismissed first because on success a new one is opened for the notifyems
		// request that follows.
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
		String response = (String)msg.obj;
		if(!response.isEmpty()) {
			JSONObject obj = new JSONObject(response);
			String respMsg = obj.getString("message");
			int code = obj.getInt("code");
			obj.getInt("addrid");
			if(code != 0) {
				AppUtils.CreateToast(this, "上传地址错误, " + code + respMsg);
			} else {
				// Same notifyems arguments as the direct path in onCallExpBtnClicked, sent once
				// the new address has been stored.
				mDialog = AppUtils.CreateLoading(this, "通信中，请稍候...");
				AddrSettingListData contact = mAddContactView.GetAddrData();
				RequestManager.notifyems(mNetHandler, mDcInfo.buid, mDcInfo.bkid, 
						 contact.getPhone(), 
						 contact.getName(), 
						 contact.getFullAddr(), 
						 getToMobile(), getToContact(), getToAddress(), getSelectedExpCode(mSelectedExp));
			}
		}
	}
	
	private void showDcInfo() {
		// These recipient fields stay editable; the getTo* methods read them back when the request
		// is sent.
		EditText et = (EditText)findViewById(R.id.expToContact);
		et.setText(mDcInfo.tcontact);
		
		et = (EditText)findViewById(R.id.expToPhone);
		et.setText(mDcInfo.tmobile);

		et = (EditText)findViewById(R.id.expToAddress);
		et.setText(mDcInfo.taddress);
	}

	private void showExpressInfo() {
		// The list is rebuilt on each call; item[0].expname goes to position 0, item[1].expname to
		// position 1, and so on.
		mExpInfoList = new ArrayList<String>();
		Spinner spinner = (Spinner) findViewById(R.id.lcSpinner);
        //将可选内容与ArrayAdapter连接起来
        for(int i = 0; i < mExpInfos.item.length; i++) {
        	mExpInfoList.add(mExpInfos.item[i].expname);
        	
        }
        ArrayAdapter<String> adapter=new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mExpInfoList);  
  
        //设置下拉列表的风格  
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
          
        //将adapter 添加到spinner中  
        spinner.setAdapter(adapter);  
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){ 
            @Override 
            //position参数接收的是选中项的位置
            public void onItemSelected(AdapterView<?> parent, 
                    View view, int position, long id) { 
            	// The name is stored rather than the position; if two couriers share a name,
            	// getSelectedExpCode returns the first one's code.
            	mSelectedExp = mExpInfoList.get(position);
            }

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
        });
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.undoBtn:
			// Both this button and the back key reset through
			// MyBookshelfActivity.ResetAutoToStatus3 before closing.
			MyBookshelfActivity.ResetAutoToStatus3();
			finish();
			break;
		case R.id.expByMySelfBtn:
			// The loading dialog opened here is dismissed in the id_setlendmode branch, before
			// handleSetLendMode finishes the screen.
			mDialog = AppUtils.CreateLoading(this, "通信中，请稍候...");
			// Lend mode 0 is sent with the intent's ids, not mDcInfo's; the id_setlendmode reply
			// dismisses the dialog and closes the screen.
			RequestManager.setlendmode(mNetHandler, mBkid, mBuid, 0);
			break;
		case R.id.callExpBtn:
			onCallExpBtnClicked();
			break;
		}
	
	}
	
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {  
            MyBookshelfActivity.ResetAutoToStatus3();
			finish();
            // Returning true consumes the back key, so the default back handling does not run as
            // well.
            ret = true;  
        } else {  
        	ret = super.onKeyDown(keyCode, event);  
        }
        return ret;
    }  
	
	private void onCallExpBtnClicked() {
		if(!mAddContactView.isArgValid()) {
			AppUtils.CreateToast(this, "请完善地址信息的填写");
		} else {
			mDialog = AppUtils.CreateLoading(this, "通信中,请稍候...");
			
			AddrSettingListData contact = mAddContactView.GetAddrData();
			// An address id of 0 sends the address through addaddress first; handleAddAddress then
			// sends notifyems. Any other id sends notifyems at once.
			if(contact.getAddrId() == 0) {
				// The default flag is sent as an int: true becomes 1, false becomes 0.
				int def = contact.getDefault() ? 1 : 0;
				RequestManager.addaddress(mNetHandler, 0, contact.getAreaId(), contact.getName(), 
						contact.getPhone(), mAddContactView.GetDetailAddr(), def);
			} else {
				RequestManager.notifyems(mNetHandler, mDcInfo.buid, mDcInfo.bkid, 
										 contact.getPhone(), 
										 contact.getName(), 
										 contact.getFullAddr(), 
										 getToMobile(), getToContact(), getToAddress(), getSelectedExpCode(mSelectedExp));
			}
		}
	}
	
	/**
	 * An empty phone field falls back to the recipient phone from the dc info; getToContact and
	 * getToAddress work the same way.
	 */
	private String getToMobile() {
		EditText et = (EditText)findViewById(R.id.expToPhone);
		String ret = et.getText().toString();
		if(ret == null || ret.isEmpty()) {
			ret = mDcInfo.tmobile;
		}
		return ret;
	}
	
	private String getToContact() {
		EditText et = (EditText)findViewById(R.id.expToContact);
		String ret = et.getText().toString();
		if(ret == null || ret.isEmpty()) {
			ret = mDcInfo.tcontact;
		}
		return ret;
	}
	
	private String getToAddress() {
		EditText et = (EditText)findViewById(R.id.expToAddress);
		String ret = et.getText().toString();
		if(ret == null || ret.isEmpty()) {
			ret = mDcInfo.taddress;
		}
		return ret;
	}
	
	/**
	 * Looks up the courier code by exact name match and returns "" when nothing matches; for
	 * example, a null name matches nothing and gives "".
	 */
	private String getSelectedExpCode(String expName) {
		String ret = "";
		if(mExpInfos != null && mExpInfos.item != null) {
			for(int i = 0; i < mExpInfos.item.length; i++) {
				if(mExpInfos.item[i].expname.equals(expName)) {
					ret = mExpInfos.item[i].expcode;
					break;
				}
			}
		}
		return ret;
	}
}
