/*
 * Shows a chat with one friend, identified by the fuid and fname extras, or the system channel
 * when fuid parses to 0, which hides the input area and shows the list reversed. Local history is
 * paged into mDatas, and a Runnable polls the server every 5 seconds for new messages. Sends are
 * limited to one in flight through mIsSending and mFMessage. Every network reply comes back
 * through mNetMsgHandler, which dispatches on msg.what to the handle methods; they update mDatas,
 * save to FriendManager and call showMsgList to rebuild the adapter. Typing status goes both ways:
 * outgoing through sendinput, incoming through the status field of each poll reply.
 */
package com.jalvaro.taoshu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import me.maxwin.view.XListView;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends Activity implements View.OnClickListener,XListView.IXListViewListener {
	
	private String mFriendName;
	private String mFuid;
	
	private ArrayList<Object> mDatas;
	private ChatListAdapter mAdapter;
	private EditText mToEText;
	/**
	 * True from a send or resend until its reply or failure; while it is set, further sends and
	 * resends are ignored.
	 */
	private boolean mIsSending;
	private NetMsgHandler mNetMsgHandler;
	/**
	 * The message whose sendmsg reply is awaited; null when none is pending.
	 */
	private FMessage mFMessage;
	
	private Handler mGetMsgHandler;
	private Runnable mGetMsgRunnable;
	/**
	 * Gates polling: a getmsg request is made only in None, so at most one is outstanding. It
	 * returns to None after an empty reply, the setmsgread reply, or any failure.
	 */
	private GetMsgState mGetMsgState;
	/**
	 * Only the first new message received and the first successful send in this screen get a
	 * start_date, which the adapter shows as a time label.
	 */
	private boolean mIsFirstGetMsg;
	private boolean mIsFirstSendMsg;
	
	private XListView mListView;
	private int mLastIndex;
	private int mLastTop;
	private boolean mIsInput;
	private XListView.LoadMoreState mState;
	private EmojiLogic mEmojiLogic;
	/**
	 * Offset into the local history for the next page; it advances by the page size each time a
	 * page loads.
	 */
	private int mHistoryIndex ;
	
	private enum GetMsgState{
		None,
		Getting,
		Geted
	}
	
	@SuppressLint("ResourceAsColor")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		mDatas = new ArrayList<Object>();
		mIsSending = false;
		mGetMsgState = GetMsgState.None;
		mIsFirstGetMsg = true;
		mIsFirstSendMsg = true;
		mLastIndex = 0;
		mLastTop = 0;
		mIsInput = false;
		mHistoryIndex = 0;
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		mFriendName = bundle.getString("fname");
		mFuid = bundle.getString("fuid");
		
		mToEText = (EditText)this.findViewById(R.id.chatInput);
		mEmojiLogic = new EmojiLogic(mToEText, this);
		View undoBtn = this.findViewById(R.id.undoBtn);
		undoBtn.setOnClickListener(this);
		mListView = (XListView)this.findViewById(R.id.myChatlist);
		
		TextView fTextView = (TextView)this.findViewById(R.id.friendName);
		fTextView.setText(mFriendName);
		
		createHandler();
		createGetMsgHandler();
		if(Integer.parseInt(mFuid)==0){//如果是系统消息
			this.findViewById(R.id.chatInputLo).setVisibility(View.GONE);		
			this.findViewById(R.id.friendInfoBtn).setVisibility(View.GONE);
		}else{
			this.findViewById(R.id.emojiBtn).setOnClickListener(this);
			this.findViewById(R.id.sendMsgBtn).setOnClickListener(this);
			mToEText.setOnClickListener(this);
			this.findViewById(R.id.friendInfoBtn).setOnClickListener(this);
			RequestManager.getuserinfo(mNetMsgHandler,mFuid);
			
			mToEText.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start,int before, int count) {
					// count is the number of characters just inserted, so any deletion counts as
					// stopping: backspacing "abc" to "ab" gives count 0 and sends input status 0,
					// while typing sends status 1 once.
					if(count == 0){
						cancelInput();
					}else{
						sendInput();
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {

				}
       		});
		}
		
		resetRedPoint();//第一次联系人，先将红点重置
		// The first history page goes in before the first showMsgList, so polled messages, which
		// are appended, come after it.
		getHistoryMsgFromLocal();	
		showMsgList();
		
		GlobalStats.Stats(mNetMsgHandler, GlobalStats.EventType.Chat);
	}
	
	private void resetRedPoint() {
		MyMsgInfo data = FriendManager.mMyFriends.mMap.get(mFuid);
		if(data!=null){
			data.msgcount = 0;
			FriendManager.UpdateMsgInfo(data);
		}					
		
	}

	/**
	 * Duplicates are matched on msgid and date together. A null message counts as contained, so
	 * callers skip it.
	 */
	private boolean isContain(FMessage msg) {
		boolean ret = true;
		if(msg == null)
			return ret;
		// Every element is cast to FMessage, so mDatas must hold only FMessage objects.
		for(int i = 0; i < mDatas.size(); i++){
			FMessage item = (FMessage) mDatas.get(i);
			if(item.msgid == msg.msgid && item.date == msg.date){
				return ret;
			}
		}		
		return !ret;
	}
	
	private void getHistoryMsgFromLocal() {
		ArrayList<FMessage> list = FriendManager.GetChatHistory(mFuid, mHistoryIndex);
		// Counted before duplicates are skipped, so a page whose messages are already shown still
		// moves the offset on.
		mHistoryIndex+=list.size();
		for(int i=0;i<list.size();i++){
			FMessage msg = list.get(i);
			// Each message is inserted at the front, so a page [a, b, c] ends up as c, b, a ahead
			// of the rows already loaded.
			if (!isContain(msg))
				mDatas.add(0, msg);
		}
		// A toast appears only for an empty page after at least one page has loaded; an empty
		// history on opening stays silent because the offset is still 0.
		if((list==null || list.size() ==0) && mHistoryIndex!=0){
			AppUtils.CreateToast(this, "没有更早的消息");
		}
		mState = XListView.LoadMoreState.None;
	}

	private void createGetMsgHandler(){	
		mGetMsgRunnable = new Runnable(){
			@Override
			public void run(){
				// Rescheduling comes first, so the poll keeps ticking every 5000 ms even while a
				// request is outstanding; those ticks then do nothing.
				mGetMsgHandler.postDelayed(this, 5000);
				if(mGetMsgState == GetMsgState.None){
					mGetMsgState = GetMsgState.Getting;
					RequestManager.getmsg(mNetMsgHandler,Integer.parseInt(mFuid));
				}
			}
		};		
		mGetMsgHandler = new Handler();
      	// The first poll runs on the next main-loop turn, not after 5 seconds.
      	mGetMsgHandler.post(mGetMsgRunnable);
	}
	
	private void createHandler(){
		mNetMsgHandler = new NetMsgHandler(this){
			@Override
			protected void onHandleMsg(Message msg) throws InstantiationException, IllegalAccessException, ClassNotFoundException, JSONException{
				// msg.what picks the request type; replies of other types are ignored.
				if(msg.what == MsgManager.id_getuserinfo){
					handleGetUserInfo(msg);
				}
				else if(msg.what == MsgManager.id_sendmsg){
					handleSendMsg(msg);
				}else if(msg.what == MsgManager.id_getmsg){
					handleGetMsg(msg);
				}else if(msg.what == MsgManager.id_setmsgread){
					handleSetMsgRead(msg);
				}
			}
			
			@Override
			protected void onHandleExp(Message msg) {
				// Any network failure frees polling and clears the typing label. A failed sendmsg
				// marks its pending message failed (send_State 1) and saves it, so it shows a resend
				// button.
				mGetMsgState = GetMsgState.None;
				setInputStatus(0);
				if(msg.what == MsgManager.id_sendmsg){
					if(mFMessage != null && mIsSending && mFMessage.send_State == 0){
						mFMessage.send_State = 1;//发送失败了
						FriendManager.SaveChatHistory(mFuid, mFMessage);
					}
					mFMessage = null;				
					mIsSending = false;
				}
				showMsgList();
			}
			@Override
			protected void onBeforeHandle(Message msg) {
			}
		};
	}
	
	private void handleSetMsgRead(Message msg) throws InstantiationException, IllegalAccessException, ClassNotFoundException, JSONException {
		// A successful poll leaves the state at Geted until this reply, so the next poll waits for
		// the read acknowledgement.
		mGetMsgState = GetMsgState.None;
		NetResponseResult ret = BaseActivity.ParseResponseResult(msg);
		if(ret.code != NetResponseResult.Result_E.Ok){
			AppUtils.CreateToast(this, ret.message);
		}
	}

	private void handleGetUserInfo(Message msg)	throws InstantiationException, IllegalAccessException, ClassNotFoundException, JSONException{
		String response = (String)msg.obj;
		// A null or empty reply adds no user.
		if((response!=null) && !response.isEmpty()){
			UserInfo user = (UserInfo) AppUtils.ParseJsonObject("com.jalvaro.taoshu.UserInfo", new JSONObject(response));		
			FriendManager.Add(user);
		}
	}
	
	private void handleSendMsg(Message msg) throws JSONException {
		JSONObject jsonObject = new JSONObject((String)msg.obj);
		int code = jsonObject.getInt("code");
		// Only code 0 counts as success.
		NetResponseResult.Result_E result = (code == 0 ? NetResponseResult.Result_E.Ok : NetResponseResult.Result_E.Error);
		String message = jsonObject.getString("message");
		// An error reply, or one without msgid, goes to onHandleExp while mIsSending is still set,
		// so the message is saved as failed and shows its resend button.
		if(result != NetResponseResult.Result_E.Ok){
			AppUtils.CreateToast(this, message);
			mNetMsgHandler.onHandleExp(msg);
			return;
		}
		int msgid = jsonObject.getInt("msgid"); 		
		// Cleared before the mFMessage check, so a reply with no pending message still frees
		// sending.
		mIsSending = false;
		if(mFMessage == null)
			return;
		mFMessage.msgid = msgid;
		// Only the first successful send in this screen stamps the current time in seconds; later
		// sends get 0 and show no time label.
		mFMessage.start_date = (int) (this.mIsFirstSendMsg ? (System.currentTimeMillis()/1000) : 0);
		if(this.mIsFirstSendMsg){
			mIsFirstSendMsg = false;
		}
		// a previously failed message was resent successfully
		if(mFMessage.send_State == 1){
			// It was already saved when it failed, so the stored entry is updated rather than
			// saved again, and the rebuild hides its resend button.
			mFMessage.send_State = 0;
			showMsgList();
			FriendManager.UpdateChatHistory(mFuid, mFMessage);
		}else{
			FriendManager.SaveChatHistory(mFuid, mFMessage);
		}
		mFMessage = null;
	}
	private void handleGetMsg(Message msg) throws InstantiationException, IllegalAccessException, ClassNotFoundException, JSONException {
		mGetMsgState = GetMsgState.Geted;
		String response = (String)msg.obj;
		if((response!=null) && !response.isEmpty()){
			FMessages fms = (FMessages) AppUtils.ParseJsonObject("com.jalvaro.taoshu.FMessages", new JSONObject(response));
			if(fms != null){
				// A status of 1 replaces the friend name with the typing label; any other value
				// restores the name.
				setInputStatus(fms.status);
			}
			if(fms == null || fms.item==null || fms.item.length==0){
				mGetMsgState = GetMsgState.None;
				return;
			}
			
			for(int i=0;i< fms.item.length;i++){
				// A message already shown (its setmsgread failed, so the poll returns it again) is
				// neither added nor saved twice.
				if(isContain(fms.item[i]))
					continue;
				mDatas.add(fms.item[i]);
				// Only the first new message gets its date as a time label; in the system channel
				// the next step stamps every message.
				fms.item[i].start_date = (mIsFirstGetMsg ? fms.item[i].date : 0);	
				
				if(mFuid.equals("0"))
				{
					fms.item[i].start_date = fms.item[i].date;
				}
				// Incoming messages are stored with fuid set to the current user's own uid, taken from
				// DataManager (0 if missing).
				fms.item[i].fuid = String.valueOf(DataManager.TryGetMyUid(0));
				FriendManager.SaveChatHistory(mFuid, fms.item[i]);
				
				if(this.mIsFirstGetMsg){
					this.mIsFirstGetMsg = false;
				}
			}
			// startId and endId come from the whole batch, skipped duplicates included, so
			// setmsgread covers those too.
			int startId = fms.item[0].msgid;
			int endId = fms.item[fms.item.length-1].msgid;
			Integer.parseInt(fms.item[0].fuid);
			RequestManager.setmsgread(mNetMsgHandler, Integer.parseInt(mFuid),startId,endId);
			showMsgList();
		}else{
			mGetMsgState = GetMsgState.None;
		}		
	}

	@Override
	public void onClick(View v) {
		
		// Every click goes to EmojiLogic first, whatever the view.
		mEmojiLogic.onClick(v);
		
		switch(v.getId()){
			case R.id.emojiBtn:
				setEmojiInputState();
				break;
			case R.id.undoBtn:
				resetInputStatus();//如果正在输入，通知服务器取消input				
				// Polling is stopped before finish so it does not keep firing after leaving;
				// onDestroy repeats the same null-checked stop.
				if(mGetMsgHandler!=null){//Stop get msg handler 
					mGetMsgHandler.removeCallbacks(mGetMsgRunnable);
					mGetMsgRunnable = null;
					mGetMsgHandler = null;
				}
				this.finish();
				break;
			case R.id.friendInfoBtn:
				gotoFriendBookshelfActivity(mFriendName,mFuid);
				break;
			case R.id.chatInput:
				View emojiLayout = this.findViewById(R.id.emojiLayout);
				emojiLayout.setVisibility(View.GONE);
				
				AppUtils.ShowKeyboard(mToEText);
				break;
			case R.id.sendMsgBtn:
				String msg = mToEText.getText().toString();
				// Clearing the field fires onTextChanged with count 0, which already sends the
				// stop-typing status; empty text is never sent.
				mToEText.setText("");
				if((msg!=null) && !msg.isEmpty())
					sendMsg(msg);				
				break;				
		}
	}
		
	/**
	 * Resends the same FMessage object already in mDatas, which keeps its send_State of 1 until
	 * the reply; typing status 0 is sent regardless of mIsInput.
	 */
	public void ResendMsg(FMessage fmsg) {
		if(fmsg == null||mIsSending){//只允许一个未发送成功的消息
			return;
		}
			
		mIsSending = true;
		mFMessage = fmsg;
		RequestManager.sendmsg(mNetMsgHandler,Integer.parseInt(mFuid), mFMessage.content);
		forceResetInputStatus();
	}
	
	private void sendMsg(String msg) {
		if(mIsSending)//只允许一个未发送成功的消息
			return;
		mIsSending = true;
		// The new message is shown at the end of mDatas before the server answers; its fuid is the
		// friend's, so the adapter puts it in the user's own column.
		mFMessage = new FMessage();
		mFMessage.fuid = mFuid;
		mFMessage.content = msg;
		// Seconds since the epoch, the same unit as start_date.
		mFMessage.date = (int) (System.currentTimeMillis()/1000);

		mFMessage.head_url = DataManager.myinfo.headurl;
		
		mDatas.add(mFMessage);
		RequestManager.sendmsg(mNetMsgHandler,Integer.parseInt(mFuid), msg);
		
		cancelInput();//发送消息时，取消input
		showMsgList();
	}

	@Override
	protected void onDestroy() {
		// However the screen goes (rotation, the system finishing it), its polling stops with it.
		if(mGetMsgHandler!=null){//Stop get msg handler 
			mGetMsgHandler.removeCallbacks(mGetMsgRunnable);
			mGetMsgRunnable = null;
			mGetMsgHandler = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open emoji panel and is consumed; otherwise it clears the typing
		// status, stops polling and lets the default handling close the screen.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			View emojiLayout = this.findViewById(R.id.emojiLayout);
			if(emojiLayout.getVisibility() == View.VISIBLE){
				emojiLayout.setVisibility(View.GONE);
				return true;
			}
			
			resetInputStatus();	
			
			if(mGetMsgHandler!=null){//Stop get msg handler 
				mGetMsgHandler.removeCallbacks(mGetMsgRunnable);
				mGetMsgRunnable = null;
				mGetMsgHandler = null;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void setEmojiInputState() {
		View emojiLayout = this.findViewById(R.id.emojiLayout);
		int state = emojiLayout.getVisibility();
		// Toggles the panel and the keyboard opposite each other, so only one of them is up at a
		// time.
		if(state == View.GONE){
			emojiLayout.setVisibility(View.VISIBLE);
			AppUtils.HideKeyboard(mToEText); // 隐藏输入法
			mToEText.requestFocus();
		}else{
			emojiLayout.setVisibility(View.GONE);
			AppUtils.ShowKeyboard(mToEText);
		}		
	}	

	private void gotoFriendBookshelfActivity(String fname,String fuid){
		if(fname == null || fname.isEmpty()){
			Debug.LogError("fname == null or empty");
			return;
		}
		// The system channel, fuid 0, has no bookshelf to open.
		if(Integer.parseInt(mFuid) == 0){
			Debug.LogError("fuid == 0");
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putString("fname",fname);	
		bundle.putString("fuid", fuid);	
		Intent intent = new Intent(this, FriendBookshelfActivity.class);
		intent.putExtras(bundle );	
		startActivity(intent);
	}
	
	

	private void showMsgList() {
		// With nothing loaded, no adapter is set.
		if (mDatas.size() == 0)
			return;
		ArrayList<Object> tmpDatas = mDatas;
		// The system channel gets a reversed copy, so the last row of mDatas shows first; other
		// chats share mDatas itself with the adapter.
		if (Integer.parseInt(mFuid) == 0) {
			tmpDatas = new ArrayList<Object>();
			for (int i = mDatas.size() - 1; i >= 0; i--) {
				FMessage msg = (FMessage) mDatas.get(i);
				tmpDatas.add(msg);
			}
		}
		// The adapter is rebuilt on every change rather than notified, which resets the scroll
		// position; onRefresh saves and restores it around this call.
		mAdapter = new ChatListAdapter(this, tmpDatas);
		mAdapter.SetIsSystemChannel(mFuid.equals("0"));
		mListView.setAdapter(mAdapter);
		mListView.setCacheColorHint(0);

		mListView.setXListViewListener(this);

		// Pulling down loads older history through onRefresh; loading more at the bottom is off.
		mListView.setPullRefreshEnable(true);
		mListView.setPullLoadEnable(false);
	}
	

	@Override
	public void onRefresh() {
		if (mState == XListView.LoadMoreState.Loading) {
			return;
		}
		// The position is saved before the rebuild and restored after it.
		getListViewCurPosition();
		getHistoryMsgFromLocal();
		showMsgList();
		mListView.stopRefresh();
		mListView.setSelectionFromTop(mLastIndex, mLastTop);
		
	}

	@Override
	public void onLoadMore() {
		
	}
	
	private void getListViewCurPosition() {
		if (mListView != null) {
			mLastIndex = mListView.getFirstVisiblePosition();
			View v = mListView.getChildAt(0);
			// Pixel offset of the first visible row, 0 when the list has no children.
			mLastTop = (v == null) ? 0 : v.getTop();
		}
	}
	
	private void setInputStatus(int status) {
		TextView friendName = (TextView) this.findViewById(R.id.friendName);
		if(status == 1){
			friendName.setText("对方正在输入...");
		}else{
			friendName.setText(mFriendName);
		}
	}
	
	private void resetInputStatus(){
		// Sends stop-typing without clearing mIsInput; it is called only when leaving the screen.
		if(mIsInput){
			RequestManager.sendinput(mNetMsgHandler, Integer.parseInt(mFuid), 0);
		}
	}	
	
	private void sendInput() {	
		// The flag makes sure only one sendinput goes out per start or stop of typing.
		if(!mIsInput){
			mIsInput = true;
			RequestManager.sendinput(mNetMsgHandler, Integer.parseInt(mFuid), 1);
		}
	}	
	
	private void cancelInput() {
		if(mIsInput){
			mIsInput = false;			
			RequestManager.sendinput(mNetMsgHandler, Integer.parseInt(mFuid), 0);
		}		
	}
	
	/**
	 * Unlike resetInputStatus, this sends status 0 whatever mIsInput is.
	 */
	private void forceResetInputStatus(){
		RequestManager.sendinput(mNetMsgHandler, Integer.parseInt(mFuid), 0);
	}
}
