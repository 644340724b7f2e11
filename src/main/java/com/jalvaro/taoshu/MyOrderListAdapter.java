/*
 * Supplies the status note and row-button label for order rows drawn by the shared book-list
 * adapter. Statuses 2 and 3 read as awaiting shipment with a cancel button. Status 4 reads as
 * awaiting receipt with a confirm button. Status 5 and any other value read as finished with a
 * view-details button.
 */
package com.jalvaro.taoshu;

import android.content.Context;

import java.util.ArrayList;

public class MyOrderListAdapter extends BaseBookListAdapter {

	public MyOrderListAdapter(Context context, ArrayList<BaseBookData> list,
			RightBtnClickListener listener) {
		super(context, list, listener);

	}
	@Override
	protected String getNote(BaseBookData d){
		String note;
		OrderBookData data = (OrderBookData)d;
		switch(data.getStatus()){
		case 2:
		case 3:
			note = "待发货";
			break;
		case 4:
			note = "待收货";
			break;
		case 5:
			note = "已完成";
			break;
		default:
			note = "已完成";
			break;
		}
		
		return note;
	}
	
	@Override
	protected String getBtnText(BaseBookData d){
		String text;
		OrderBookData data = (OrderBookData)d;
		switch(data.getStatus()){
		case 2:
		case 3:
			text = "取消预订";
			break;
		case 4:
			text = "确认收货";
			break;
		case 5:
			text = "查看详情";
			break;
		default:
			text = "查看详情";
			break;
		}
		
		return text;
	}
}
