/*
 * Lets the user reserve a book from its owner. onCreate reads the book from the "bdata" intent
 * extra and, if no owner uid comes with it, searches for one. It then loads the user's saved
 * addresses if ContactData has none, and showInfo reveals the form. Every network reply arrives at
 * onHandleNetMsg, which routes it by message id to a handler that may start the next request:
 * reserving runs addaddress then reservebook when the chosen address has no id, or reservebook
 * directly. mOwnerUid, mDialog and mIsGetBookBySelf are shared across these steps, and the owner
 * uid must be non-zero before a reservation is sent.
 */
package com.jalvaro.taoshu;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ResourceAsColor")
public class ReserveBookActivity extends BaseActivity
{
	private int        mBookId;
	private String     mBookName;
	private String   mBookAuthor;
	private String   mBookCoverUrl;

	/**
	 * True when the user chose to meet the owner and collect the book; the reservebook request
	 * sends it as 1, otherwise as 0.
	 */
	private boolean  mIsGetBookBySelf;

	/**
	 * Zero means the owner is not yet known; onCreate, onNetErrorClicked and
	 * onReserveBookBtnClicked all branch on it.
	 */
	private int      mOwnerUid;
	private String   mBookOwner;
	private String   mLocation;

	private View   mContentLayout;
	private AddContactView mAddContactView;
	private CheckBox       mSmqsButton;
	private RadioButton    mKddfButton;

