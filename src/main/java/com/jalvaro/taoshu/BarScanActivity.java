/*
 * Full-screen barcode scanner that sends the scanned code to UploadBookActivity. A ZBarScannerView
 * fills the window, with a small back button laid over it. The camera runs only between onResume
 * and onPause, and each decoded result is handed to handleResult.
 */
package com.jalvaro.taoshu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.vwap.barcodescanner.Result;
import com.vwap.barcodescanner.ZBarScannerView;

public class BarScanActivity extends Activity implements
		ZBarScannerView.ResultHandler, View.OnClickListener {

	private ZBarScannerView mScannerView;
	
	/**
	 * Static reference to the most recently created instance, cleared when that instance is
	 * destroyed.
	 */
	public static BarScanActivity sThisActivity = null;
	
	private String mIsbn;
	private String mScanBarcodeFormat;
	
	
	@SuppressLint("ResourceAsColor")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Button size of 50 density-independent pixels; at density 2 this is a 100 px square
		// holding a 60 px icon.
		int height = (int) (50 * dm.density);

		mScannerView = new ZBarScannerView(this, dm);

		setContentView(mScannerView);

		FrameLayout flo = new FrameLayout(this);
		addContentView(flo, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		RelativeLayout rlo = new RelativeLayout(this);
		rlo.setBackgroundResource(R.drawable.selector_white_btn);
		// onClick matches this id to finish the scanner.
		rlo.setId(2000);
		flo.addView(rlo, new ViewGroup.LayoutParams(height, height));

		LinearLayout undo = new LinearLayout(this);
		undo.setBackgroundResource(R.drawable.undo_icon);

		RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(
				(int) (30 * dm.density), (int) (30 * dm.density));
		rparams.addRule(RelativeLayout.CENTER_IN_PARENT);
		rlo.addView(undo, rparams);

		// add listener

		rlo.setOnClickListener(this);

		sThisActivity = this;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case 2000:
			finish();
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The result handler is set again on each resume, before the camera starts.
		mScannerView.setResultHandler(this); // Register ourselves as a handler
												// for scan results.
		mScannerView.startCamera(); // Start camera on resume

		Debug.Log("onResume BarScanActivity");
	}

	@Override
	public void onPause() {
		super.onPause();
		mScannerView.stopCamera(); // Stop camera on pause
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the static reference only while it still points at this instance, so a newer
		// scanner's reference is kept.
		if (sThisActivity == this) {
			sThisActivity = null;
		}
	}

	@Override
	public void handleResult(Result rawResult) {
		mIsbn = rawResult.getContents();
		// The format is only logged; only the contents are passed on, as the "isbn" extra.
		mScanBarcodeFormat = rawResult.getBarcodeFormat().getName();
		Log.e("aa", "aa, " + mIsbn);
		Log.e("aa", "aa, " + mScanBarcodeFormat);
		gotoBarScanResultActivity();
	}

	private void gotoBarScanResultActivity() {
		Intent intent = new Intent(this, UploadBookActivity.class);
		// With NO_HISTORY the upload screen is dropped from the back stack once the user moves
		// away from it, while the scanner stays open underneath.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		Bundle bundle = new Bundle();
		bundle.putString("isbn", mIsbn);
		intent.putExtras(bundle);
		startActivity(intent);
	}
}
