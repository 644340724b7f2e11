/*
 * Adapts a list of recharge records to rows showing order number, amount and time. Rows are reused
 * through a holder stored in each view's tag. The adapter keeps the caller's list itself, not a
 * copy.
 */
package com.jalvaro.taoshu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class RechargeDetailListAdapter extends BaseAdapter {

	/**
	 * The initial empty list is replaced by the constructor argument.
	 */
	private ArrayList<RechargeRecordInfo> list = new ArrayList<RechargeRecordInfo>();
	private Context context;

	public RechargeDetailListAdapter(Context context,
			ArrayList<RechargeRecordInfo> list) {
		this.context = context;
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
		return position;
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RechargeRecordInfo data = list.get(position);
        RechargeDetailView rechargeDetailView = null;

		// A new row is inflated without attaching it to parent, and its TextViews are cached in
		// the holder. A recycled row takes its holder from the tag.
		if (convertView == null) {
			rechargeDetailView = new RechargeDetailView();

			convertView = LayoutInflater.from(context).inflate(R.layout.recharge_detail_list_item, parent, false);
			rechargeDetailView.rechargeOrderNum = (TextView) convertView.findViewById(R.id.rechargeOrderNum);
			rechargeDetailView.rechargeMount = (TextView) convertView.findViewById(R.id.rechargeMount);
			rechargeDetailView.rechargeTime = (TextView) convertView.findViewById(R.id.rechargeTime);

			convertView.setTag(rechargeDetailView);
		} else {
			rechargeDetailView = (RechargeDetailView) convertView.getTag();
		}

		rechargeDetailView.rechargeOrderNum.setText("单号："+data.order_num);
		// recharge_mount is a double, so an amount of 10 shows as 10.0.
		rechargeDetailView.rechargeMount.setText(String.valueOf(data.recharge_mount));
		rechargeDetailView.rechargeTime.setText(AppUtils.toFullTimes(data.recharge_time));
		return convertView;
	}

	class RechargeDetailView {
			TextView rechargeOrderNum;
			TextView rechargeMount;
			TextView rechargeTime;
	}

}
