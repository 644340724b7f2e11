/*
 * Adapts the sold-book list to rows of the shared book-list layout. getView inflates the layout
 * only when no recycled view is given and caches the child views in a BookInfoView tag. It then
 * fills each row with cover, title, buyer name, price and sale time, and hides the right button.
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

public class MySellBookListAdapter extends BaseAdapter{
	private ArrayList<MySellBook> list = new ArrayList<MySellBook>();
	private Context context;

	public MySellBookListAdapter(Context context, ArrayList<MySellBook> bookList) {
		super();
		this.context = context;
		// Holds the caller's list itself rather than a copy, so rows the activity adds appear once
		// the list redraws.
		list = bookList;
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
		MySellBook data = list.get(position);
		BookInfoView bookInfoView;
		// Inflation and the findViewById lookups run only for a new row; a recycled row reuses the
		// holder stored in its tag.
		if(view == null) {
			bookInfoView = new BookInfoView();
			view = LayoutInflater.from(context).inflate(R.layout.base_book_list_item, parent, false);
			bookInfoView.icon = (ImageView) view.findViewById(R.id.icon);
			bookInfoView.bookName = (TextView) view.findViewById(R.id.bookName);
			bookInfoView.authorName = (TextView) view.findViewById(R.id.peopleName);
			bookInfoView.note = (TextView)view.findViewById(R.id.note);
			bookInfoView.rightBtn = (TextView)view.findViewById(R.id.rightBtn);
			bookInfoView.bookPrice = (TextView)view.findViewById(R.id.bookprice);
			view.setTag(bookInfoView);
		}else {
			bookInfoView = (BookInfoView) view.getTag();
		}
		
		// Sold rows have no action button; the price view is shown instead on every bind.
		bookInfoView.rightBtn.setVisibility(View.GONE);
		bookInfoView.bookPrice.setVisibility(View.VISIBLE);
		// The price is the raw double joined to the sign, so 12.0 shows as ¥12.0.
		bookInfoView.bookPrice.setText("¥" + data.price);
		
		BookCoverManager.Get(data.coverurl, bookInfoView.icon, this);

		bookInfoView.bookName.setText(data.bk_name);
		// The layout's author field shows the buyer's name here.
		bookInfoView.authorName.setText(data.bought_name);
		// The integer sale time is passed as text to AppUtils.toTimes for display.
		bookInfoView.note.setText(AppUtils.toTimes(String.valueOf(data.sell_time)));
		return view;
	}
	
	/**
	 * Holder for one row's child views, stored in the row's tag.
	 */
	class BookInfoView {
		TextView bookName; 
		TextView authorName; 
		ImageView icon; 
		TextView note; 
		TextView rightBtn;
		TextView bookPrice;
	}
}
