/*
 * Shows each MyCreditItem as a row of text, formatted date and value, reusing row views through a
 * CreditInfoView holder kept in the row tag.
 */
package com.jalvaro.taoshu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class  MyCreditListAdapter extends BaseAdapter {
	
	private Context context;
	/**
	 * The empty list here is replaced by the constructor argument, which is kept by reference, so
	 * rows follow later changes to the activity's list.
	 */
	private ArrayList<MyCreditItem> list = new ArrayList<MyCreditItem>();
	
	public MyCreditListAdapter(Context context, ArrayList<MyCreditItem> list) {
		this.context   = context;
		this.list	   = list;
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MyCreditItem data = list.get(position);
		CreditInfoView  cv;
		if (convertView == null) {
			
			cv 						= new CreditInfoView();
			
			convertView = LayoutInflater.from(context).inflate(R.layout.my_credit_list_item, parent, false);
			cv.contentTV 				= (TextView)convertView.findViewById(R.id.creditContent);
			cv.dateTV 					= (TextView)convertView.findViewById(R.id.creditDate);
			cv.valueTV 					= (TextView)convertView.findViewById(R.id.creditValue);
			convertView.setTag(cv);
		} else {			
			// A reused row already holds its views in the tag, so only the texts are set below.
			cv = (CreditInfoView)convertView.getTag();
		}			
		cv.contentTV.setText(data.content);	
		// The int date is passed to AppUtils.toTimes as a decimal string.
		cv.dateTV.setText(AppUtils.toTimes(String.valueOf(data.date)));
		cv.valueTV.setText(String.valueOf(data.value));
		return convertView;
		
		
	}
	
	class CreditInfoView {			
		TextView contentTV;
		TextView dateTV;
		TextView valueTV;
	}
};
