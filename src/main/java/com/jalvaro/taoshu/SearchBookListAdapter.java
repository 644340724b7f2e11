/*
 * Adapts search results to the shared book list: each row's note is the book's location, its
 * author slot shows the lend name, and the button reads "添加" in upload mode or "借入" otherwise.
 */
package com.jalvaro.taoshu;

import android.content.Context;

import java.util.ArrayList;

public class SearchBookListAdapter extends BaseBookListAdapter {
	private boolean mIsUpload;	

	public SearchBookListAdapter(Context context, ArrayList<BaseBookData> bdata, RightBtnClickListener listener,boolean isupload) {
		super(context,bdata,listener);
		mIsUpload = isupload;
	}

	
	@Override
	protected String getNote(BaseBookData data) {
		// Every item handed to this adapter must be a BorrowBookData, or these casts throw.
		BorrowBookData sData = (BorrowBookData) data;
		return sData.getLocation();
	}
	
	@Override
	protected String getBtnText(BaseBookData data) {
		return mIsUpload? "添加" : "借入";
	}

	@Override
	protected String getAuthorName(BaseBookData data) {
		BorrowBookData bData = (BorrowBookData) data;
		return bData.getLendName();
	}
}
