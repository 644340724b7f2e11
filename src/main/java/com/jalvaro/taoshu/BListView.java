package com.jalvaro.taoshu;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A plain ListView; only named by the unused AppUtils.SetLoadMoreState overload.
 */
public class BListView extends ListView {

	/**
	 * Three constructors so the view can be built in code or inflated from a layout, with or
	 * without a style.
	 */
	public BListView(Context context) {
		super(context);
	}

	public BListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
