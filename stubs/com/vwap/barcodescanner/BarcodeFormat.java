// Stands in for the ZBar scanner's BarcodeFormat (com.vwap.barcodescanner), which no registry serves.
package com.vwap.barcodescanner;

public class BarcodeFormat {
	public static final BarcodeFormat EAN13 = new BarcodeFormat("EAN13");
	public static final BarcodeFormat ISBN13 = new BarcodeFormat("ISBN13");

	private String mName;

	public BarcodeFormat(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}
}
