package com.evsavo.fmh2013.billing;

import android.os.Bundle;

/** One request to Google Play's billing service, in-app billing version 2. */
public class BillingRequest {
	/** The protocol's response codes, in the order of their numbers. */
	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

		/** The code of a response_code number; a number the protocol doesn't know is RESULT_ERROR. */
		public static ResponseCode valueOf(int value) {
			ResponseCode[] values = values();
			return (value >= 0 && value < values.length) ? values[value] : RESULT_ERROR;
		}
	}

	static final String CHECK_BILLING_SUPPORTED = "CHECK_BILLING_SUPPORTED";
	static final String REQUEST_PURCHASE = "REQUEST_PURCHASE";
	static final String RESTORE_TRANSACTIONS = "RESTORE_TRANSACTIONS";
	static final String GET_PURCHASE_INFORMATION = "GET_PURCHASE_INFORMATION";
	static final String CONFIRM_NOTIFICATIONS = "CONFIRM_NOTIFICATIONS";

	final String type;
	String itemId;
	Long nonce;
	String[] notifyIds;

	BillingRequest(String type) {
		this.type = type;
	}

	Bundle makeRequestBundle(String packageName) {
		Bundle request = new Bundle();
		request.putString("BILLING_REQUEST", type);
		request.putInt("API_VERSION", 2);
		request.putString("PACKAGE_NAME", packageName);
		if (itemId != null) {
			request.putString("ITEM_ID", itemId);
		}
		if (nonce != null) {
			request.putLong("NONCE", nonce);
		}
		if (notifyIds != null) {
			request.putStringArray("NOTIFY_IDS", notifyIds);
		}
		return request;
	}
}
