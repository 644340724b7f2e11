/*
 * Binds each MyBuyBook to the shared base_book_list_item layout, caching child views in a
 * BookInfoView holder kept as the view's tag. The layout's right button is hidden and its price
 * view shown, so a row shows cover, title, seller name, price and sale time.
 */
package com.jalvaro.taoshu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class MyBuyBookListAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<MyBuyBook> list;

	public MyBuyBookListAdapter(Context context,
			ArrayList<MyBuyBook> list) {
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
	public View getView(int position, View view, ViewGroup parent) {
		MyBuyBook data = list.get(position);
		BookInfoView bookInfoView;
		if (view == null) {
			bookInfoView = new BookInfoView();
			view = LayoutInflater.from(context).inflate(
					R.layout.base_book_list_item, parent, false);
			bookInfoView.icon = (ImageView) view.findViewById(R.id.icon);
			bookInfoView.bookName = (TextView) view.findViewById(R.id.bookName);
			// The layout's peopleName view is held as authorName but is filled with the seller's
			// name below.
			bookInfoView.authorName = (TextView) view
					.findViewById(R.id.peopleName);
			bookInfoView.note = (TextView) view.findViewById(R.id.note);
			bookInfoView.rightBtn = (TextView) view.findViewById(R.id.rightBtn);
			bookInfoView.bookPrice = (TextView) view.findViewById(R.id.bookprice);
			view.setTag(bookInfoView);
		} else {
			bookInfoView = (BookInfoView) view.getTag();
		}
		
		// Visibility is set on every bind, not only at inflation, so the row hides the button and
		// shows the price whatever the reused view showed before.
		bookInfoView.rightBtn.setVisibility(View.GONE);
		bookInfoView.bookPrice.setVisibility(View.VISIBLE);
		// The double is joined to the string as is, e.g. a price of 12.0 shows "¥12.0".
		bookInfoView.bookPrice.setText("¥"+data.price);

		BookCoverManager.Get(data.coverurl, bookInfoView.icon, this);
		bookInfoView.bookName.setText(data.bk_name);
		bookInfoView.authorName.setText(data.sold_name);
		// sell_time is in Unix seconds and is passed to AppUtils.toTimes as a string, the same
		// form the borrow adapter passes for deadlines.
		bookInfoView.note.setText(AppUtils.toTimes(String.valueOf(data.sell_time)));
		return view;
	}
	

	public void RemoveBookCoverLoadListener() {
	}
	class BookInfoView {
		ImageView icon;
		TextView bookName;
		TextView authorName;
		TextView note;
		TextView rightBtn;
		TextView bookPrice;
	}
}