	/**
	 * Kept in a field so the anonymous listeners of the meet-up confirmation dialog can cancel it.
	 */
	private AlertDialog mAlertDialog;
	private ProgressDialog mDialog;
	
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reserve_book);
		SetTitle("预订书籍");
		
		mIsGetBookBySelf = false;
		mContentLayout   = findViewById(R.id.contentLayout);
		mAddContactView  = new AddContactView(this,mNetHandler,"ReserveBookActivity");
		//各种配置的初始化
		mSmqsButton        = (CheckBox)findViewById(R.id.shangmenqushuRadioBtn);
		mSmqsButton.setOnClickListener(this);
		mKddfButton        = (RadioButton)findViewById(R.id.kuaididaofuRadioBtn);
		mKddfButton.setOnClickListener(this);
		// Courier delivery starts checked; ticking the meet-up box only relabels it as the backup
		// option and never unchecks it.
		mKddfButton.setChecked(true);
		findViewById(R.id.youfeiguize).setOnClickListener(this);
		
		BaseBookData bdata = getIntent().getParcelableExtra("bdata");
		mBookId            = bdata.getBkId();
		mBookName          = bdata.getBookName();
		mBookAuthor        = bdata.getAuthorName();
		mBookCoverUrl      = bdata.getCoverUrl();
		Class<?> cla = bdata.getClass();
		
		// This is an exact class comparison, so any other subclass falls through and leaves
		// mOwnerUid at 0, which triggers the owner search below.
		if(cla==NearBookData.class||cla==BorrowBookData.class)
		{
			BorrowBookData bData = (BorrowBookData)bdata;
			mOwnerUid    = bData.getLuid();
			mBookOwner   = bData.getLendName();
			mLocation    = bData.getLocation();
		}else if(cla == FriendShelfBookData.class)
		{
			FriendShelfBookData lData = (FriendShelfBookData)bdata;
			mOwnerUid    =  lData.getFriendUid();
			mBookOwner   =  lData.getFriendName();
			mLocation    =  lData.getFriendLocation();
		}
		
		// With no owner known, the form is hidden behind a loading dialog while the server is
		// asked for users holding this book; handleSearchUser continues from there.
		if(mOwnerUid==0)
		{
			mContentLayout.setVisibility(View.INVISIBLE);
			mDialog = AppUtils.CreateLoading(this,"加载中，请稍候...");
			RequestManager.searchuser(mNetHandler, mBookId, 0);
		}else
		{
			// Addresses are fetched only when ContactData has none cached; otherwise the form can
			// be shown at once.
			if(!ContactData.Has())
			{
				getPersonalContact();
			}else
			{
				showInfo();
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mAddContactView.onResume();
	}
	
	private void getPersonalContact()
	{
		mContentLayout.setVisibility(View.INVISIBLE);
		mDialog = AppUtils.CreateLoading(this,"获取中，请稍候...");
		RequestManager.getaddress(mNetHandler,0);
	}
	
	/**
	 * Retries whichever step was pending: the owner search while the uid is still 0, otherwise the
	 * address fetch if ContactData is still empty.
	 */
	protected void onNetErrorClicked()
	{
		if(mOwnerUid==0)
		{
			mContentLayout.setVisibility(View.INVISIBLE);
			mDialog = AppUtils.CreateLoading(this,"加载中，请稍候...");
			RequestManager.searchuser(mNetHandler, mBookId, 0);
		}else if(!ContactData.Has())
		{
			getPersonalContact();
		}
	}
	
	/**
	 * Dismisses and clears the current loading dialog, so each handler that starts another request
	 * must create a fresh one.
	 */
	protected void onBeforeHandleNetMsg(Message msg)
	{
		if(mDialog!=null)
		{
			mDialog.dismiss();mDialog = null;
		}
	}
	
	/**
	 * Routes a reply by msg.what; ids not listed here are ignored.
	 */
	protected void onHandleNetMsg(Message msg) throws JSONException, InstantiationException, IllegalAccessException, ClassNotFoundException 
	{
		 if(msg.what==MsgManager.id_addaddress)
		 {
			 handleAddAddress(msg);
		 }else if(msg.what == MsgManager.id_getaddress)
		 {
			 handleGetAddress(msg);
		 }else if(msg.what == MsgManager.id_searchuser)
		 {
			 handleSearchUser(msg);
		 }else if(msg.what == MsgManager.id_reservebook)
		 {
			 handleReserveBook(msg);
		 }else if(msg.what == MsgManager.id_setnotify)
		 {
			 handleSetNotify(msg);
		 }
	}
	
	/**
	 * Handles the reply to the arrival-notification request by toasting the outcome and closing
	 * the activity; an empty response does nothing.
	 */
	private void handleSetNotify(Message msg) throws InstantiationException,
			IllegalAccessException, ClassNotFoundException, JSONException 
	{
		String response = (String)msg.obj;
		if(!response.isEmpty())
		{
			NetResponseResult nret = ParseResponseResult(msg);
			if(nret.code==NetResponseResult.Result_E.Ok)
			{
				AppUtils.CreateToast(this, "到货通知添加成功,请留意消息通知");
			}else
			{
				AppUtils.CreateToast(this, "到货通知添加失败,请重试");
			}
			finish();
		}
	}

	/**
	 * Maps the server code to an ErrorCodeManager type. Success opens the order list, and each
	 * other listed case shows a dialog whose buttons or back key close this screen. For
	 * CAN_NOT_RESERVE_SELF_BOOK, the second button requests an arrival notification through
	 * mClickListener.
	 */
	private void handleReserveBook(Message msg) throws JSONException 
	{
		String response = (String)msg.obj;
		if(!response.isEmpty())
		{
			JSONObject obj  = new JSONObject(response);
			obj.getString("message");
			int    code    = obj.getInt("code");
			ErrorCodeManager.Type_E tc = ErrorCodeManager.Type_E.valueOf(code);
			String cmsg = ErrorCodeManager.GetErrorMessage(tc);
			
			switch(tc)
			{
				case SUCCESS:
				{
					gotoMyOrderActivity();
				}break;
				
				case CAN_NOT_RESERVE:
				{
					AppUtils.CreateDialog(this, cmsg, "", "确定",this, mKeyListener);
				}break;
				
				case CAN_NOT_RESERVE_SELF_BOOK:
				{
					AppUtils.CreateDialog(this, cmsg, "知道了", "有货通知",mClickListener, mKeyListener);
				}break;
				
				case CREDIT_NOT_ENOUGH:
				{
					AppUtils.CreateDialog(this, cmsg, "", "确定", this, mKeyListener);
				}
				break;
				
				case RESERVE_DUPLICATE:
				{
					AppUtils.CreateDialog(this, cmsg, "", "确定", this, mKeyListener);
				}
				break;
				
				// Either button closes this screen; the second one then opens the credit rules
				// page.
				case MAX_RESERVE:
				{
					View.OnClickListener listener = new View.OnClickListener() 
							{
								public void onClick(View v)
								{
									switch (v.getId()) 
									{
										case R.id.doubleBtn1:
										{
											finish();	
										}break;
										
										case R.id.doubleBtn2:
										{
											finish();
											AppUtils.GotoWebViewActivity(ReserveBookActivity.this,"信用规则",AppUtils.GetFullUrl("credit.html"));
										}break;

										default:break;
									}
								}
							};
					AppUtils.CreateDialog(this, cmsg, "知道了", "信用規則",listener, mKeyListener);
				}
				break;
				
				default:break;
			}
		}
	}

	/**
	 * Stores the parsed address list in ContactData, puts its default entry into the contact view
	 * and reveals the form.
	 */
	private void handleGetAddress(Message msg) throws InstantiationException,
			IllegalAccessException, ClassNotFoundException, JSONException 
	{
		String response = (String)msg.obj;
		if(!response.isEmpty())
		{
			JSONObject obj = new JSONObject(response);
			PersonalContacts pcs = (PersonalContacts)AppUtils.ParseJsonObject("com.jalvaro.taoshu.PersonalContacts",obj);
			ContactData.SetAddrList(pcs);
			mAddContactView.SetAddrData(ContactData.GetDefaultData());
			showInfo();
		}
	}

	/**
	 * Second step of a reservation with an unsaved address: on code 0 it sends reservebook with
	 * the address from the contact view; otherwise it toasts the code and message and stops.
	 */
	private void handleAddAddress(Message msg) throws JSONException
	{
		String response = (String)msg.obj;
		if(!response.isEmpty())
		{
			 JSONObject obj = new JSONObject(response);
			 String message = obj.getString("message");
			 int    code    = obj.getInt("code");
			 obj.getInt("addrid");
			if(code!=0)
			{
				AppUtils.CreateToast(this,"上传地址错误, "+code+message);
			}else
			{
				mDialog = AppUtils.CreateLoading(this,"预订中，请稍候...");
				EditText remarks = (EditText)findViewById(R.id.reserveps);
				AddrSettingListData data = mAddContactView.GetAddrData();
				RequestManager.reservebook(mNetHandler,mOwnerUid,mBookId,data.getName(), data.getPhone(),data.getFullAddr(),mIsGetBookBySelf?1:0,remarks.getText().toString());
			}
		}
	}

	/**
	 * Picks the first returned user whose uid differs from DataManager.TryGetMyUid(0). A null
	 * response, an empty list or only matching uids leave user null, which leads to the
	 * out-of-stock dialog offering an arrival notification.
	 */
	private void handleSearchUser(Message msg) throws InstantiationException,
			IllegalAccessException, ClassNotFoundException, JSONException 
	{
		SearchUser user = null;
		String response = (String)msg.obj;
		if(response!=null)
		{
			JSONObject obj  = new JSONObject(response);
			SearchUsers  searchUsers = (SearchUsers)AppUtils.ParseJsonObject("com.jalvaro.taoshu.SearchUsers",obj);
			if(searchUsers==null||searchUsers.item==null||searchUsers.item.length==0)
			{
			}else 
			{
				for(int i=0;i<searchUsers.item.length;i++)
	            { 
	                 if(searchUsers.item[i].uid!=DataManager.TryGetMyUid(0))
	                 {
	                	 user = searchUsers.item[i];
	                	 break;
	                 }
	            }
			}
		}
		
		if(user == null)
		{
			AppUtils.CreateDialog(this, "库存不足，请添加有货通知", "知道了", "有货通知",mClickListener, mKeyListener);
		}else
		{
			Debug.Log(user.username+", "+user.uid);
			// The found owner replaces the unknown one, then the same address check as in onCreate
			// follows.
			mBookOwner  = user.username;
			mOwnerUid   = user.uid;
			mLocation   = user.location;
			if(!ContactData.Has())
			{
				getPersonalContact();
			}else
			{
				showInfo();
			}
		}
	}
	
	/**
	 * Fills the visible form with the book cover and info, the owner name and location, and the
	 * contact fields; the title asks to confirm or to complete the address depending on
	 * isArgValid.
	 */
	private void showInfo()
	{
		mContentLayout.setVisibility(View.VISIBLE);
		ShowContent();
		SetBookCoverAndBg(mBookCoverUrl);
		String ownername = "书友:"+mBookOwner;
		SetBookInfo(mBookName,ownername,AppUtils.GetLocationDesc(mLocation));
		mAddContactView.SetContact();
		String s = mAddContactView.isArgValid()?"请确认以下收货信息:":"请完善以下收货信息:";
		mAddContactView.SetTitle(s);
		// The gap view and the chat button appear only when the owner uid differs from
		// DataManager.myinfo.uid.
		if(mOwnerUid!=DataManager.myinfo.uid)
		{
			findViewById(R.id.gapgrayview).setVisibility(View.VISIBLE);
			AppUtils.ChangePraiseBtn2ChatAndComment(this, false);
		}
		SetRightTopTv4("确定");
		mKddfButton.setText(Html.fromHtml("快递到付<font color=#c61855>(优先)</font>"));
		mSmqsButton.setText(Html.fromHtml("碰面取书<font color=#c61855>(优先)</font>"));
	}
	
	public void  onClick(View  v)
	{
		super.onClick(v);
		switch (v.getId())
		{
			case R.id.youfeiguize:
			{
				AppUtils.GotoWebViewActivity(this, "快递说明", AppUtils.GetFullUrl("explain.html"));
			}break;
			
			case R.id.shangmenqushuRadioBtn:
			{
				// Toggles the field and writes it back to the checkbox so the two stay in step,
				// then switches the courier label between preferred and backup.
				mIsGetBookBySelf=!mIsGetBookBySelf;
				mSmqsButton.setChecked(mIsGetBookBySelf);
				if(mIsGetBookBySelf)
				{
					GlobalStats.Stats(mNetHandler, GlobalStats.EventType.Pmqs);
					mKddfButton.setText(Html.fromHtml("快递到付<font color=#c61855>(备用)</font>"));
				}else
				{
					mKddfButton.setText(Html.fromHtml("快递到付<font color=#c61855>(优先)</font>"));
				}
			}break;
			
			case R.id.pariseBookIcon:
			{
				AppUtils.gotoChatActivity(this, mBookOwner, mOwnerUid);
			}break;
			
			// These are buttons of dialogs that use this activity as their listener, such as
			// CAN_NOT_RESERVE; both close the screen.
			case R.id.doubleBtn1:
			{
				finish();
			}break;
			
			case R.id.doubleBtn2:
			{
				finish();
			}break;
			
			case R.id.rightTvBtn4:
			{
				// Reserving requires real-name certification; uncertified users are sent to
				// RealNameCertActivity instead.
				if(!DataManager.myinfo.isRealNameCert())
				{
					AppUtils.GotoActivity(this,RealNameCertActivity.class);
				}else
				{
					onReserveBookBtnClicked();
				}
			}break;
			
			default:break;
		}
	}
	
	/**
	 * Listener for the out-of-stock and own-book dialogs: the first button closes the screen, and
	 * the second records a stats event and requests an arrival notification, which handleSetNotify
	 * answers.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() 
	{
		public void onClick(View v)
		{
			switch (v.getId()) 
			{
				case R.id.doubleBtn1:
				{
					finish();
				}break;
				
				case R.id.doubleBtn2:
				{
					GlobalStats.Stats(mNetHandler, GlobalStats.EventType.Yhtz);
					RequestManager.setnotify(mNetHandler, mBookId);
				}break;
				
				default:
				break;
			}
		}
	};
	
	/**
	 * Shared by the result dialogs: back closes the activity and consumes the key, while other
	 * keys pass through.
	 */
	private DialogInterface.OnKeyListener  mKeyListener = new DialogInterface.OnKeyListener()
    {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
		{
			boolean ret = false;
			if(keyCode==KeyEvent.KEYCODE_BACK)
			{
				finish();ret = true;
			}
			return ret;
		}
    };
	
	/**
	 * Checks in order that the address is complete and the owner is known; for a meet-up it then
	 * asks for confirmation before requestReserveBook. The stats event is logged even when a check
	 * fails.
	 */
	private void onReserveBookBtnClicked()
	{
		GlobalStats.Stats(mNetHandler, GlobalStats.EventType.ConfirmBorrow);
		if(!mAddContactView.isArgValid())
			AppUtils.CreateToast(this, "请完善地址信息的填写");
		else if(mOwnerUid==0)
			AppUtils.CreateToast(this, "无法获取书籍信息,请重试");
		else if(mIsGetBookBySelf)
		{
			mAlertDialog = AppUtils.CreateDialog(this, "请提前约定碰面的地点和时间哦\n(碰面不允许,将快递到付)", "取消", "确定", new View.OnClickListener() {
				public void onClick(View v) {
					mAlertDialog.cancel();mAlertDialog = null;
					switch (v.getId()) {
					case R.id.doubleBtn2: {
						requestReserveBook();
					}
						break;

					default:
						break;
					}
				}
			}, new DialogInterface.OnKeyListener() 
			{
				// Any key closes the confirmation dialog without reserving; returning false leaves
				// the key to normal handling.
				public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
					mAlertDialog.cancel();
					mAlertDialog = null;
					return false;
				}
			});
		} else
		{
			requestReserveBook();
		}
	}
	
	/**
	 * An address id of 0 means the address is not yet saved on the server, so it is added first
	 * and handleAddAddress sends the reservation; otherwise the reservation goes out directly with
	 * the remarks text.
	 */
	private void requestReserveBook()
	{
		mDialog = AppUtils.CreateLoading(this,"预订中，请稍候...");
		AddrSettingListData data = mAddContactView.GetAddrData();
		if(data.getAddrId()==0)
		{
			int def = data.getDefault()?1:0;
			RequestManager.addaddress(mNetHandler, 0,data.getAreaId(),data.getName(),data.getPhone(),mAddContactView.GetDetailAddr(),def);
		}else
		{
			EditText remarks = (EditText)findViewById(R.id.reserveps);
			RequestManager.reservebook(mNetHandler,mOwnerUid,mBookId,data.getName(),data.getPhone(),data.getFullAddr(),mIsGetBookBySelf?1:0,remarks.getText().toString());
		}
	}
	
	/**
	 * Finishing after starting the order list keeps the back key from returning to this form.
	 */
	private void gotoMyOrderActivity()
	{
		Intent intent  = new Intent(this,MyOrderActivity.class);
		startActivity(intent);
		finish();
	}
}
