/*
 * Supplies a list-row button listener that opens the reservation screen for the book at the
 * clicked row, or the login screen when nobody is logged in. The row index comes from
 * RightBtnClickListener, which reads it from the view tag.
 */
package com.jalvaro.taoshu;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;

public class ReserveBookLogic
{
	private Activity mActivity;
	private ArrayList<BaseBookData> mBookData;
	private RightBtnClickListener mRightBtnListener;
	
	public ReserveBookLogic(Activity activity,ArrayList<BaseBookData> data)
	{
		mActivity = activity;
		mBookData = data;
		mRightBtnListener  = new RightBtnClickListener()
		{
			@Override
			public void RightBtnOnClick(int position,View v)
			{
				if(!DataManager.Islogined())
				{
					AppUtils.GotoLoginActivity(mActivity);
				}else
				{
					BaseBookData  data = mBookData.get(position);
					if(data!=null)
					{
						AppUtils.GotoReserveBookActivity(data,mActivity);
					}
				}
			}
		};
	}

	public RightBtnClickListener GetRightBtnClickListener()
	{
		return mRightBtnListener;
	}
}
