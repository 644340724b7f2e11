// Stands in for the XListView library (me.maxwin.view), a pull-to-refresh / load-more ListView
// that no registry serves.
package me.maxwin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvaro.taoshu.R;

/**
 * A ListView with one header (position 0, pulled down to refresh) and one footer (clicked, or
 * reached by scrolling, to load more). Pull refresh starts enabled, load more disabled.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}

	public enum LoadMoreState {
		None, Can, Loading
	}

	private final static float OFFSET_RADIO = 1.8f;

	private IXListViewListener mListener;
	private LinearLayout mHeaderView;
	private TextView mHeaderHint;
	private View mHeaderArrow;
	private View mHeaderProgress;
	private XListViewFooter mFooter;
	private int mHeaderThreshold;
	private int mHeaderHeight = 0;
	private float mLastY = -1;
	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing = false;
	private boolean mEnablePullLoad = false;
	private boolean mPullLoading = false;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		super.setOnScrollListener(this);
		mHeaderThreshold = (int) (60 * context.getResources().getDisplayMetrics().density);

		// The header row wraps the inflated layout, whose height is the part pulled into view.
		LinearLayout headerRow = new LinearLayout(context);
		headerRow.setGravity(Gravity.BOTTOM);
		mHeaderView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.xlistview_header, null);
		mHeaderView.setGravity(Gravity.BOTTOM);
		headerRow.addView(mHeaderView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
		mHeaderHint = (TextView) mHeaderView.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderArrow = mHeaderView.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgress = mHeaderView.findViewById(R.id.xlistview_header_progressbar);
		setHeaderHeight(0);
		setHeaderHint(R.string.xlistview_header_hint_normal, false);
		addHeaderView(headerRow, null, false);

		mFooter = new XListViewFooter(context);
		mFooter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		mFooter.hide();
		addFooterView(mFooter, null, false);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListener = l;
	}

	public XListViewFooter getFooter() {
		return mFooter;
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		if (!enable) {
			setHeaderHeight(0);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (enable) {
			mPullLoading = false;
			mFooter.setState(XListViewFooter.STATE_NORMAL);
			mFooter.show();
		} else {
			mFooter.hide();
		}
	}

	public void stopRefresh() {
		mPullRefreshing = false;
		setHeaderHint(R.string.xlistview_header_hint_normal, false);
		setHeaderHeight(0);
	}

	public void stopLoadMore() {
		mPullLoading = false;
		mFooter.setState(XListViewFooter.STATE_NORMAL);
	}

	private void startRefresh() {
		mPullRefreshing = true;
		setHeaderHint(R.string.xlistview_header_hint_loading, true);
		setHeaderHeight(mHeaderThreshold);
		if (mListener != null) {
			mListener.onRefresh();
		}
	}

	private void startLoadMore() {
		if (!mEnablePullLoad || mPullLoading) {
			return;
		}
		mPullLoading = true;
		mFooter.setState(XListViewFooter.STATE_LOADING);
		if (mListener != null) {
			mListener.onLoadMore();
		}
	}

	private void setHeaderHeight(int height) {
		mHeaderHeight = Math.max(0, height);
		mHeaderView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mHeaderHeight));
	}

	private void setHeaderHint(int textId, boolean loading) {
		if (mHeaderHint != null) {
			mHeaderHint.setText(textId);
		}
		if (mHeaderArrow != null) {
			mHeaderArrow.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
		}
		if (mHeaderProgress != null) {
			mHeaderProgress.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (mLastY == -1) {
				mLastY = ev.getRawY();
			}
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0
					&& (mHeaderHeight > 0 || deltaY > 0)) {
				setHeaderHeight(mHeaderHeight + (int) (deltaY / OFFSET_RADIO));
				setHeaderHint(mHeaderHeight > mHeaderThreshold ? R.string.xlistview_header_hint_ready
						: R.string.xlistview_header_hint_normal, false);
				setSelection(0);
			}
			break;
		default:
			mLastY = -1;
			if (!mPullRefreshing && mHeaderHeight > 0) {
				if (mEnablePullRefresh && mHeaderHeight > mHeaderThreshold) {
					startRefresh();
				} else {
					// The header snaps to zero height at once; the library animates this return
					// with a Scroller.
					setHeaderHeight(0);
				}
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Load more starts when scrolling stops at the last row and there is at least one data
		// row. The library starts it when the footer is clicked or pulled up past a set distance.
		if (scrollState == SCROLL_STATE_IDLE && getCount() > 2 && getLastVisiblePosition() >= getCount() - 1) {
			startLoadMore();
		}
	}

	/**
	 * This is empty here. The library overrides setOnScrollListener to keep the caller's listener
	 * and forward these calls to it. Here, setOnScrollListener replaces this view as the listener,
	 * which ends the idle check above.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
