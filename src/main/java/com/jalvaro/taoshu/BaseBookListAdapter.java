/*
 * List adapter that renders BaseBookData rows with cover, name, author, note and an optional
 * right-hand button. Rows are recycled through a BookInfoView holder kept in the view tag, and
 * subclasses customise the text through the protected getters.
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

public class BaseBookListAdapter extends BaseAdapter {
	
	private Context  context;   
	private ArrayList<BaseBookData>  list=new ArrayList<BaseBookData>();
	private RightBtnClickListener mRightBtnListener;
	
	public  BaseBookListAdapter(Context context, ArrayList<BaseBookData> list, RightBtnClickListener listener) {
		this.context=context;
		// The caller's list is kept by reference, so later changes to it show after the adapter is
		// told the data changed.
		this.list=list;
		mRightBtnListener = listener;
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position)
	{
		return list.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// Row id is the position, not the book id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{	
		BookInfoView bookInfoView = null;
		BaseBookData data = list.get(position);
		
		// Child views are inflated and looked up only for a new row; a recycled row brings its
		// holder back from the tag.
		if(convertView==null)
		{	
			bookInfoView=new BookInfoView();
			convertView = LayoutInflater.from(context).inflate(R.layout.base_book_list_item, parent,false);
			bookInfoView.icon=(ImageView) convertView.findViewById(R.id.icon);
		    bookInfoView.bookName=(TextView) convertView.findViewById(R.id.bookName);
		    bookInfoView.authorName = (TextView)convertView.findViewById(R.id.peopleName);
		    bookInfoView.note=(TextView)convertView.findViewById(R.id.note);
		    bookInfoView.rightBtn=(TextView)convertView.findViewById(R.id.rightBtn);
			convertView.setTag(bookInfoView);
		}
		else
		{
			bookInfoView = (BookInfoView) convertView.getTag();
		}	
		
		BookCoverManager.Get(data.getCoverUrl(), bookInfoView.icon, this);
		bookInfoView.bookName.setText(data.getBookName());
		bookInfoView.authorName.setText(getAuthorName(data));		
		bookInfoView.note.setText(getNote(data));
		bookInfoView.rightBtn.setVisibility(View.VISIBLE);
		// Without a listener the button is hidden; with one, its tag holds the row position so the
		// single shared listener can tell which row was tapped.
		if (mRightBtnListener == null) {
			bookInfoView.rightBtn.setVisibility(View.GONE);
		}
		else {			
			bookInfoView.rightBtn.setTag(position);
			bookInfoView.rightBtn.setText(getBtnText(data));
			bookInfoView.rightBtn.setOnClickListener(mRightBtnListener);
		}
		
		return convertView;
	}
	
	protected String getAuthorName(BaseBookData data) {
		return data.getAuthorName();
	}
	
	protected String getNote(BaseBookData data) {
		return "";
	}
	
	protected String getBtnText(BaseBookData data) {
		return "";
	}
	
	public void RemoveBookCoverLoadListener() {}
	
	class BookInfoView
	{	
	   ImageView icon;
	   TextView  bookName;
	   TextView  authorName;
	   TextView  note;
	   TextView  rightBtn;
	}
}
