/*
 * Turns each MyCoupon into a list row showing its value, unit, expiry date and a share button, and
 * marks the row whose dcid equals the selected ID with a dark background and a check mark. The
 * selected ID is set by SetSelectID and read by getView, so a change shows only after the list
 * redraws. Rows are reused through a CouponItemView holder stored as the view tag.
 */
package com.jalvaro.taoshu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class MyCouponAdapter extends BaseAdapter {

	private Context 				context;
	private ArrayList<MyCoupon> 	list;
	private int						mSelectCouponID;
	
	public MyCouponAdapter(Context context, ArrayList<MyCoupon> list) {
		this.context   = context;
		this.list	   = list;
	}
	
	/**
	 * Only stores the ID; callers must call notifyDataSetChanged to repaint.
	 */
	public void SetSelectID(int dcid)
	{
		mSelectCouponID = dcid;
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
	
	/**
	 * Holder for a row's child views, kept in the row's tag; the activity reads bg from it to
	 * repaint a tapped row.
	 */
	public class CouponItemView {
		View	bg;
		TextView name;
		TextView unit;
		TextView shareBtn;
		TextView deadline;
		TextView checkIcon;
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MyCoupon data = list.get(position);
		CouponItemView civ;
		
		if (convertView == null) {
			civ = new CouponItemView();
			convertView = LayoutInflater.from(context).inflate(R.layout.my_coupon_list_item, parent, false);
			
			civ.bg 		= convertView.findViewById(R.id.couponBg);
			civ.name 	= (TextView)convertView.findViewById(R.id.couponName);
			civ.unit	= (TextView)convertView.findViewById(R.id.couponUnit);
			civ.shareBtn= (TextView)convertView.findViewById(R.id.couponShare);
			civ.deadline= (TextView)convertView.findViewById(R.id.couponDeadline);
			civ.checkIcon = (TextView)convertView.findViewById(R.id.couponCheck);

			convertView.setTag(civ);
		} else {
			civ = (CouponItemView)convertView.getTag();
		}
		
		// A recycled row may carry the previous item's selection, so color and check icon are
		// reset before the match test.
		civ.checkIcon.setVisibility(View.GONE);
		
		int c = MainApplication.scontext.getResources().getColor(R.color.zise);
		civ.bg.setBackgroundColor(c);
    	
		if (data.dcid == mSelectCouponID) {			
			c = MainApplication.scontext.getResources().getColor(R.color.shenzise);
			civ.bg.setBackgroundColor(c);
			civ.checkIcon.setVisibility(View.VISIBLE);
		}
		
		// One decimal place: a value of 5 shows as ¥5.0.
		civ.name.setText("¥" + String.format("%.1f", data.value));
		civ.unit.setText((data.type == 1) ? R.string.coupon_unit1 : R.string.coupon_unit2);
		civ.deadline.setText("有效期:" + AppUtils.toTimes(String.valueOf(data.deadline)));
		
		civ.shareBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cast requires the adapter to be built with an Activity context.
				AppUtils.GotoActivity((Activity)context, InviteFriendActivity.class);
			}
		});
    	
		return convertView;
	}

}
