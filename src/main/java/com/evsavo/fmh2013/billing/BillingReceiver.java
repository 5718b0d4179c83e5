/*
 * Routes the three Google Play billing broadcasts to `BillingController` by action and ignores any
 * other action. A missing request_id becomes -1, which matches no pending request. A missing
 * response_code becomes `RESULT_ERROR`'s ordinal 6, which `ResponseCode.valueOf` turns back into
 * `RESULT_ERROR`.
 */
package com.evsavo.fmh2013.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives Google Play's later answers to billing requests and hands them to BillingController. */
public class BillingReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
			BillingController.onResponseCode(intent.getLongExtra("request_id", -1),
					intent.getIntExtra("response_code", BillingRequest.ResponseCode.RESULT_ERROR.ordinal()));
		} else if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action)) {
			BillingController.onNotify(context, intent.getStringExtra("notification_id"));
		} else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
			// The signed data and signature are passed through unchanged; the controller checks
			// them before using anything.
			BillingController.onPurchaseStateChanged(context,
					intent.getStringExtra("inapp_signed_data"), intent.getStringExtra("inapp_signature"));
		}
	}
}
