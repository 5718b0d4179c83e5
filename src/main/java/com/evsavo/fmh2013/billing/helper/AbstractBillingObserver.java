/*
 * Base for objects that receive `BillingController`'s callbacks for one activity. Subclasses
 * implement the billing-check, purchase-state and purchase-response handlers. Restore tracking and
 * launching the purchase screen come with defaults that use the held activity.
 */
package com.evsavo.fmh2013.billing.helper;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.util.Log;

import com.evsavo.fmh2013.billing.BillingRequest;
import com.evsavo.fmh2013.billing.model.Transaction;

/** Receives BillingController's results for one activity, which also shows the purchase screen. */
public abstract class AbstractBillingObserver {
	protected final Activity activity;
	/**
	 * Set only by `onTransactionsRestored` and never reset here, so one successful restore keeps
	 * it true for this observer's life.
	 */
	private boolean transactionsRestored = false;

	public AbstractBillingObserver(Activity activity) {
		this.activity = activity;
	}

	/** True once a restore that this observer saw was answered RESULT_OK. */
	public boolean isTransactionsRestored() {
		return transactionsRestored;
	}

	public void onTransactionsRestored() {
		transactionsRestored = true;
	}

	public void startPurchaseActivity(PendingIntent purchaseIntent) {
		try {
			// Starts the store's purchase screen from its PendingIntent with no extra flags; if
			// starting fails, the error is only logged.
			activity.startIntentSender(purchaseIntent.getIntentSender(), new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			Log.e("EvsaVo", "Could not start the purchase screen", e);
		}
	}

	/**
	 * `supported` is true only when the store answered the check with `RESULT_OK`.
	 */
	public abstract void onBillingChecked(boolean supported);

	public abstract void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state);

	public abstract void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response);
}
