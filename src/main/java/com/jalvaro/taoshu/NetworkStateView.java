package com.jalvaro.taoshu;

import android.os.Handler;
import android.view.View;

/**
 * Shows the network error bar in place of the span view while the network is down. It checks once
 * at Start, then keeps checking until Destroy.
 */
public class NetworkStateView 
{
	private View mNetworkerrView;
	private View mSpanView;
	private View mLineView;
	private boolean mIsLineInvisible; 
	private Handler mHandler;
	private Runnable mRunnable;

	public void Start(View fragmentView)
	{
		mIsLineInvisible = false;
		mNetworkerrView = fragmentView.findViewById(R.id.networkerrorlo);
		mSpanView = fragmentView.findViewById(R.id.userInfoSpan1);
		mLineView = fragmentView.findViewById(R.id.networkerrline);
		
		createNetworkCheckHandler();
	}
	
	public void SetLineInVisible(boolean enable)
	{
		mIsLineInvisible = enable;
	}
	
	// Polls the network state every 10 seconds and toggles the error bar
	private void createNetworkCheckHandler()
	{
		 mRunnable = new Runnable() 
		 {
		    @Override
		    public void run() 
		    {
		    	boolean isNetworkAvailable = AppUtils.isNetworkAvailable();
		    	if(isNetworkAvailable)
		    	{
		    		if(mNetworkerrView != null) mNetworkerrView.setVisibility(View.GONE);
		    		if(mSpanView != null) mSpanView.setVisibility(View.VISIBLE);
		    	}
		    	else
		    	{
		    		if(mNetworkerrView != null) 
		    		{
		    			mNetworkerrView.setVisibility(View.VISIBLE);
		    			// The line is hidden only while the error bar shows and
		    			// SetLineInVisible(true) was called. Nothing here makes it visible again.
		    			if(mIsLineInvisible && mLineView != null) mLineView.setVisibility(View.GONE);
		    		}
		    		if(mSpanView != null) mSpanView.setVisibility(View.GONE);
		    	}
		    	
		        // The runnable reschedules itself, so checks continue until Destroy removes the
		        // callback.
		        mHandler.postDelayed(this, 10000);
		    }
		 };
		 
		 // new Handler() binds to the calling thread's Looper, so Start must run on a thread that
		 // has one.
		 mHandler = new Handler();
		 mHandler.post(mRunnable);
	}
	
	public void Destroy()
    {
		if( mHandler != null )
		{
			mHandler.removeCallbacks(mRunnable);
			mRunnable = null;
			mHandler = null;
		}
    }
}
