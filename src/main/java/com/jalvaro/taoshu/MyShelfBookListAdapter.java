/*
 * Draws shelf rows from LendBookData items, each with a status note and up to two action buttons.
 * getView caches child views in a tagged holder, then sets the cover, title, person line and note.
 * Comparing the owner with DataManager.myinfo.uid decides which buttons show and whether the row
 * reads as mine or borrowed. Each button gets its row position as a tag and one of the two
 * listeners passed in, so the caller finds the row from the clicked view.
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

public class MyShelfBookListAdapter extends BaseAdapter{
	private ArrayList<BaseBookData> list = new ArrayList<BaseBookData>();
	/**
	 * Listener for the first button, which only the owner's rows show; the second listener serves
	 * the second button.
	 */
	private RightBtnClickListener mRightBtnListener1;
	private RightBtnClickListener mRightBtnListener2;
	private Context context;

	public MyShelfBookListAdapter(Context context, ArrayList<BaseBookData> bookList, 
			RightBtnClickListener listener1, RightBtnClickListener listener2) {
		super();
		this.context = context;
		list = bookList;
		mRightBtnListener1 = listener1;
		mRightBtnListener2 = listener2;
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
		// Every item must be a LendBookData; any other BaseBookData subtype throws
		// ClassCastException here.
		LendBookData data = ((LendBookData) list.get(position));
		BookInfoView bookInfoView;
		if(view == null) {
			bookInfoView = new BookInfoView();
			view = LayoutInflater.from(context).inflate(R.layout.lend_book_list_item, parent, false);
			bookInfoView.icon = (ImageView) view.findViewById(R.id.icon);
			bookInfoView.bookName = (TextView) view.findViewById(R.id.bookName);
			bookInfoView.peopleName = (TextView) view.findViewById(R.id.peopleName);
			bookInfoView.note = (TextView)view.findViewById(R.id.note);
			bookInfoView.rightBtn1 = (TextView)view.findViewById(R.id.rightBtn1);
			bookInfoView.rightBtn2 = (TextView)view.findViewById(R.id.rightBtn2);
			bookInfoView.fromTv = (TextView)view.findViewById(R.id.fromTv);
			bookInfoView.remarks = (TextView)view.findViewById(R.id.remarks);
			view.setTag(bookInfoView);
		}else {
			bookInfoView = (BookInfoView) view.getTag();
		}
		
		BookCoverManager.Get(data.getCoverUrl(), bookInfoView.icon, this);

		bookInfoView.bookName.setText(data.getBookName());
		bookInfoView.peopleName.setText(getAuthor(data));
		bookInfoView.note.setText(getNote(data));
		int status = data.getStatus();
		// Both buttons are made visible before the checks below, because a recycled row may have
		// had them hidden.
		bookInfoView.rightBtn1.setVisibility(View.VISIBLE);
		bookInfoView.rightBtn2.setVisibility(View.VISIBLE);
		// Only the owner gets the first button, labelled edit or cancel by status; for example,
		// status 2 gives cancel.
		if(data.getOuid() == DataManager.myinfo.uid) {
			bookInfoView.rightBtn1.setTag(Integer.valueOf(position));
			bookInfoView.rightBtn1.setText(getBtn1Text(data.getStatus()));
			bookInfoView.rightBtn1.setOnClickListener(mRightBtnListener1);
		}else {
			bookInfoView.rightBtn1.setVisibility(View.GONE);
		}
		
		// The second button is hidden only for a status 1 (drifting) book owned by someone else.
		// Otherwise it shows delete, agree, confirm or track, according to status.
		if(status == 1 && 
				DataManager.myinfo.uid != data.getOuid()) {
			bookInfoView.rightBtn2.setVisibility(View.GONE);
		}else {
			bookInfoView.rightBtn2.setTag(Integer.valueOf(position));
			bookInfoView.rightBtn2.setText(getBtn2Text(data.getStatus()));
			bookInfoView.rightBtn2.setOnClickListener(mRightBtnListener2);
		}
		
		if(data.getOuid() == DataManager.myinfo.uid)
			bookInfoView.fromTv.setText("我的");
		else
			bookInfoView.fromTv.setText("借的");
		
		// Cleared on every bind so a recycled row never keeps an earlier book's remarks; remarks
		// are shown only for status 2.
		bookInfoView.remarks.setText("");
		if(status == 2){
			String remarks = data.getRemarks();
			if(remarks != null && !remarks.isEmpty()){
				bookInfoView.remarks.setVisibility(View.VISIBLE);
				bookInfoView.remarks.setText(remarks);
			}
			else bookInfoView.remarks.setVisibility(View.GONE);
		}
		
		return view;
	}
	
	/**
	 * Status 2 or 3 shows the borrower's name followed by "wants to borrow", status 1 shows the
	 * author, and any other status shows the borrower.
	 */
	private String getAuthor(LendBookData data){
		String str;
		int status = data.getStatus();
		if(status == 2 || 
				status == 3){
			str = data.getBorrowName() + "想借";
		}
		else if(status == 1){
			str = data.getAuthorName();
		}
		else{
			str = data.getBorrowName();
		}
		return str;
	}
	
	/**
	 * Status 1 reads as drifting. For statuses 2 and 3 the text depends on the face flag: 1 means
	 * meeting in person, any other value means delivery. Any other status reads as lent out.
	 */
	private String getNote(LendBookData data){
		String note;
		int status = data.getStatus();
		if(status == 1){
			note = "漂流中...";
		}else if(status == 2){
			if(data.getFace() == 1)
				note = "碰面取书,快递到付亦可";
			else
				note = "快递到付";
		}else if(status == 3){
			if(data.getFace() == 1)
				note = "等待碰面取书";
			else
				note = "等待寄件确认";
		}else{
			note = "已借出";
		}
		
		return note;
	}
	
	/**
	 * Holder for a row's child views, kept in the row's tag.
	 */
	class BookInfoView {
		TextView bookName; 
		TextView peopleName; 
		ImageView icon; 
		TextView note; 
		TextView rightBtn1;
		TextView rightBtn2;
		TextView fromTv;
		TextView remarks;
	}
	
	/**
	 * Statuses 2 and 3 give cancel; every other value gives edit.
	 */
	private String getBtn1Text(int status){
		String text;
		if(status == 1){
			text = "编辑";
		}else if(status == 2){
			text = "取消";
		}else if(status == 3){
			text = "取消";
		}else{
			text = "编辑";
		}
		return text;
	}
	
	/**
	 * Status 1 gives delete, 2 gives agree, 3 gives confirm, and any other value gives track.
	 */
	private String getBtn2Text(int status){
		String text;
		if(status == 1){
			text = "删除";
		}else if(status == 2){
			text = "同意";
		}else if(status == 3){
			text = "确认";
		}else{
			text = "轨迹";
		}
		return text;
	}
	
	public void RemoveBookCoverLoadListener(){
	}
}
