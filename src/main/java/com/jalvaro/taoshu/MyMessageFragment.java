/*
 * Shows the friend conversation list with unread counts and keeps it current by polling. When the
 * user is logged in, Init fills mDatas from FriendManager's map, sorts it newest first, paints the
 * menu red points and starts a runnable that reposts itself every 5 seconds. Each poll runs a
 * state machine over a time window: None starts a getusermsg request, replies are merged into
 * mDatas page by page, and when the pages end a delusermsg request closes the window. A successful
 * delete moves the window start forward and saves it. UnInit stops the loop, frees the network
 * view and restarts NotificationService.
 */
package com.jalvaro.taoshu;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import me.maxwin.view.XListView;

import org.json.JSONException;
import org.json.JSONObject;

public class MyMessageFragment extends BaseFragment
{
	/**
	 * Polling phases: None means idle so a tick may start a round, Begin means the first page is
	 * pending, Geting means a later page is pending, and Del means the delete of the fetched
	 * window is pending.
	 */
	private enum State_E
	{
		None,
		Begin,
		Geting,
		Del
	};
	
	private View mFragmentView;
	private XListView mListView;
	private MyMessageListAdapter mAdapter;
	private ArrayList<MyMsgInfo> mDatas;
	private State_E mState;
	/**
	 * Sent as the offset of the next page; reset to 0 when the delete is sent or a network error
	 * occurs.
	 */
	private int mRealGetSize;// 真实获取的个数，只通过getusermsg接口获取的个数
	/**
	 * Start of the polling window in seconds, loaded from the saved user info and moved to
	 * mEndGetUserMsg only after a successful delete.
	 */
	private int mBeginGetUserMsg;
	/**
	 * End of the window, set once per round when polling begins and reused for every page and for
	 * the delete of that round.
	 */
	private int mEndGetUserMsg;
	/**
	 * Captured in onResume and reapplied by showMyFriends so that rebuilding the adapter keeps the
	 * scroll position; reset to 0 after a delete.
	 */
	private int mLastIndex;// 记录的首个可见位置
	private int mLastTop;// 首个可见项的顶部偏移
	private Handler mGetMsgHandler;
	private Runnable mGetMsgRunnable;
	private NetworkStateView mNetworkStateView;
	private NotificationListener mNotificationListener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mDatas = new ArrayList<MyMsgInfo>();
		mLastIndex = mLastTop = 0;
		mFragmentView = inflater.inflate(R.layout.fragment_msg, null);
		return mFragmentView;
	}
	
	@Override
	public void Init(BaseActivity activity)
	{
		super.Init(activity);
		// Paused while this list is active and restarted in UnInit, while this fragment polls
		// messages itself.
		NotificationService.Pause();

		mState = State_E.None;
		mRealGetSize = 0;
		mListView = (XListView) mBaseActivity.findViewById(R.id.mymessagelist);
		mListView.setPullRefreshEnable(false);
		mListView.setPullLoadEnable(false);

		View view = mBaseActivity.findViewById(R.id.mainAddBtn);
		view.setOnClickListener(this);
		view.setVisibility(View.VISIBLE);

		if (DataManager.Islogined())
		{
			// Polling resumes from where the last successful delete left the window.
			mBeginGetUserMsg = DataManager.myinfo.startGetUserMsg;
			// 读取好友并按时间排序
			Iterator<Map.Entry<String, MyMsgInfo>> iter = FriendManager.mMyFriends.mMap.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry<String, MyMsgInfo> entry = iter.next();
				MyMsgInfo mmi = entry.getValue();
				// Rows whose fuid is already listed, and null values, are skipped, so each fuid
				// appears once.
				if (!isContain(mmi))
				{
					mDatas.add(mmi);
				}
			}

			MyMsgInfoSortComparator comp = new MyMsgInfoSortComparator();
			Collections.sort(mDatas, comp);
			showMyFriends();

			initRedPoint();

			createGetMsgHandler();

			mNetworkStateView = new NetworkStateView();
			mNetworkStateView.Start(mFragmentView);
			mNetworkStateView.SetLineInVisible(mDatas.size() > 0);
		}
		else
		{
			// 显示空
			showEmpty();
		}
	}
	
	/**
	 * Paints the red points from the stored counts, then registers a listener only once so later
	 * notifications repaint them; UnInit removes it.
	 */
	private void initRedPoint()
	{
		setRedPoint(DataManager.myinfo.mNotificationMsg);

		if (mNotificationListener == null)
		{
			mNotificationListener = new NotificationListener() {
				@Override
				public void onGetMsg(NotificationMsg msg)
				{
					setRedPoint(msg);
				}
			};
			NotificationService.SetListener(mNotificationListener);
		}
	}

	private void setRedPoint(NotificationMsg msg)
	{
		BaseActivity.SetRedPoint((TextView)mBaseActivity.findViewById(R.id.borrowRedPoint), msg.expire, true);
		BaseActivity.SetRedPoint((TextView)mBaseActivity.findViewById(R.id.myBooksRedPoint), msg.book, true);
		BaseActivity.SetRedPoint((TextView)mBaseActivity.findViewById(R.id.mysellRedPoint), msg.sell, true);
		BaseActivity.SetRedPoint((TextView)mBaseActivity.findViewById(R.id.myOrdersRedPoint), msg.order, true);
	}
	
	@Override
	public void onClick(View v)
	{
		if (!DataManager.Islogined())
		{
			AppUtils.GotoLoginActivity(mBaseActivity);
		}
		else
		{
			switch (v.getId())
			{
				case R.id.mainAddBtn:
				{
					AppUtils.GotoActivity(mBaseActivity, InviteFriendActivity.class);
					break;
				}

				default:
					break;
			}
		}
	}

	@Override
	public void UnInit()
	{
		super.UnInit();
		NotificationService.Start();
		
		// Removing the callbacks ends the loop; otherwise the runnable would keep reposting itself
		// after the fragment is gone.
		if (mGetMsgHandler != null)
		{
			mGetMsgHandler.removeCallbacks(mGetMsgRunnable);
			mGetMsgRunnable = null;
			mGetMsgHandler = null;
		}
		if (mNetworkStateView != null)
		{
			mNetworkStateView.Destroy();
			mNetworkStateView = null;
		}
		NotificationService.RemoveListener(mNotificationListener);
	}
	
	private void createGetMsgHandler()
	{
		mGetMsgRunnable = new Runnable() {
			@Override
			public void run()
			{
				// Reposting first keeps the 5-second tick alive whether or not a request starts; a
				// new round starts only once the previous one has returned to None.
				mGetMsgHandler.postDelayed(this, 5*1000);
				if (mState == State_E.None && DataManager.myinfo != null && DataManager.myinfo.isValid())
				{
					mState = State_E.Begin;
					// The window end is the current time in whole seconds, e.g. 12345678 ms gives
					// 12345.
					mEndGetUserMsg = (int)(System.currentTimeMillis()/1000);
					RequestManager.getusermsg(mBaseActivity.mNetHandler, mBeginGetUserMsg, mEndGetUserMsg, mRealGetSize);
				}
			}
		};
		mGetMsgHandler = new Handler();
		mGetMsgHandler.post(mGetMsgRunnable);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		if (mIsActive)
		{
			MyMsgInfoSortComparator comp = new MyMsgInfoSortComparator();
			Collections.sort(mDatas, comp);
			// The scroll position must be read before showMyFriends sets a new adapter, because
			// setting an adapter resets the list's scroll.
			getListViewCurPosition();
			showMyFriends();
		}
	}
	
	@Override
	public void onBeforeHandleNetMsg(Message msg)
	{
	}
	
	@Override
	public void onHandleNetMsg(Message msg) throws Fragment.InstantiationException, IllegalAccessException, ClassNotFoundException, JSONException
	{
		if (msg.what == MsgManager.id_getusermsg)
		{
			handleGetUserMsg(msg);
		}
		else if (msg.what == MsgManager.id_delusermsg)
		{
			handleDelUserMsg(msg);
		}
	}
	
	@Override
	public void onHandleNetExp(Message msg)
	{
		// Any network exception ends the round and clears the offset; the window start is
		// unchanged, so the next tick fetches the same range again.
		mState = State_E.None;
		mRealGetSize = 0;
	}
	
	@Override
	public void onNetErrorClicked()
	{

	}
	
	private void handleDelUserMsg(Message msg)
	{
		mState = State_E.None;
		NetResponseResult ret = BaseActivity.ParseResponseResult(msg);
		if (ret.code == NetResponseResult.Result_E.Ok)
		{
			// Moving the window start to the end and saving it makes later polls ask only for
			// newer messages; on failure the start stays put and the same range is fetched again.
			mBeginGetUserMsg = mEndGetUserMsg;
			DataManager.myinfo.startGetUserMsg = mEndGetUserMsg;
			AppUtils.SaveObj(mBaseActivity, "people", DataManager.myinfo);
			
			MyMsgInfoSortComparator comp = new MyMsgInfoSortComparator();
			Collections.sort(mDatas, comp);
			
			// Scroll goes back to the top so the newest conversations, sorted first, are in view.
			mLastIndex = mLastTop = 0;
			showMyFriends();
		}
		else
		{
			AppUtils.CreateToast(mBaseActivity, ret.message);
		}
	}
	
	private void handleGetUserMsg(Message msg) throws Fragment.InstantiationException, IllegalAccessException, ClassNotFoundException, JSONException
	{
		String response = (String)msg.obj;
		if (response == null)
		{
			mState = State_E.None;
		}
		else
		{
			try
			{
				MyMsgInfos myMsgInfos = (MyMsgInfos)AppUtils.ParseJsonObject("com.jalvaro.taoshu.MyMsgInfos", new JSONObject(response));
				// An empty first page means nothing new, so the round ends with no delete; an
				// empty later page still falls through to the delete below.
				if (mState == State_E.Begin && (myMsgInfos == null || myMsgInfos.item == null || myMsgInfos.item.length == 0))
				{
					mState = State_E.None;
				}
				else
				{
					mState = State_E.Del;
					
					if (myMsgInfos != null && myMsgInfos.item != null && myMsgInfos.item.length != 0)
					{
						for (int i = 0; i < myMsgInfos.item.length; ++i)
						{
							MyMsgInfo item = myMsgInfos.item[i];
							// 个数不为0的情况下
							if (item.msgcount != 0 && item.content != null && !item.content.isEmpty())
							{
								FriendManager.UpdateMsgInfo(item);
								updateDatas(item);
							}
						}
						mRealGetSize += myMsgInfos.item.length;
						// A page whose length is a multiple of 10 is taken as full and the next
						// page is requested; e.g. pages of 10 and then 3 use offsets 0 and 10, and
						// the delete follows after 13 items.
						mState = myMsgInfos.item.length%10 == 0 ? State_E.Geting : State_E.Del;
					}

					if (mState == State_E.Del)
					{
						mRealGetSize = 0;
						RequestManager.delusermsg(mBaseActivity.mNetHandler, mBeginGetUserMsg, mEndGetUserMsg);
					}
					else if (mState == State_E.Geting)
					{
						RequestManager.getusermsg(mBaseActivity.mNetHandler, mBeginGetUserMsg, mEndGetUserMsg, mRealGetSize);
					}
				}
			}
			catch (java.lang.InstantiationException e)
			{
				e.printStackTrace();
				mState = State_E.None;
			}
		}
	}
	
	/**
	 * Merges one fetched item by fuid: an existing row has its display fields overwritten in
	 * place, otherwise the item is appended. Order is not changed here; sorting happens on resume
	 * or after a delete.
	 */
	private void updateDatas(MyMsgInfo msgInfo)
	{
		if (msgInfo != null)
		{
			int i = 0;
			boolean isFind = false;
			for (; i < mDatas.size(); ++i)
			{
				MyMsgInfo info = mDatas.get(i);
				if (info.fuid == msgInfo.fuid)
				{
					info.msgcount = msgInfo.msgcount;
					info.content = msgInfo.content;
					info.msgid = msgInfo.msgid;
					info.date = msgInfo.date;
					info.username = msgInfo.username;
					info.headurl = msgInfo.headurl;
					isFind = true;
					break;
				}
			}
			
			if (!isFind)
			{
				mDatas.add(msgInfo);
			}
			// The shown list reads mDatas, so it must hear of the change now, not only after the
			// delete succeeds.
			if (mAdapter != null)
			{
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Builds a new adapter on mDatas on each call and restores the saved scroll; an empty list
	 * shows the empty layout instead.
	 */
	private void showMyFriends()
	{
		if (mDatas.size() == 0)
		{
			showEmpty();
		}
		else
		{
			mBaseActivity.findViewById(R.id.msgEmptyLayout).setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);

			mAdapter = new MyMessageListAdapter(mBaseActivity, mDatas);
			mListView.setAdapter(mAdapter);
			mListView.setCacheColorHint(0);
			mListView.setSelectionFromTop(mLastIndex, mLastTop);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					if (mDatas == null || mDatas.size() == 0)
					{
						return;
					}
					// Positions are shifted by one from mDatas, so position 1 reads mDatas[0].
					MyMsgInfo data = mDatas.get(position - 1);
					if (data != null)
					{
						// Clearing the count before opening the chat updates this row, the stored
						// friend info and the main red point.
						data.msgcount = 0;
						mAdapter.notifyDataSetChanged();
						FriendManager.UpdateMsgInfo(data);
						resetMainRedPoint();
						AppUtils.gotoChatActivity(mBaseActivity, data.username, data.fuid);
					}
				}
			});
		}
	}
	
	/**
	 * Sums the unread counts of all rows; the message badge is cleared and saved only when the
	 * total is zero, and any other total leaves it as it is.
	 */
	private void resetMainRedPoint()
	{
		int unReadMsgCount = 0;
		for (int i = 0; i < mDatas.size(); ++i)
		{
			MyMsgInfo info = mDatas.get(i);
			unReadMsgCount += info.msgcount;
		}
		
		if (unReadMsgCount == 0)
		{
			DataManager.myinfo.mNotificationMsg.msg = 0;
			BaseActivity.SetRedPoint((TextView) mBaseActivity.findViewById(R.id.msgRedPoint), unReadMsgCount, false);
			AppUtils.SaveObj(MainApplication.scontext, "people", DataManager.myinfo);
		}
	}
	
	private void getListViewCurPosition()
	{
		if (mListView != null)
		{
			mLastIndex = mListView.getFirstVisiblePosition();
			// The first child's top, which is negative when that row is partly scrolled off (e.g.
			// -20), lets setSelectionFromTop restore the exact pixel offset; 0 is used when no row
			// is laid out.
			View v = mListView.getChildAt(0);  
            mLastTop = (v == null) ? 0 : v.getTop();
		}
	}
	
	/**
	 * Null counts as already present, so callers never add it.
	 */
	private boolean isContain(MyMsgInfo msgInfo)
	{
		if (msgInfo != null)
		{
			for (int i = 0; i < mDatas.size(); ++i)
			{
				MyMsgInfo info = mDatas.get(i);
				if (info.fuid == msgInfo.fuid)
				{
					return true;
				}
			}
		}
		else
		{
			return true;
		}

		return false;
	}
	
	private void showEmpty()
	{
		mListView.setVisibility(View.GONE);
		mBaseActivity.findViewById(R.id.msgEmptyLayout).setVisibility(View.VISIBLE);
		mBaseActivity.findViewById(R.id.emptycontent).setVisibility(View.VISIBLE);

		((TextView)mBaseActivity.findViewById(R.id.emptycontenttext1)).setText("当前消息为空");
		((TextView)mBaseActivity.findViewById(R.id.emptycontenttext2)).setText("去右上角邀请好友,一起读书吧!");
	}
}
