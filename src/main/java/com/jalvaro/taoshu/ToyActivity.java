/*
 * An empty activity: onCreate only calls the superclass, and onClick has no body.
 */
package com.jalvaro.taoshu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class ToyActivity extends Activity implements View.OnClickListener {
	private BaseBookData		mBaseBookData;
	private String			mFriendName;
	private int				mFuid;

	@SuppressLint("ResourceAsColor")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}

	
	@Override
	public void onClick(View v) 
	{

	}

	
}
