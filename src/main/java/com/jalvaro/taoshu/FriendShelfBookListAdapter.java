/*
 * Fills each list row with a friend-shelf book: cover, title, author, a status note, and one
 * action button that appears only when the status offers an action. Rows are recycled through a
 * holder kept in the view's tag, so getView resets every visibility on each call. The button
 * stores its row position as its tag and uses one click listener supplied by the caller, so the
 * listener can look up the book.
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

public class FriendShelfBookListAdapter extends BaseAdapter {
	private ArrayList<BaseBookData> list = new ArrayList<BaseBookData>();
	private RightBtnClickListener mRightBtnListener2;
	private Context context;

	/**
	 * The caller's list is kept by reference, so later changes to it appear after
	 * notifyDataSetChanged.
	 */
	public FriendShelfBookListAdapter(Context context, ArrayList<BaseBookData> list, RightBtnClickListener l2) {
		this.context = context;
		this.list = list;
		mRightBtnListener2 = l2;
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
		// Every item must be a FriendShelfBookData, whatever the list's declared element type; any
		// other subclass makes this cast throw ClassCastException.
		FriendShelfBookData bookData = (FriendShelfBookData) list.get(position);
		BookInfoView bookInfoView;
		if (convertView == null) {
			bookInfoView = new BookInfoView();
			convertView = LayoutInflater.from(context).inflate(R.layout.lend_book_list_item, parent, false);
			bookInfoView.icon = (ImageView) convertView.findViewById(R.id.icon);
			bookInfoView.bookName = (TextView) convertView.findViewById(R.id.bookName);
			bookInfoView.peopleName = (TextView) convertView.findViewById(R.id.peopleName);
			bookInfoView.note = (TextView) convertView.findViewById(R.id.note);
			bookInfoView.rightBtn1 = (TextView) convertView.findViewById(R.id.rightBtn1);
			bookInfoView.rightBtn2 = (TextView) convertView.findViewById(R.id.rightBtn2);
			bookInfoView.fromTv = (TextView) convertView.findViewById(R.id.fromTv);

			convertView.setTag(bookInfoView);
		} else {
			bookInfoView = (BookInfoView) convertView.getTag();
		}
		BookCoverManager.Get(bookData.getCoverUrl(), bookInfoView.icon, this);
		bookInfoView.bookName.setText(bookData.getBookName());
		bookInfoView.peopleName.setText(bookData.getAuthorName());

		bookInfoView.note.setText(getNote(bookData));

		int status = bookData.getStatus();
		// These are reset on every call because a recycled row may still show the button from an
		// earlier status.
		bookInfoView.rightBtn1.setVisibility(View.GONE);
		bookInfoView.rightBtn2.setVisibility(View.VISIBLE);
		bookInfoView.fromTv.setVisibility(View.GONE);
		String btn2 = null;
		bookInfoView.rightBtn2.setTag(position);
		btn2 = getBtn2Text(status);
		// Only status 1 produces a label; every other status gets an empty string, and the button
		// is hidden.
		if (btn2 != null && !btn2.isEmpty()) {
			bookInfoView.rightBtn2.setText(btn2);
			bookInfoView.rightBtn2.setOnClickListener(mRightBtnListener2);
		} else {
			bookInfoView.rightBtn2.setVisibility(View.GONE);
		}
		return convertView;
	}

	class BookInfoView {
		ImageView icon;
		TextView bookName;
		TextView peopleName;
		TextView note;
		TextView rightBtn1;
		TextView rightBtn2;
		TextView fromTv;
	}

	private String getNote(FriendShelfBookData fd) {
		StringBuilder note = new StringBuilder();
		int status = fd.getStatus();
		if (status == 1) {
			note.append("漂流中...");
		} else if (status == 2) {
			// For status 2, StringBuilder appends a null borrower name as the text "null".
			note.append(fd.getBorrowName()).append("想借");
		} else if (status == 3) {
			note.append("等待快递收件");
		} else {
			note.append("已借出");
		}
		return note.toString();
	}

	private String getBtn2Text(int status) {
		if (status == 1) {
			return "借入";
		} else {
			return "";
		}
	}
}
