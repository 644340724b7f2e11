package com.jalvaro.taoshu;

import android.view.View;

/**
 * Callback for a click on a list row.
 */
public interface AddrSelectorListener 
{

	/**事件的回调方法
	 * @param item  单击的View
	 * @param position  单击的Item索引位置
	 */
	public void onItemClicked(View item, int position);

}
