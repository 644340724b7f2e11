/*
 * Binds a list of MyBookLineItem to rows of the my_credit_list_item layout. Each row shows the
 * borrower name, the lend time formatted by AppUtils.toTimes, and a location. Rows are reused
 * through a CreditInfoView holder kept in the view tag, so findViewById runs only when a row is
 * first inflated.
 */
package com.jalvaro.taoshu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class MyBookLineListAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<MyBookLineItem> list = new ArrayList<MyBookLineItem>();

	public MyBookLineListAdapter(Context context,
			ArrayList<MyBookLineItem> list) {
		this.context = context;
		// The caller's list is kept by reference, so changes to it show after
		// notifyDataSetChanged.
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it is not stable if the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MyBookLineItem data = list.get(position);
		CreditInfoView view = null;
		// A new row is inflated only when there is no recycled view; a recycled view carries its
		// holder in the tag.
		if (convertView == null) {
			view = new CreditInfoView();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.my_credit_list_item, parent, false);
			view.contentTV = (TextView) convertView
					.findViewById(R.id.creditContent);
			view.dateTV = (TextView) convertView.findViewById(R.id.creditDate);
			view.valueTV = (TextView) convertView.findViewById(R.id.creditValue);
			convertView.setTag(view);

		} else {
			view = (CreditInfoView) convertView.getTag();
		}

		view.contentTV.setText(data.borw_name);
		// lend_time is passed to AppUtils.toTimes as a decimal string.
		view.dateTV.setText(AppUtils.toTimes(String.valueOf(data.lend_time)));
		String location = getLocationDesc(data.borw_local);
		view.valueTV.setText(location);

		return convertView;
	}

	private String getLocationDesc(String l) {
		// A null or empty location shows a fixed placeholder text.
		if (l == null || l.isEmpty()) {
			return "未知城市";
		}
		return l;
	}

	class CreditInfoView {
		TextView contentTV;
		TextView dateTV;
		TextView valueTV;
	}
}
