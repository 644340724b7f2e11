/*
 * Binds a list of book records to the rows of a list view, one row per book showing cover, title,
 * author, publisher, a one-decimal score, a comment count and a five-star bar. getView reuses
 * recycled rows through a BookInfoView holder stored as the row's tag. It hands the cover to
 * BookCoverManager together with this adapter, so a cover that arrives late triggers a redraw, and
 * it calls setStar to turn the score into star images.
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

public class BookCategoryListAdapter extends BaseAdapter {
	/**
	 * The constructor replaces this with its argument, so the adapter reads the caller's list
	 * itself, and changes to that list show after notifyDataSetChanged.
	 */
	private ArrayList<BaseBookData> list = new ArrayList<BaseBookData>();
	private Context context;
	
	public BookCategoryListAdapter(Context c, ArrayList<BaseBookData> l){
		context = c;
		list = l;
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
		// Row 0 gets its own view type, so a recycled first row is handed back only to position 0
		// and the other rows recycle among themselves; getViewTypeCount must stay at 2 to match.
		if(position == 0){
			return 0;
		}else{
			return 1;
		}
	}
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Every element must be a HotBookData, or this cast throws.
		HotBookData vb = (HotBookData)list.get(position);
		BookInfoView bookEle = null;
		// A new row is inflated only when none is recycled; its child views are looked up once and
		// kept in the tag, so a reused row skips the findViewById calls.
		if(convertView == null) {
			bookEle = new BookInfoView();
			convertView = LayoutInflater.from(context).inflate(R.layout.hot_book_list_item2, parent, false);
			bookEle.bookCover = (ImageView) convertView.findViewById(R.id.icon);
			bookEle.bookName = (TextView) convertView.findViewById(R.id.bookName);
			bookEle.authorName = (TextView) convertView.findViewById(R.id.peopleName);
			bookEle.mainPublisher = (TextView) convertView.findViewById(R.id.mainPublisher);
			bookEle.mainComment = (TextView) convertView.findViewById(R.id.maincomment);
			bookEle.mainScore = (TextView) convertView.findViewById(R.id.note);
			bookEle.rightBtn = convertView.findViewById(R.id.rightBtn);
			bookEle.star1 = (ImageView)convertView.findViewById(R.id.star1);
			bookEle.star2 = (ImageView)convertView.findViewById(R.id.star2);
			bookEle.star3 = (ImageView)convertView.findViewById(R.id.star3);
			bookEle.star4 = (ImageView)convertView.findViewById(R.id.star4);
			bookEle.star5 = (ImageView)convertView.findViewById(R.id.star5);
			convertView.setTag(bookEle);
		} else {
			bookEle = (BookInfoView)convertView.getTag();
		}

		if(bookEle != null){
			// Passing this adapter means that when the worker thread loads a missing cover it
			// calls notifyDataSetChanged, getView runs again, and this call then finds the bitmap
			// in memory.
			BookCoverManager.Get(vb.getCoverUrl(), bookEle.bookCover, this);
			bookEle.bookName.setText(vb.getBookName());
			bookEle.authorName.setText(vb.getAuthorName());
			// Shows one decimal place: a score of 7.25 shows as 7.3, and 8 shows as 8.0.
			bookEle.mainScore.setText(String.format("%.1f", vb.GetScore()));
			bookEle.mainPublisher.setText(vb.getPublisher());
			String comment;
			int co = vb.GetComment();
			// Counts are capped in the text: 1200 shows as (999+) and 42 as (42), each followed by
			// the same label.
			if(co >= 999){
				comment = "(999+)评论";
			}else{
				comment = "(" + String.valueOf(co) + ")"+"评论";
			}
			bookEle.mainComment.setText(comment);
			setStar(bookEle, vb.GetScore());
		}
		return convertView;
	}
	/**
	 * Maps a 0–10 score onto five stars at two points per star. Every star is reset to off first,
	 * because the row may be recycled; then the band the score falls in lights the stars below it,
	 * and its last star shows full only on an exact even value. For 7.3, the band up to 8 gives
	 * stars 1–3 on, star 4 half and star 5 off. A score of 8 lights four stars. A score of 0 or
	 * less, or above 10, leaves all five off.
	 */
	private void setStar(BookInfoView bookEle, double data){
		bookEle.star1.setImageResource(R.drawable.rating_star_small_off);
		bookEle.star2.setImageResource(R.drawable.rating_star_small_off);
		bookEle.star3.setImageResource(R.drawable.rating_star_small_off);
		bookEle.star4.setImageResource(R.drawable.rating_star_small_off);
		bookEle.star5.setImageResource(R.drawable.rating_star_small_off);
		if(data <= 0){
		}else if(data <= 2){
			if(data == 2){
				bookEle.star1.setImageResource(R.drawable.rating_star_small_on);
			}else{
				bookEle.star1.setImageResource(R.drawable.rating_star_small_half);
			}
		}else if(data <= 4){
			bookEle.star1.setImageResource(R.drawable.rating_star_small_on);
			if(data == 4){
				bookEle.star2.setImageResource(R.drawable.rating_star_small_on);
			}else{
				bookEle.star2.setImageResource(R.drawable.rating_star_small_half);
			}
		}else if(data <= 6){
			bookEle.star1.setImageResource(R.drawable.rating_star_small_on);
			bookEle.star2.setImageResource(R.drawable.rating_star_small_on);
			if(data == 6){
				bookEle.star3.setImageResource(R.drawable.rating_star_small_on);
			}else{
				bookEle.star3.setImageResource(R.drawable.rating_star_small_half);
			}
		}else if(data <= 8){
			bookEle.star1.setImageResource(R.drawable.rating_star_small_on);
			bookEle.star2.setImageResource(R.drawable.rating_star_small_on);
			bookEle.star3.setImageResource(R.drawable.rating_star_small_on);
			if(data == 8){
				bookEle.star4.setImageResource(R.drawable.rating_star_small_on);
			}else{
				bookEle.star4.setImageResource(R.drawable.rating_star_small_half);
			}
		}else if(data <= 10){
			bookEle.star1.setImageResource(R.drawable.rating_star_small_on);
			bookEle.star2.setImageResource(R.drawable.rating_star_small_on);
			bookEle.star3.setImageResource(R.drawable.rating_star_small_on);
			bookEle.star4.setImageResource(R.drawable.rating_star_small_on);
			if(data == 10){
				bookEle.star5.setImageResource(R.drawable.rating_star_small_on);
			}else{
				bookEle.star5.setImageResource(R.drawable.rating_star_small_half);
			}
		}
	}
	/**
	 * Holds a row's child views, found once when the row is inflated.
	 */
	class BookInfoView {
		ImageView bookCover;
		TextView bookName;
		TextView authorName;
		TextView mainScore;
		TextView mainPublisher;
		TextView mainComment;
		
		View rightBtn;
		
		ImageView star1;
		ImageView star2;
		ImageView star3;
		ImageView star4;
		ImageView star5;
	}
		
}
