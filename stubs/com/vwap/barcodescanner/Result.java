// Stands in for the ZBar scanner's Result (com.vwap.barcodescanner), which no registry serves.
package com.vwap.barcodescanner;

/** One decoded barcode: its contents and format. */
public class Result {
	private String mContents;
	private BarcodeFormat mBarcodeFormat;

	public Result(String contents, BarcodeFormat format) {
		mContents = contents;
		mBarcodeFormat = format;
	}

	public String getContents() {
		return mContents;
	}

	public BarcodeFormat getBarcodeFormat() {
		return mBarcodeFormat;
	}
}
