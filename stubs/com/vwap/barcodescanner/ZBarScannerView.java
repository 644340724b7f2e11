// Stands in for the ZBar camera scanner view (com.vwap.barcodescanner), which no registry serves.
// It opens no camera: scan(Result) hands a result to the handler as the camera would.
package com.vwap.barcodescanner;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;

public class ZBarScannerView extends View {

	public interface ResultHandler {
		public void handleResult(Result rawResult);
	}

	private ResultHandler mResultHandler;
	private boolean mCameraStarted = false;

	public ZBarScannerView(Context context, DisplayMetrics dm) {
		super(context);
	}

	public void setResultHandler(ResultHandler resultHandler) {
		mResultHandler = resultHandler;
	}

	public void startCamera() {
		mCameraStarted = true;
	}

	public void stopCamera() {
		mCameraStarted = false;
	}

	/** Delivers a decoded barcode to the handler while the camera runs; returns whether it did. */
	public boolean scan(Result result) {
		if (!mCameraStarted || mResultHandler == null) {
			return false;
		}
		mResultHandler.handleResult(result);
		return true;
	}
}
