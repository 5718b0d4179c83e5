package com.evsavo.fmh2013.billing.model;

/** One order of an item, as Google Play reports it. */
public class Transaction {
	/** The order's state; purchaseState numbers 0, 1 and 2 in that order. */
	public enum PurchaseState {
		PURCHASED, CANCELLED, REFUNDED;

		public static PurchaseState valueOf(int index) {
			return values()[index];
		}
	}

	public String orderId;
	public String productId;
	public PurchaseState purchaseState;
	public long purchaseTime;
	public String notificationId;
	public String developerPayload;

	public Transaction(String orderId, String productId, PurchaseState purchaseState,
			long purchaseTime, String notificationId, String developerPayload) {
		this.orderId = orderId;
		this.productId = productId;
		this.purchaseState = purchaseState;
		this.purchaseTime = purchaseTime;
		this.notificationId = notificationId;
		this.developerPayload = developerPayload;
	}
}
