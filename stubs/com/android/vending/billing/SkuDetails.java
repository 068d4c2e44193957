// Stand-in for Google Play in-app billing, which is not rebuilt here: a product's details in the store.
package com.android.vending.billing;

public class SkuDetails {
	private final String mType;
	private final String mSku;
	private final String mPrice;
	private final String mTitle;
	private final String mDescription;

	/**
	 * The real SkuDetails is built from JSON instead.
	 */
	public SkuDetails(String type, String sku, String price, String title, String description) {
		mType = type;
		mSku = sku;
		mPrice = price;
		mTitle = title;
		mDescription = description;
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getType() {
		return mType;
	}
}
