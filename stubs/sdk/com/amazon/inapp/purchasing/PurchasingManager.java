/*
 * Stand-in for Amazon's in-app purchasing SDK (no registry serves it): answers on the main
 * thread with a user id, FAILED purchases and no receipts; setPaid(true), a test's own call,
 * opens a fresh paying account whose purchases succeed and whose updates carry the bought SKUs.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashSet;
import java.util.Set;

public final class PurchasingManager {
	private static BasePurchasingObserver observer;
	private static boolean paid = false;
	private static int requestCount = 0;
	private static final Set<String> bought = new LinkedHashSet<String>();

	private PurchasingManager() {
	}

	public static void setPaid(boolean value) {
		paid = value;
		bought.clear();
	}

	public static void registerObserver(BasePurchasingObserver purchasingObserver) {
		observer = purchasingObserver;
	}

	/** Posts the answer to the main thread and gives the request its fresh id. */
	private static String answer(Runnable response, String requestId) {
		new Handler(Looper.getMainLooper()).post(response);
		return requestId;
	}

	private static String nextRequestId() {
		return Integer.toString(++requestCount);
	}

	public static String initiateGetUserIdRequest() {
		final BasePurchasingObserver target = observer;
		return answer(new Runnable() {
			public void run() {
				target.onGetUserIdResponse(new GetUserIdResponse("amazon-user"));
			}
		}, nextRequestId());
	}

	public static String initiatePurchaseRequest(String sku) {
		final BasePurchasingObserver target = observer;
		final String requestId = nextRequestId();
		final PurchaseResponse.PurchaseRequestStatus status = paid
				? PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL
				: PurchaseResponse.PurchaseRequestStatus.FAILED;
		if (paid) {
			bought.add(sku);
		}
		return answer(new Runnable() {
			public void run() {
				target.onPurchaseResponse(new PurchaseResponse(requestId, status));
			}
		}, requestId);
	}

	public static String initiatePurchaseUpdatesRequest(Offset offset) {
		final BasePurchasingObserver target = observer;
		final Set<Receipt> receipts = new LinkedHashSet<Receipt>();
		for (String sku : bought) {
			receipts.add(new Receipt(sku));
		}
		return answer(new Runnable() {
			public void run() {
				target.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(receipts));
			}
		}, nextRequestId());
	}
}
