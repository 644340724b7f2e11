/*
 * Supplies the note and right-button label for each row of a base book list: the note names the
 * borrower, and the label is picked from the item's status code.
 */
package com.jalvaro.taoshu;

import android.content.Context;

import java.util.ArrayList;

public class MyLendListAdapter extends BaseBookListAdapter
{
	public MyLendListAdapter(Context context, ArrayList<BaseBookData> list, RightBtnClickListener listener)
	{
		super(context, list, listener);
	}

	@Override
	protected String getNote(BaseBookData d)
	{
		LendBookData lData = (LendBookData)d;
		return "借给" + lData.getBorrowName();
	}

	@Override
	protected String getBtnText(BaseBookData d)
	{
		OrderBookData oData = (OrderBookData)d;
		String text;

		// Status 4 gives the confirm-receipt label and 5 gives the view-details label; 1, 3 and
		// any other code give the cancel label.
		switch (oData.getStatus())
		{
			case 1:
				text = "取消预订";
				break;

			case 4:
				text = "确认收货";
				break;
				
			case 5:
				text = "查看详情";
				break;
				
			case 3:
			default:
				text = "取消预订";
				break;
		}
		return text;
	}
}
