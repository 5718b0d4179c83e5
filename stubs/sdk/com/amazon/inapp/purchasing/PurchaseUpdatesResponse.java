/* Stand-in for Amazon's in-app purchasing SDK: the answer to initiatePurchaseUpdatesRequest. */
package com.amazon.inapp.purchasing;

import java.util.Set;

public final class PurchaseUpdatesResponse {
	public enum PurchaseUpdatesRequestStatus {
		SUCCESSFUL, FAILED
	}

	private final Set<Receipt> receipts;

	PurchaseUpdatesResponse(Set<Receipt> receipts) {
		this.receipts = receipts;
	}

	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
		// Always SUCCESSFUL here; Amazon's SDK can report FAILED.
		return PurchaseUpdatesRequestStatus.SUCCESSFUL;
	}

	public Set<Receipt> getReceipts() {
		return receipts;
	}
}
