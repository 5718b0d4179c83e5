/* Stand-in for Amazon's in-app purchasing SDK: one bought item. */
package com.amazon.inapp.purchasing;

public final class Receipt {
	private final String sku;

	Receipt(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
