/*
 * Drives a list whose first row is a rotating banner with three dots and eight category buttons,
 * and whose other rows each show one book with its cover, name, author, publisher, comment count,
 * score and stars. A Handler runs a runnable every 7000 ms that advances mCurDotIndex and calls
 * notifyDataSetChanged. That makes the list rebind row 0, where initflipper shows the background
 * of the current ActivityInfo and changeDot highlights its dot. Swipes on the banner move the same
 * index, and a tap opens that entry's web page. SetActivity must supply a non-empty list before
 * row 0 is first bound or the first tick fires, since both index into mActivityInfos.
 */
package com.jalvaro.taoshu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class HotBookListAdapter extends BaseAdapter {
	/**
	 * Replaced by the constructor's list; getView casts every element, row 0 included, to
	 * HotBookData, so each element must be one.
	 */
	private ArrayList<BaseBookData> list = new ArrayList<BaseBookData>();
	private Context context;
	private TextView mFlipper;
	/**
	 * X positions of the last touch-down and release on the banner; their difference decides
	 * whether the gesture was a tap or a swipe.
	 */
	private double mX1, mX2;
	/**
	 * Index into mActivityInfos of the banner being shown; the timer and the swipes wrap it so it
	 * stays within 0..size-1.
	 */
	private int mCurDotIndex;
	private RightBtnClickListener mRightBtnListener;
	private Handler mHandler;
	private Runnable mRunnable;
	private ArrayList<ActivityInfo> mActivityInfos;

	public static int sViewHeight;

	/**
	 * The timer starts here at construction, so the first tick comes 7 seconds later whether or
	 * not SetActivity has been called yet.
	 */
	public HotBookListAdapter(Context context, ArrayList<BaseBookData> dlist,RightBtnClickListener listener) {
		Reset();
		this.context = context;
		list = dlist;
		mRightBtnListener = listener;
		createHandler();
	}
	
	/**
	 * Only moves the banner back to its first entry; nothing is redrawn until the list is next
	 * notified.
	 */
	public void Reset()
	{
		mCurDotIndex = 0;		
	}
	
	/**
	 * Keeps the caller's list by reference and does not redraw.
	 */
	public void SetActivity(ArrayList<ActivityInfo> activityInfo)
	{
		mActivityInfos = activityInfo;
	}

	private void createHandler() {
		mRunnable = new Runnable() {
			@Override
			public void run() {
				// The runnable re-posts itself before doing its work, so the cycle keeps going
				// every 7 seconds until Destroy removes it.
				mHandler.postDelayed(mRunnable, 7000);
				mCurDotIndex++;
				// Wraps after the last entry: with three entries the index runs 0, 1, 2, 0.
				if (mCurDotIndex >= mActivityInfos.size()) {
					mCurDotIndex = 0;
				}
				// The list calls getView again, and the rebind of row 0 picks up the new index.
				notifyDataSetChanged();
			}
		};
		mHandler = new Handler();
		mHandler.postDelayed(mRunnable, 7000);
	}

	/** Stops the banner cycle; the screen showing this adapter calls it when it is destroyed. */
	public void Destroy() {
		mHandler.removeCallbacks(mRunnable);
	}

	/**
	 * Holds the child views of a book row in the row's tag, so findViewById runs only when a row
	 * is first inflated.
	 */
	class BookInfoView {
		ImageView bookCover;
		ImageView star1, star2, star3, star4, star5;
		TextView bookName;
		TextView authorName;
		TextView mainPublisher;
		TextView mainComment;
		TextView mainScore;
		View rightBtn;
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
	 * Row 0 gets its own view type, so the list only recycles a banner view into position 0 and a
	 * book view elsewhere; this is what makes the tag casts in getView match.
	 */
	@Override
	public int getItemViewType(int position) {
		return position == 0 ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// 首先根据position获取当前的数据对象
		HotBookData book = (HotBookData) list.get(position);
		// 如果convertView为空，则新创建一个view对象
		BookInfoView bookInfoView = null;
		TextView flipper = null;
		if (convertView == null) {
			// 通过LayoutInflater将指定的布局文件转为View对象
			if (position == 0) {
				convertView = LayoutInflater.from(context).inflate(R.layout.hot_book_list_item1, parent, false);
				flipper = (TextView) convertView.findViewById(R.id.viewflipper);
				convertView.setTag(flipper);
				initflipper(flipper);
			} else {
				bookInfoView = new BookInfoView();
				convertView = LayoutInflater.from(context).inflate(R.layout.hot_book_list_item2, parent, false);
				bookInfoView.bookCover = (ImageView) convertView.findViewById(R.id.icon);
				bookInfoView.bookName = (TextView) convertView.findViewById(R.id.bookName);
				bookInfoView.authorName = (TextView) convertView.findViewById(R.id.peopleName);
				bookInfoView.mainPublisher = (TextView) convertView.findViewById(R.id.mainPublisher);
				bookInfoView.mainComment = (TextView) convertView.findViewById(R.id.maincomment);
				bookInfoView.mainScore = (TextView) convertView.findViewById(R.id.note);
				bookInfoView.rightBtn = convertView.findViewById(R.id.rightBtn);
				bookInfoView.star1 = (ImageView) convertView.findViewById(R.id.star1);
				bookInfoView.star2 = (ImageView) convertView.findViewById(R.id.star2);
				bookInfoView.star3 = (ImageView) convertView.findViewById(R.id.star3);
				bookInfoView.star4 = (ImageView) convertView.findViewById(R.id.star4);
				bookInfoView.star5 = (ImageView) convertView.findViewById(R.id.star5);// 设置view缓存存储ViewHolder对象
				convertView.setTag(bookInfoView);
			}
		} else // 如果convertView不为空，
		{
			if (position == 0) {
				flipper = (TextView) convertView.getTag();
			} else {
				bookInfoView = (BookInfoView) convertView.getTag();
			}
		}

		// 然后设置book里面的相关值到viewHolder对象里面去
		// 最后返回convertview对象，并显示在listview
		if (flipper != null) {
			// Each bind of row 0 reapplies the current background with a 400 ms fade-in, refreshes
			// the dots and reattaches the category listeners.
			initflipper(flipper);
			changeDot(convertView);
			setCategoryListener(convertView);
		} else if (bookInfoView != null) {
			// A positive id loads the cover from its URL; ids -1 and -2 use two built-in
			// drawables; any other id leaves the image view as it was.
			if(book.getBkId()>0){
				BookCoverManager.Get(book.getCoverUrl(), bookInfoView.bookCover, this);
			}else if(book.getBkId() == -1){
				bookInfoView.bookCover.setImageResource(R.drawable.xwz);
			}else if(book.getBkId() == -2){
				bookInfoView.bookCover.setImageResource(R.drawable.txz);
			}
			bookInfoView.bookName.setText(book.getBookName());
			bookInfoView.authorName.setText(book.getAuthorName());
			// The score is shown with one decimal, for example 8 becomes "8.0".
			bookInfoView.mainScore.setText(String.format("%.1f", book.GetScore()));
			// The row position goes into the button's tag so the one shared listener can tell
			// which row was clicked.
			bookInfoView.rightBtn.setTag(position);
			bookInfoView.rightBtn.setOnClickListener(mRightBtnListener);
			bookInfoView.mainPublisher.setText(book.getPublisher());
			int num = book.GetComment();
			String cnumstr = "";
			// Counts of 999 or more read "(999+)评论"; for example 42 reads "(42)评论".
			if (num >= 999) {
				cnumstr = "(999+)评论";
			} else {
				cnumstr = "(" + String.valueOf(num) + ")评论";
			}
			bookInfoView.mainComment.setText(cnumstr);
			setStar(bookInfoView, book.GetScore());
		}
		return convertView;
	}

	private void initflipper(TextView flipper) {
		mFlipper = flipper;
		ActivityInfo activityInfo = mActivityInfos.get(mCurDotIndex);
		mFlipper.setBackgroundResource(activityInfo.resid);
		AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setDuration(400);
		mFlipper.startAnimation(anim);
		// Returns true for every event so the banner keeps getting the gesture through to the
		// release.
		mFlipper.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mX1 = event.getX();
					break;
				// A cancelled gesture is handled the same way as a release, except that a cancel
				// near the down point (the list took the gesture to scroll) is no tap.
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					mX2 = event.getX();
					// Movement under 2 px counts as a tap, and only a real release, not a cancel,
					// opens the web page.
					if (Math.abs(mX1 - mX2) < 2) {
						if (event.getAction() == MotionEvent.ACTION_UP) gotoWebActivity();
					} else if (mX1 - mX2 > 0) {
						mCurDotIndex++;
						if (mCurDotIndex == mActivityInfos.size()) {
							mCurDotIndex = 0;
						}
						notifyDataSetChanged();
					} else if (mX2 - mX1 > 0) {
						mCurDotIndex--;
						if (mCurDotIndex == -1) {
							mCurDotIndex = mActivityInfos.size() - 1;
						}
						notifyDataSetChanged();
					}
					break;
				default:
					break;
				}
				return true;
			}
		});
	}

	/**
	 * The context is cast to Activity, so the adapter must be built with an Activity. Stats events
	 * exist only for banners 0 to 2, and higher indices open without one.
	 */
	private void gotoWebActivity() {
		ActivityInfo activityInfo = mActivityInfos.get(mCurDotIndex);
		if (activityInfo != null) {
			AppUtils.GotoWebViewActivity((Activity) context, activityInfo.name, activityInfo.url);
		}
		switch (mCurDotIndex) {
		case 0:
			GlobalStats.Stats(null, GlobalStats.EventType.Banner1);
			break;
		case 1:
			GlobalStats.Stats(null, GlobalStats.EventType.Banner2);
			break;
		case 2:
			GlobalStats.Stats(null, GlobalStats.EventType.Banner3);
			break;
		}
	}

	

	/**
	 * The layout has three dots: all are reset to normal first, then the one for index 0, 1 or 2
	 * is focused, so an index of 3 or more shows no focused dot.
	 */
	private void changeDot(View convertView) {
		if(convertView!= null){
			View dot1 = convertView.findViewById(R.id.v_dot0);// 中间的小点
			View dot2 = convertView.findViewById(R.id.v_dot1);
			View dot3 = convertView.findViewById(R.id.v_dot2);
			dot1.setBackgroundResource(R.drawable.dot_normal);// 首先都设置为普通的黑点
			dot2.setBackgroundResource(R.drawable.dot_normal);
			dot3.setBackgroundResource(R.drawable.dot_normal);

			switch (mCurDotIndex) {
			case 0:
				dot1.setBackgroundResource(R.drawable.dot_focused);
				break;
			case 1:
				dot2.setBackgroundResource(R.drawable.dot_focused);
				break;
			case 2:
				dot3.setBackgroundResource(R.drawable.dot_focused);
				break;
			}
		}
		
	}

	private void setCategoryListener(View convertView) {
		// One listener serves all eight buttons and picks by view id; each button logs its stats
		// event, then opens the category screen with a title and a number from 1 to 8.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				switch (view.getId()) {
				case R.id.ca1_btn:
					GlobalStats.Stats(null, GlobalStats.EventType.Category1);
					gotoCategoryActivity("新书榜", 1);
					break;
				case R.id.ca2_btn:
					GlobalStats.Stats(null, GlobalStats.EventType.Category2);
					gotoCategoryActivity("畅销书", 2);
					break;
				case R.id.ca3_btn:
					GlobalStats.Stats(null, GlobalStats.EventType.Category3);
					gotoCategoryActivity("小说", 3);
					break;
				case R.id.ca4_btn:
					GlobalStats.Stats(null, GlobalStats.EventType.Category4);
					gotoCategoryActivity("管理 ", 4);
					break;
				case R.id.ca5_btn:
					GlobalStats.Stats(null, GlobalStats.EventType.Category5);
					gotoCategoryActivity("心理学", 5);
					break;
				case R.id.ca6_btn:
					GlobalStats.Stats(null, GlobalStats.EventType.Category6);
					gotoCategoryActivity("儿童书籍", 6);
					break;
				case R.id.ca7_btn:
					GlobalStats.Stats(null, GlobalStats.EventType.Category7);
					gotoCategoryActivity("科技", 7);
					break;
				case R.id.ca8_btn:
					GlobalStats.Stats(null, GlobalStats.EventType.Category8);
					gotoCategoryActivity("其他", 8);
					break;
				}
			}
		};
		convertView.findViewById(R.id.ca1_btn).setOnClickListener(listener);
		convertView.findViewById(R.id.ca2_btn).setOnClickListener(listener);
		convertView.findViewById(R.id.ca3_btn).setOnClickListener(listener);
		convertView.findViewById(R.id.ca4_btn).setOnClickListener(listener);
		convertView.findViewById(R.id.ca5_btn).setOnClickListener(listener);
		convertView.findViewById(R.id.ca6_btn).setOnClickListener(listener);
		convertView.findViewById(R.id.ca7_btn).setOnClickListener(listener);
		convertView.findViewById(R.id.ca8_btn).setOnClickListener(listener);
	}

	/**
	 * The category screen gets its title under "name" and its number under "id".
	 */
	private void gotoCategoryActivity(String name, int id) {
		Intent i = new Intent(context, BookCategoryActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("name", name);
		bundle.putInt("id", id);
		i.putExtras(bundle);
		context.startActivity(i);
	}

	/**
	 * Reads the score on a 0 to 10 scale, with two points per star. Every star is reset to off
	 * first so a recycled row loses its old stars. An exact even score fills the last lit star,
	 * and any other score shows it as half: 7.0 gives three full stars and a half fourth, while
	 * 8.0 gives four full. Scores of 0 or less, or above 10, light none.
	 */
	private void setStar(BookInfoView bookInfoView, double score) {		
		bookInfoView.star1.setImageResource(R.drawable.rating_star_small_off);
		bookInfoView.star2.setImageResource(R.drawable.rating_star_small_off);
		bookInfoView.star3.setImageResource(R.drawable.rating_star_small_off);
		bookInfoView.star4.setImageResource(R.drawable.rating_star_small_off);
		bookInfoView.star5.setImageResource(R.drawable.rating_star_small_off);
		if (score <= 0) {
			return;
		} else if (score <= 2) {
			if (score == 2) {
				bookInfoView.star1.setImageResource(R.drawable.rating_star_small_on);
			}else{
				bookInfoView.star1.setImageResource(R.drawable.rating_star_small_half);
			}
		} else if (score <= 4) {
			bookInfoView.star1.setImageResource(R.drawable.rating_star_small_on);
			if (score == 4) {
				bookInfoView.star2.setImageResource(R.drawable.rating_star_small_on);
			}else{
				bookInfoView.star2.setImageResource(R.drawable.rating_star_small_half);
			}
		} else if (score <= 6) {
			bookInfoView.star1.setImageResource(R.drawable.rating_star_small_on);
			bookInfoView.star2.setImageResource(R.drawable.rating_star_small_on);
			if (score == 6) {
				bookInfoView.star3.setImageResource(R.drawable.rating_star_small_on);
			}else{
				bookInfoView.star3.setImageResource(R.drawable.rating_star_small_half);
			}
		} else if (score <= 8) {
			bookInfoView.star1.setImageResource(R.drawable.rating_star_small_on);
			bookInfoView.star2.setImageResource(R.drawable.rating_star_small_on);
			bookInfoView.star3.setImageResource(R.drawable.rating_star_small_on);
			if (score == 8) {
				bookInfoView.star4.setImageResource(R.drawable.rating_star_small_on);
			}else{
				bookInfoView.star4.setImageResource(R.drawable.rating_star_small_half);
			}
		} else if (score <= 10) {
			bookInfoView.star1.setImageResource(R.drawable.rating_star_small_on);
			bookInfoView.star2.setImageResource(R.drawable.rating_star_small_on);
			bookInfoView.star3.setImageResource(R.drawable.rating_star_small_on);
			bookInfoView.star4.setImageResource(R.drawable.rating_star_small_on);
			if (score == 10) {
				bookInfoView.star5.setImageResource(R.drawable.rating_star_small_on);
			}else{
				bookInfoView.star5.setImageResource(R.drawable.rating_star_small_half);
			}
		}
	}

}
