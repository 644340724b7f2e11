/*
 * Binds each BorrowBookData in the activity's list to a borrow_book_list_item row, reusing row
 * views through a BookInfoView holder stored in the view's tag. Every bind resets all per-row
 * state (cover, texts, note colour, price visibility, button tags and listeners), because a
 * recycled view still carries the previous row's values. The three right-hand buttons share one
 * RightBtnClickListener, and each carries its row position as a tag so the listener knows which
 * book was tapped.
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

public class MyBorrowBookListAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<BaseBookData> list = new ArrayList<BaseBookData>();
	private RightBtnClickListener mBtnListener;

	public MyBorrowBookListAdapter(Context context,
			ArrayList<BaseBookData> list, RightBtnClickListener listener) {
		this.context = context;
		// The list is stored by reference, so rows the activity adds or clears are what getCount
		// and getView see.
		this.list = list;
		this.mBtnListener = listener;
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
	public View getView(int position, View view, ViewGroup parent) {
		BorrowBookData data = (BorrowBookData) list.get(position);
		BookInfoView bookInfoView;
		if (view == null) {
			bookInfoView = new BookInfoView();
			view = LayoutInflater.from(context).inflate(
					R.layout.borrow_book_list_item, parent, false);
			bookInfoView.icon = (ImageView) view.findViewById(R.id.icon);
			bookInfoView.bookName = (TextView) view.findViewById(R.id.bookName);
			bookInfoView.peopleName = (TextView) view
					.findViewById(R.id.peopleName);
			bookInfoView.note = (TextView) view.findViewById(R.id.note);
			bookInfoView.rightBtn1 = (TextView) view.findViewById(R.id.rightBtn1);
			bookInfoView.rightBtn2 = (TextView) view.findViewById(R.id.rightBtn2);
			bookInfoView.rightBtn3 = (TextView) view.findViewById(R.id.rightBtn3);
			bookInfoView.priceView = (TextView) view
					.findViewById(R.id.borrowBookPrice);
			view.setTag(bookInfoView);
		} else {
			bookInfoView = (BookInfoView) view.getTag();
		}
		BookCoverManager.Get(data.getCoverUrl(), bookInfoView.icon, this);
		bookInfoView.bookName.setText(data.getBookName());
		bookInfoView.peopleName.setText(data.getLendName());
		setNoteText(data, bookInfoView.note);

		// The price view is hidden first and shown only for a positive price, e.g. 0.0 stays
		// hidden while 12.5 shows "¥12.5"; without the reset a recycled row could keep an old
		// price.
		bookInfoView.priceView.setVisibility(View.GONE);
		if (data.getPrice() > 0) {
			bookInfoView.priceView.setVisibility(View.VISIBLE);
			bookInfoView.priceView.setText("¥"+data.getPrice());
		}

		// Positions are re-tagged on every bind, since a recycled button would otherwise report
		// the row it was first bound to.
		bookInfoView.rightBtn1.setTag(Integer.valueOf(position));
		bookInfoView.rightBtn1.setText(getBtn1Text(data));
		bookInfoView.rightBtn1.setOnClickListener(mBtnListener);
		
		bookInfoView.rightBtn2.setTag(Integer.valueOf(position));
		bookInfoView.rightBtn2.setText(getBtn2Text(data));
		bookInfoView.rightBtn2.setOnClickListener(mBtnListener);
		
		bookInfoView.rightBtn3.setTag(Integer.valueOf(position));
		bookInfoView.rightBtn3.setText(getBtn3Text(data));
		bookInfoView.rightBtn3.setOnClickListener(mBtnListener);
		return view;
	}

	

	private void setNoteText(BorrowBookData data, TextView tv) {
		// The default colour is set each time because an overdue row may have left the recycled
		// view in the overdue colour.
		int color = MainApplication.scontext.getResources().getColor(
				R.color.authorName);
		tv.setTextColor(color);
		// The deadline string is read as Unix seconds and compared with the current time in
		// seconds. A deadline equal to now counts as overdue, e.g. deadline 1000 at time 1000 gets
		// the "已到期" suffix. A non-numeric deadline throws NumberFormatException.
		long deadline = Long.parseLong(data.getDeadLine());
		String text = AppUtils.toTimes(data.getDeadLine());
		long curtime = System.currentTimeMillis() / 1000;
		if (deadline > curtime)
			text = text+"到期";
		else {
			text = text+"已到期";
			color = MainApplication.scontext.getResources().getColor(
					R.color.zise);
			tv.setTextColor(color);			
		}
		
		tv.setText(text);
	}

	private String getBtn1Text(BorrowBookData data) {
		return "还书登记";
	}

	private String getBtn2Text(BorrowBookData data) {
		return "续借";
	}

	private String getBtn3Text(BorrowBookData data) {
		return "购买";
	}
	public void RemoveBookCoverLoadListener() {
	}

	/**
	 * Holds a row's child views so findViewById runs only when the row is first inflated.
	 */
	class BookInfoView {
		ImageView icon;
		TextView bookName;
		TextView peopleName;
		TextView note;

		TextView rightBtn1;
		TextView rightBtn2;
		TextView rightBtn3;
		TextView priceView;


	}
}
