/*
 * Binds each MyMsgInfo row to the message list item layout: portrait, name, the last message with
 * emoji spans, a date and an unread badge. Each row's views are looked up once and cached in a
 * MyMsgView tag for reuse when the row is recycled. The adapter keeps the caller's list reference,
 * so changes to that list show after notifyDataSetChanged.
 */
package com.jalvaro.taoshu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class MyMessageListAdapter extends BaseAdapter
{

	private ArrayList<MyMsgInfo> list = new ArrayList<MyMsgInfo>();
	private Context context;

	public MyMessageListAdapter(Context context, ArrayList<MyMsgInfo> list)
	{
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount()
	{
		return list.size();
	}

	@Override
	public Object getItem(int position)
	{
		return list.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Ids are positions, so they change whenever the list is re-sorted.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		MyMsgInfo data = list.get(position);
		MyMsgView myMsgView = null;
		if (convertView == null)
		{
			myMsgView = new MyMsgView();
			convertView = LayoutInflater.from(context).inflate(R.layout.my_message_list_item, parent, false);
			myMsgView.mPortrait = (ImageView) convertView.findViewById(R.id.myMsgPortrait);
			myMsgView.mFriendName = (TextView) convertView.findViewById(R.id.myMsgFriendName);
			myMsgView.mLastMsg = (TextView) convertView.findViewById(R.id.myMsgLastMsg);
			myMsgView.mRedPoint = (TextView) convertView.findViewById(R.id.friendMsgRedPoint);
			myMsgView.mDate = (TextView) convertView.findViewById(R.id.myMsgDate);
			convertView.setTag(myMsgView);
		}
		else
		{
			myMsgView = (MyMsgView) convertView.getTag();
		}

		// A fuid of 0 gets the launcher icon; other rows take a portrait resource derived from
		// headurl.
		if (data.fuid == 0)
		{
			myMsgView.mPortrait.setBackgroundResource(R.drawable.ic_launcher);
		}
		else
		{
			myMsgView.mPortrait.setBackgroundResource(AppUtils.GetPortraitId(data.headurl));
		}

		myMsgView.mFriendName.setText(data.username);
		
		// The date is hidden first so a recycled row does not keep a previous item's date; it
		// shows again only when this item's date is nonzero.
		myMsgView.mLastMsg.setVisibility(View.INVISIBLE);
		myMsgView.mDate.setVisibility(View.INVISIBLE);
		String content = data.content;
		if (content == null || content.isEmpty())
		{
			content = "没有谁是一座孤岛";
		}
		
		myMsgView.mLastMsg.setVisibility(View.VISIBLE);
		// 13 times MainApplication.sDensity, truncated, is the emoji size; e.g. 1.5 gives 19.
		int size = (int) (MainApplication.sDensity * 13);
		EmojiLogic.SpanMyMessage(myMsgView.mLastMsg, content, size);
		if (data.date != 0)
		{
			myMsgView.mDate.setVisibility(View.VISIBLE);
			myMsgView.mDate.setText(AppUtils.GetSuitDateOrTime(data.date));
		}

		BaseActivity.SetRedPoint(myMsgView.mRedPoint, data.msgcount, true, false);

		return convertView;
	}

	/**
	 * Holds one row's child views and is stored as that row's tag, so getView skips repeated
	 * findViewById calls.
	 */
	class MyMsgView
	{
		ImageView mPortrait;
		TextView mFriendName;
		TextView mLastMsg;
		TextView mRedPoint;
		TextView mDate;
	}

}
