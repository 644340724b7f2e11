/*
 * Turns a row click into RightBtnOnClick(position, view) by reading the view's tag, which must be
 * an Integer row index; a null or non-Integer tag throws.
 */
package com.jalvaro.taoshu;

import android.view.View;

public abstract class RightBtnClickListener implements View.OnClickListener 
{
	@Override
	public void onClick(View v) 
	{
		int position = (Integer)v.getTag();
		RightBtnOnClick(position,v);
	}
	public abstract void RightBtnOnClick(int position,View v);
}
