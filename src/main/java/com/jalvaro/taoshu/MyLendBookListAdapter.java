/*
 * Shows lend records in the shared book list layout, with the borrower's name in the author slot
 * and the lend time as the note.
 */
package com.jalvaro.taoshu;

import android.content.Context;

import java.util.ArrayList;

public class MyLendBookListAdapter extends BaseBookListAdapter {
	
	public MyLendBookListAdapter(Context context, ArrayList<BaseBookData> list, RightBtnClickListener listener)
	{
		super(context, list, listener);
	}
	
	@Override
	protected String getAuthorName(BaseBookData data) {		
		// Each item must be castable to LendBookData and LendBookRecordData.
		LendBookData ldata = (LendBookData)data;
		return ldata.getBorrowName(); 
	}
	
	@Override
	protected String getNote(BaseBookData data)
	{
		LendBookRecordData lBRData = (LendBookRecordData)data;
		return lBRData.GetLendTime();
	}
}
