package com.jalvaro.taoshu;

import android.view.View;

public interface OnPraiseBtnClickListener 
{
	public abstract void onClick(View v,Object item,int position);
}
