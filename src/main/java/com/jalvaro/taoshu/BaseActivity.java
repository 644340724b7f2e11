/*
 * Base screen that turns network replies into a visible page state. Its NetMsgHandler forwards
 * each reply to overridable hooks: by default a reply shows the content and a failure shows the
 * network error view. The show helper keeps the empty, error, content and loading views mutually
 * exclusive and resizes the template container to match. Every view is looked up by id and skipped
 * when absent, so one base serves many layouts, and static helpers let other activities fill in
 * the title, book info, cover and red-dot badges the same way.
 */
package com.jalvaro.taoshu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;

public class BaseActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Built during onCreate, so a subclass can hand it to a request as soon as its own onCreate
	 * has called super.onCreate.
	 */
	protected NetMsgHandler mNetHandler;
	
	@SuppressLint("ResourceAsColor")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		createHandler();		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Listeners are attached here rather than in onCreate because subclasses such as
		// BookCategoryActivity call setContentView only after super.onCreate, so these views do
		// not exist yet at that point.
		RelativeLayout undoBtn = (RelativeLayout)findViewById(R.id.undoBtn);
		if (undoBtn != null) {
			undoBtn.setOnClickListener(this);
		}
		
		View networkerror = findViewById(R.id.networkerror);
		if (networkerror != null) {
			networkerror.setOnClickListener(this);
		}
	}
	
	private void createHandler() {
		// Each of the three handler callbacks forwards to the matching protected hook, so
		// subclasses change behaviour by overriding the hooks rather than replacing the handler.
		mNetHandler = new NetMsgHandler(this) {
			
			@Override
			protected void onBeforeHandle(Message msg) {				
				BaseActivity.this.onBeforeHandleNetMsg(msg);
			}

			@Override
			protected void onHandleMsg(Message msg) throws InstantiationException, IllegalAccessException, ClassNotFoundException, JSONException {
				BaseActivity.this.onHandleNetMsg(msg);
			}

			@Override
			protected void onHandleExp(Message msg) {		
				BaseActivity.this.onHandleNetExp(msg);
			}
		};
	}
	
	protected void onBeforeHandleNetMsg(Message msg) {}
	
	/**
	 * Default reply handling only reveals the content; a subclass that overrides it chooses the
	 * state view itself.
	 */
	protected void onHandleNetMsg(Message msg) throws InstantiationException, IllegalAccessException, ClassNotFoundException, JSONException {
		ShowContent();
	}
	
	protected void onHandleNetExp(Message msg) {
		ShowNetworkError();
	}
	
	protected void onNetErrorClicked() {}

	@Override
	public void onClick(View v) {		
		// The back button closes the screen and a tap on the error view goes to onNetErrorClicked,
		// which does nothing unless a subclass retries; other ids fall through untouched.
		switch (v.getId()) {
			case R.id.undoBtn: {
				finish();
				break;
			}
			case R.id.networkerror: {
				onNetErrorClicked();
				break;
			}
		}
	}
	
	public void SetTitle(String title) {
		TextView view = (TextView) findViewById(R.id.viewTitle);
		if (view != null) {
			view.setText(title);
		}
	}
	
	/**
	 * Static form for activities that do not extend this class; a layout without viewTitle is left
	 * as is.
	 */
	public static void SetTitle(Activity activity, String title) {
		TextView view = (TextView) activity.findViewById(R.id.viewTitle);
		if (view != null) {
			view.setText(title);
		}
	}
	
	/**
	 * msg.obj must be a String or the cast throws; null or empty text yields null instead of a
	 * result object, so callers need a null check.
	 */
	public static NetResponseResult ParseResponseResult(Message msg) {
		String response = (String) msg.obj;
		if (response == null || response.isEmpty()) {
        	return null;
        }
		return new NetResponseResult(response);
	}
	
	public NetResponseResult GetResponseResult(Message msg) {
		return ParseResponseResult(msg);
	}
	
	public void ShowEmpty() {
		show(View.VISIBLE, View.GONE, View.GONE, View.GONE);
	}
	
	public void ShowNetworkError() {
		show(View.GONE, View.VISIBLE, View.GONE, View.GONE);
	}
	
	public void ShowContent() {
		show(View.GONE, View.GONE, View.VISIBLE, View.GONE);		
	}
	
	/**
	 * Besides the 200 ms fade-in of the hint, the loadingHintView inside it gets loading_anim with
	 * a linear interpolator, so it runs at a constant rate.
	 */
	public void ShowLoadingHint() {
		show(View.GONE, View.GONE, View.GONE, View.VISIBLE);
		
		LinearLayout loadinghint = (LinearLayout) findViewById(R.id.loadinghint);
		if (loadinghint != null) {
			AlphaAnimation anim = new AlphaAnimation(0, 1);
	        anim.setDuration(200);
	        loadinghint.startAnimation(anim);
		}			
		
		View view = findViewById(R.id.loadingHintView);
		if (view != null) {
			Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.loading_anim);
			LinearInterpolator lin = new LinearInterpolator();
			operatingAnim.setInterpolator(lin);
			view.startAnimation(operatingAnim);
		}		
	}
	
	/**
	 * Resets first by hiding the shared empty/error container and shrinking the template, then any
	 * visible empty, error or loading view reopens and stretches them; content never does.
	 * Example: ShowContent passes (GONE, GONE, VISIBLE, GONE), so the container stays hidden, the
	 * template wraps its content and only contentLayout fades in.
	 */
	private void show(int emptyVisibility, int errorVisibility, int contentVisibility, int loadingVisibility) {
		showEmptyAndErrorLayout(View.GONE);
		adjustLp(View.GONE);
		
		View emptycontent = findViewById(R.id.emptycontent);
		if (emptycontent != null) {
			
			emptycontent.setVisibility(emptyVisibility);
			
			if (emptyVisibility == View.VISIBLE) {
				showEmptyAndErrorLayout(View.VISIBLE);
				adjustLp(View.VISIBLE);
				FadeInView(emptycontent);
			}
		}
		
		View networkerror = findViewById(R.id.networkerror);
		if (networkerror != null) {			
			networkerror.setVisibility(errorVisibility);			
			if (errorVisibility == View.VISIBLE) {
				showEmptyAndErrorLayout(View.VISIBLE);
				adjustLp(View.VISIBLE);
				FadeInView(networkerror);
			}
		}
		
		View contentLayout = findViewById(R.id.contentLayout);
		if (contentLayout != null) {
			contentLayout.setVisibility(contentVisibility);			
			if (contentVisibility == View.VISIBLE) {				
				FadeInView(contentLayout);
			}
		}
		
		View loadinghint = findViewById(R.id.loadinghint);
		if (loadinghint != null) {			
			loadinghint.setVisibility(loadingVisibility);
			if (loadingVisibility == View.VISIBLE) {
				showEmptyAndErrorLayout(View.VISIBLE);
				adjustLp(View.VISIBLE);
				FadeInView(loadinghint);
			}
		}
	}
	
	/**
	 * Sets activitytemple1 to WRAP_CONTENT when no state view is shown and MATCH_PARENT while one
	 * is; the params object is modified in place.
	 */
	private void adjustLp(int visibility) {
		LinearLayout view = (LinearLayout) findViewById(R.id.activitytemple1);
		if (view != null) {
			ViewGroup.LayoutParams lParams = view.getLayoutParams();
			if (visibility == View.GONE) {
				lParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			}
			else {
				lParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
			}
			// Reassigning the params is what requests a new layout; changing the height field
			// alone would not take effect.
			view.setLayoutParams(lParams);
		}
	}
	
	private void showEmptyAndErrorLayout(int visibility) {
		View view = findViewById(R.id.emptyAndErrorLayout);
		if (view != null) {
			view.setVisibility(visibility);
		}
	}
	
	public void FadeInView(View view) {
		AlphaAnimation anim = new AlphaAnimation(0, 1);
        anim.setDuration(200);
        view.startAnimation(anim);
	}
	
	public void SetBookCoverAndBg(String coverUrl) {
		SetBookCoverAndBg(this, coverUrl);
	}
	
	/**
	 * Loads the cover URL into the cover image and passes the same URL to GetBlur for the bclo
	 * background; each view is optional.
	 */
	public static void SetBookCoverAndBg(Activity activity, String coverUrl) {
		
		ImageView iv = (ImageView) activity.findViewById(R.id.reserveBookBookCover);
		if (iv != null) {
			BookCoverManager.Get(coverUrl, iv);
		}
		
		View bclo = activity.findViewById(R.id.bclo);			
		if (bclo != null) {
			BookCoverManager.GetBlur(coverUrl, bclo);
		}
	}
	
	public void SetBookInfoActive(boolean isShow) {
		SetBookInfoActive(this, isShow);
	}
	
	public void SetBookInfo(String bname, String publisher, String author) {
		SetBookInfo(this, bname, publisher, author);
	}
	
	/**
	 * GONE rather than INVISIBLE, so the info block frees its space when hidden.
	 */
	public static void SetBookInfoActive(Activity activity, boolean isShow) {
		View bookinfolo2 = activity.findViewById(R.id.bookinfolo2);
		if (bookinfolo2 != null) {
			if (isShow) {
				bookinfolo2.setVisibility(View.VISIBLE);
			}
			else {
				bookinfolo2.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Filling in the info always makes the block visible first.
	 */
	public static void SetBookInfo(Activity activity, String bname, String publisher, String author) {
		SetBookInfoActive(activity, true);
		
		TextView tv = (TextView) activity.findViewById(R.id.reserveBookName);
		if (tv != null) {
			tv.setText(bname);
		}
		
		TextView tvPublisher = (TextView) activity.findViewById(R.id.bookpublisher);
		if (tvPublisher != null) {
			tvPublisher.setText(publisher);
		}
		
		TextView tvAuthor = (TextView) activity.findViewById(R.id.reserveBookAuthor);
		if (tvAuthor != null) {
			tvAuthor.setText(author);
		}
	}
	
	/**
	 * Shows the badge only for a positive count; zero or negative uses INVISIBLE, which keeps its
	 * space in the layout. With isShowNum false the badge is a blank dot.
	 */
	public static void SetRedPoint(TextView tv, int num, boolean isShowNum, boolean isSetShortcutBadger) {
		if (tv != null) {
			if (num > 0) {
				tv.setVisibility(View.VISIBLE);
			}
			else {
				tv.setVisibility(View.INVISIBLE);
			}
			
			if (isShowNum) {
				// Counts of 100 or more collapse to an ellipsis: 7 shows as 7, 150 as three dots.
				if (num >= 100) {
					tv.setText("...");
				}
				else {
					tv.setText(String.valueOf(num));
				}				
			}
			else {
				tv.setText("");
			}
			
			if (isSetShortcutBadger) {			
				// The launcher badge count comes from the notification messages held in
				// DataManager.myinfo.
				ShortcutBadger.applyCount(MainApplication.scontext, DataManager.myinfo.mNotificationMsg.Count());
			}
		}
	}
	
	public static void SetRedPoint(TextView tv, int num, boolean isShowNum) {
		SetRedPoint(tv, num, isShowNum, true);
	}
	
	/**
	 * A resId of 0 leaves visibility alone but still attaches the listener; the layout must
	 * contain rightTvBtn1 and rightIcon1, since these lookups are not null-checked.
	 */
	public void SetRightTopIcon1(int resId) {
		if(resId != 0) {
			findViewById(R.id.rightTvBtn1).setVisibility(View.VISIBLE);
			TextView textView=(TextView) findViewById(R.id.rightIcon1);
			textView.setBackgroundResource(resId);
		}
		findViewById(R.id.rightTvBtn1).setOnClickListener(this);
	}
	
	public void SetRightTopIcon2(int resId) {
		if(resId != 0) {
			findViewById(R.id.rightTvBtn2).setVisibility(View.VISIBLE);
			TextView textView=(TextView) findViewById(R.id.rightIcon2);
			textView.setBackgroundResource(resId);
		}
		findViewById(R.id.rightTvBtn2).setOnClickListener(this);
	}
	
	public void SetRightTopIcon3(int resId) {
		if(resId != 0) {
			findViewById(R.id.rightTvBtn3).setVisibility(View.VISIBLE);
			TextView textView=(TextView) findViewById(R.id.rightIcon3);
			textView.setBackgroundResource(resId);
		}
		findViewById(R.id.rightTvBtn3).setOnClickListener(this);
	}
	
	/**
	 * Same pattern with text: null or empty text leaves visibility unchanged.
	 */
	public void SetRightTopTv4(String text) {
		if(text != null && !text.isEmpty()) {
			findViewById(R.id.rightTvBtn4).setVisibility(View.VISIBLE);
			TextView textView=(TextView) findViewById(R.id.rightTv4);
			textView.setText(text);
		}
		findViewById(R.id.rightTvBtn4).setOnClickListener(this);
	}
}
