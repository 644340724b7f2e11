// Stands in for the footer of the XListView library (me.maxwin.view), which no registry serves.
package me.maxwin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvaro.taoshu.R;

/**
 * The "load more" row at the end of an XListView, inflated from R.layout.xlistview_footer.
 */
public class XListViewFooter extends LinearLayout {
	public final static int STATE_NORMAL = 0;
	public final static int STATE_READY = 1;
	public final static int STATE_LOADING = 2;

	private View mContentView;
	private View mProgressBar;
	private TextView mHintView;
	private int mContentHeight;

	public XListViewFooter(Context context) {
		super(context);
		init(context);
	}

	public XListViewFooter(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		View root = LayoutInflater.from(context).inflate(R.layout.xlistview_footer, null);
		addView(root, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mContentView = root.findViewById(R.id.xlistview_footer_content);
		mProgressBar = root.findViewById(R.id.xlistview_footer_progressbar);
		mHintView = (TextView) root.findViewById(R.id.xlistview_footer_hint_textview);
		mContentHeight = mContentView.getLayoutParams() != null ? mContentView.getLayoutParams().height : ViewGroup.LayoutParams.WRAP_CONTENT;
		setState(STATE_NORMAL);
	}

	public void setState(int state) {
		mProgressBar.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.GONE);
		mHintView.setVisibility(state == STATE_LOADING ? View.INVISIBLE : View.VISIBLE);
		mHintView.setText(state == STATE_READY ? R.string.xlistview_footer_hint_ready : R.string.xlistview_footer_hint_normal);
	}

	/** Collapses the content to no height (load more disabled). */
	public void hide() {
		setContentHeight(0);
	}

	public void show() {
		setContentHeight(mContentHeight);
	}

	private void setContentHeight(int height) {
		ViewGroup.LayoutParams lp = mContentView.getLayoutParams();
		if (lp == null) {
			return;
		}
		lp.height = height;
		mContentView.setLayoutParams(lp);
	}
}
