/*
 * Adapter for a book detail list. Row 0 is the book itself, an UploadBook that the constructor
 * takes from list.get(0), and every later row is a ReviewBook. getItemViewType splits the two
 * kinds, so ListView reuses a row only for a view of the same kind. getView keeps a holder in each
 * view's tag to avoid repeated lookups. SetChatInfo switches the header between book details with
 * praise state and a friend's name and city with a chat icon. Clicks on the header icon or a
 * review's praise button go to the OnPraiseBtnClickListener with the item and its position.
 */
package com.jalvaro.taoshu;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class DetailBookListAdapter extends BaseAdapter{
	class BookInfoView {
		ImageView bookCover;
		TextView bookName;
		TextView authorName;
		TextView bookIntro;
		TextView commentTitle;
		TextView pariseBookTv;
		ImageView pariseBookBtn;
		View bclo;
		TextView publisher;
	}
	
	class BookReviewView {
		ImageView portrait;
		TextView userName;
		TextView publishTime;
		TextView praiseNum;
		RelativeLayout praiseBtn;
		TextView bookReview;
		ImageView praiseIcon;
	}
	
	private UploadBook mBookInfo;
	private ArrayList<Object> list = new ArrayList<Object>(); 
	private Context context;
	private OnPraiseBtnClickListener mListener;
	private boolean mCanChat;
	private String mFriendName;
	private int mFuid;
	private String mFriendCity;
			
	/**
	 * The list must hold an UploadBook at index 0; an empty list or another type fails here.
	 */
	public DetailBookListAdapter(Context context, ArrayList<Object> list, OnPraiseBtnClickListener listener) {  
		this.context = context;  
		this.list = list;  
		mBookInfo = (UploadBook) list.get(0);
		mListener = listener;
	}  
	
	/**
	 * These values are read each time row 0 is bound, so they take effect the next time the header
	 * is drawn.
	 */
	public void SetChatInfo(boolean canChat,String name,int fUid,String cityStr)
	{
		mCanChat = canChat;
		mFriendName = name;
		mFuid = fUid;
		mFriendCity = cityStr;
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
	public int getItemViewType(int position) {  
		// Type 0 is the header and 1 is a review; both must stay below getViewTypeCount's 2.
		return position == 0 ? 0 : 1;  
	} 
	
	@Override
	public int getViewTypeCount() {
		 return 2; // 两个类型  
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		BookInfoView bookInfoView = null;
		BookReviewView bookReviewView = null;
		// New views get a holder chosen by position. Because of the type split, a reused view at
		// position 0 always carries a BookInfoView tag, and any other position a BookReviewView.
		if (convertView == null)
		{
			if (position == 0)
			{
				bookInfoView = new BookInfoView();
				convertView = LayoutInflater.from(context).inflate(R.layout.detail_book_list_item1, parent, false);
				bookInfoView.bookCover = (ImageView) convertView.findViewById(R.id.reserveBookBookCover);
				bookInfoView.bookName = (TextView) convertView.findViewById(R.id.reserveBookName);
				bookInfoView.authorName = (TextView) convertView.findViewById(R.id.reserveBookAuthor);
				bookInfoView.bookIntro = (TextView) convertView.findViewById(R.id.detailedBookIntroContent);
				bookInfoView.commentTitle = (TextView) convertView.findViewById(R.id.commentTitle);
				bookInfoView.pariseBookTv = (TextView) convertView.findViewById(R.id.pariseBookTv);
				bookInfoView.pariseBookBtn = (ImageView) convertView.findViewById(R.id.pariseBookIcon);
				bookInfoView.bclo = convertView.findViewById(R.id.bclo);
				bookInfoView.publisher = (TextView) convertView.findViewById(R.id.bookpublisher);
				convertView.setTag(bookInfoView);
			}
			else
			{
				bookReviewView = new BookReviewView();
				convertView = LayoutInflater.from(context).inflate(R.layout.detail_book_list_item2, parent, false);
				bookReviewView.portrait = (ImageView) convertView.findViewById(R.id.portrait);
				bookReviewView.userName = (TextView) convertView.findViewById(R.id.userName);
				bookReviewView.publishTime = (TextView) convertView.findViewById(R.id.sayTime);
				bookReviewView.praiseNum = (TextView) convertView.findViewById(R.id.praiseNum);
				bookReviewView.praiseBtn = (RelativeLayout) convertView.findViewById(R.id.praiseBtn);
				bookReviewView.bookReview = (TextView) convertView.findViewById(R.id.shuping);
				bookReviewView.praiseIcon = (ImageView) convertView.findViewById(R.id.praiseIcon);
				convertView.setTag(bookReviewView);
			}
		}else
		{
			if(position == 0)
				bookInfoView = (BookInfoView)convertView.getTag();
			else 
				bookReviewView = (BookReviewView)convertView.getTag();
		}
		
		if (bookInfoView != null)
		{
			// The cover is set only when it is already cached; otherwise the view keeps whatever
			// it showed before.
			Bitmap bm = BookCoverManager.GetFromCache(mBookInfo.coverurl);
			if (bm != null) {
				bookInfoView.bookCover.setImageBitmap(bm);
			}
			bookInfoView.bookName.setText(mBookInfo.bk_name);
			// Outside chat mode the header shows publisher and author, and praise state by
			// isprasied (1 is seagreen with praise2). In chat mode it shows the friend's name and
			// city, a message icon, and hides the praise count.
			if (!mCanChat) {
				bookInfoView.publisher.setText(mBookInfo.publisher);
				bookInfoView.authorName.setText(mBookInfo.author);
				if (mBookInfo.isprasied == 1) {
					bookInfoView.pariseBookBtn.setImageResource(R.drawable.praise2);
					int texCol = MainApplication.scontext.getResources().getColor(R.color.seagreen);
					bookInfoView.pariseBookTv.setTextColor(texCol);
				}else
				{
					bookInfoView.pariseBookBtn.setImageResource(R.drawable.praise);
					int texCol = MainApplication.scontext.getResources().getColor(R.color.authorName);
					bookInfoView.pariseBookTv.setTextColor(texCol);
				}
			}else
			{
				bookInfoView.publisher.setText("书友:"+mFriendName);
				bookInfoView.authorName.setText(AppUtils.GetLocationDesc(mFriendCity));
				bookInfoView.pariseBookBtn.setImageResource(R.drawable.ic_main_msg_normal);
				bookInfoView.pariseBookTv.setVisibility(View.GONE);
			}
			bookInfoView.bookIntro.setText(mBookInfo.introduce);
			
			String pariseNum = "";
			// Counts of 999 or more show as "999+"; for example, 1200 shows "999+" and 42 shows
			// "42".
			if(mBookInfo.praise >= 999)
				pariseNum = "999+";
			else
				pariseNum = String.valueOf(mBookInfo.praise);
			bookInfoView.pariseBookTv.setText(pariseNum);
			
			// With only the header row the title reads 0. Otherwise it shows mBookInfo.comment,
			// not the number of reviews loaded.
			if (list.size() == 1) {
				bookInfoView.commentTitle.setText("精彩书评(0)");
			}else
			{
				bookInfoView.commentTitle.setText("精彩书评("+mBookInfo.comment+")");
			}
			
			bookInfoView.pariseBookBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						// The header click passes the book and position 0.
						mListener.onClick(v, mBookInfo, 0);
					}
				}
			});
			
			// Loads a blurred cover for url into the bclo background.
			BookCoverManager.GetBlur(mBookInfo.coverurl, bookInfoView.bclo);
		}else if (bookReviewView != null) {
			// A null review skips binding but still gets a click listener, which then passes null.
			final ReviewBook rb = (ReviewBook) list.get(position);
			if (rb != null) {
				bookReviewView.portrait.setBackgroundResource(AppUtils.GetPortraitId(rb.headurl));
				bookReviewView.userName.setText(rb.username);
				bookReviewView.publishTime.setText(AppUtils.GetSuitTime(rb.date));
				bookReviewView.praiseNum.setText(String.valueOf(rb.praise));
				bookReviewView.bookReview.setText(rb.content);
				int col;
				// ispraised 0 shows gray text with the plain praise icon; any other value shows
				// seagreen with praise2.
				if (rb.ispraised == 0) {
					col = MainApplication.scontext.getResources().getColor(R.color.lightgray);
					bookReviewView.praiseNum.setTextColor(col);
					bookReviewView.praiseIcon.setBackgroundResource(R.drawable.praise);
				}else
				{
					col = MainApplication.scontext.getResources().getColor(R.color.seagreen);
					bookReviewView.praiseNum.setTextColor(col);
					bookReviewView.praiseIcon.setBackgroundResource(R.drawable.praise2);
				}
			}
			// position and rb are final so the listener can capture them, and it reports the
			// review with its list position.
			bookReviewView.praiseBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						mListener.onClick(v, rb, position);
					}
				}
			});
		}
		return convertView;
	}

}
