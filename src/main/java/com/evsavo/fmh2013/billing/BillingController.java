/*
 * Sends Google Play in-app billing version 2 requests and passes the results to every registered
 * observer. Each public call builds a `BillingRequest`, and `send` binds the store service just
 * for it. `sendRequest` then handles the immediate answer: billing-check results go straight to
 * observers, failed purchases are reported at once, and accepted requests wait in
 * `pendingRequests` until `BillingReceiver` forwards the final `RESPONSE_CODE`. A purchase runs
 * `requestPurchase`, then the purchase screen, then `onNotify` asking for details with a new
 * nonce, then `onPurchaseStateChanged` with signature and nonce checks, storage and callbacks, and
 * finally a confirm request for items bought with `confirm`. All state is static and shared by
 * every caller.
 */
package com.evsavo.fmh2013.billing;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;
import com.evsavo.fmh2013.R;
import com.evsavo.fmh2013.billing.helper.AbstractBillingObserver;
import com.evsavo.fmh2013.billing.model.Transaction;
import com.evsavo.fmh2013.billing.model.TransactionManager;
import com.evsavo.fmh2013.billing.security.DefaultSignatureValidator;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Google Play in-app billing, version 2: each request binds the store's service and sends one
 * Bundle; the store's later answers come through BillingReceiver and reach the registered
 * observers.
 */
public class BillingController {
	private static final String LogTag = "BillingController";

	/** What the app tells the billing code: the store's Base64 public key of this app. */
	public interface IConfiguration {
		/**
		 * Used by `onPurchaseStateChanged`, which answers it from the string resource
		 * `billing_public_key`.
		 */
		String getPublicKey();
	}

	/**
	 * A set, so an observer registered twice still gets each callback once.
	 */
	private static final Set<AbstractBillingObserver> observers = new HashSet<AbstractBillingObserver>();
	/** Requests the store has taken, by the REQUEST_ID it gave them. */
	private static final Map<Long, BillingRequest> pendingRequests = new HashMap<Long, BillingRequest>();
	/**
	 * Holds the nonces sent with restore and purchase-information requests; `parsePurchases`
	 * removes each one it accepts, so the same signed data is refused the second time it arrives.
	 */
	private static final Set<Long> knownNonces = new HashSet<Long>();
	/** Items whose purchase notifications are to be confirmed. */
	private static final Set<String> confirmItems = new HashSet<String>();
	/**
	 * Nonces come from `SecureRandom`, not `java.util.Random`.
	 */
	private static final SecureRandom random = new SecureRandom();

	public static void registerObserver(AbstractBillingObserver observer) {
		observers.add(observer);
	}

	public static void unregisterObserver(AbstractBillingObserver observer) {
		observers.remove(observer);
	}

	/**
	 * Callbacks loop over this copy, so an observer may register or unregister during a callback
	 * without a `ConcurrentModificationException`.
	 */
	private static List<AbstractBillingObserver> observers() {
		return new ArrayList<AbstractBillingObserver>(observers);
	}

	public static void checkBillingSupported(Context context) {
		// The answer reaches observers through `onBillingChecked`, even when the service can't be
		// reached (then false).
		send(context, new BillingRequest(BillingRequest.CHECK_BILLING_SUPPORTED));
	}

	public static void requestPurchase(Context context, String itemId, boolean confirm) {
		// One entry per item id: two confirmed purchases of the same item share it, and the first
		// purchase data with a notification id removes it.
		if (confirm) {
			confirmItems.add(itemId);
		}
		BillingRequest request = new BillingRequest(BillingRequest.REQUEST_PURCHASE);
		request.itemId = itemId;
		send(context, request);
	}

	public static void restoreTransactions(Context context) {
		BillingRequest request = new BillingRequest(BillingRequest.RESTORE_TRANSACTIONS);
		// The nonce lets `parsePurchases` accept the restored data that comes back.
		request.nonce = newNonce();
		send(context, request);
	}

	public static List<Transaction> getTransactions(Context context) {
		return TransactionManager.getTransactions(context);
	}

	/**
	 * Synchronized on the class, the same lock `parsePurchases` holds when removing, so adding and
	 * removing never race on the `HashSet`.
	 */
	private static synchronized long newNonce() {
		long nonce = random.nextLong();
		knownNonces.add(nonce);
		return nonce;
	}

	/** Binds the store's service for one request; no service answers as if it were unavailable. */
	private static void send(Context context, final BillingRequest request) {
		// The application context keeps the binding from depending on the calling activity's
		// lifetime.
		final Context app = context.getApplicationContext();
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// The request's immediate answer is in the returned Bundle, so the service is
				// unbound right after one call.
				sendRequest(app, request, IMarketBillingService.Stub.asInterface(binder));
				app.unbindService(this);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		Intent intent = new Intent("com.android.vending.billing.MarketBillingService.BIND");
		// Limiting the bind to the Play Store package stops another app's service from answering
		// this intent.
		intent.setPackage("com.android.vending");
		// A bind that is refused is reported as `RESULT_SERVICE_UNAVAILABLE` through `sendRequest`
		// with no service.
		if (!app.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			sendRequest(app, request, null);
		}
	}

	private static void sendRequest(Context context, BillingRequest request, IMarketBillingService service) {
		Bundle response = null;
		if (service != null) {
			try {
				response = service.sendBillingRequest(request.makeRequestBundle(context.getPackageName()));
			} catch (RemoteException e) {
				Log.e(LogTag, "sendBillingRequest failed", e);
			}
		}
		// A missing Bundle, from no service or a `RemoteException`, counts as
		// `RESULT_SERVICE_UNAVAILABLE`; an unknown number such as 9 becomes `RESULT_ERROR`.
		BillingRequest.ResponseCode code = (response == null)
				? BillingRequest.ResponseCode.RESULT_SERVICE_UNAVAILABLE
				: BillingRequest.ResponseCode.valueOf(response.getInt("RESPONSE_CODE"));
		Log.i(LogTag, request.type + ": " + code);

		// The billing check has no later broadcast, so it is answered here: true only for
		// `RESULT_OK`.
		if (BillingRequest.CHECK_BILLING_SUPPORTED.equals(request.type)) {
			for (AbstractBillingObserver observer : observers()) {
				observer.onBillingChecked(code == BillingRequest.ResponseCode.RESULT_OK);
			}
		} else if (code != BillingRequest.ResponseCode.RESULT_OK) {
			// Of the refused requests, only purchases reach observers; a refused restore,
			// information or confirm request is only logged.
			if (BillingRequest.REQUEST_PURCHASE.equals(request.type)) {
				onResponse(request, code);
			}
		} else {
			// Keyed by the store's REQUEST_ID so that `onResponseCode` can find the request when
			// its `RESPONSE_CODE` broadcast comes.
			pendingRequests.put(response.getLong("REQUEST_ID"), request);
			if (BillingRequest.REQUEST_PURCHASE.equals(request.type)) {
				PendingIntent purchaseIntent = response.getParcelable("PURCHASE_INTENT");
				// Every registered observer gets the same PendingIntent, so with two observers the
				// purchase screen is started twice.
				for (AbstractBillingObserver observer : observers()) {
					observer.startPurchaseActivity(purchaseIntent);
				}
			}
		}
	}

	/**
	 * Purchases are reported with any code; a restore is reported only on `RESULT_OK`;
	 * purchase-information and confirm requests are never reported.
	 */
	private static void onResponse(BillingRequest request, BillingRequest.ResponseCode code) {
		for (AbstractBillingObserver observer : observers()) {
			if (BillingRequest.REQUEST_PURCHASE.equals(request.type)) {
				observer.onRequestPurchaseResponse(request.itemId, code);
			} else if (BillingRequest.RESTORE_TRANSACTIONS.equals(request.type)
					&& code == BillingRequest.ResponseCode.RESULT_OK) {
				observer.onTransactionsRestored();
			}
		}
	}

	/** The store's RESPONSE_CODE broadcast: the final answer to a request it had taken. */
	static void onResponseCode(long requestId, int responseCode) {
		// Removing the request means a repeated broadcast for the same id, or an unknown id such
		// as the receiver's default -1, does nothing.
		BillingRequest request = pendingRequests.remove(requestId);
		if (request != null) {
			onResponse(request, BillingRequest.ResponseCode.valueOf(responseCode));
		}
	}

	/** The store's IN_APP_NOTIFY broadcast: a purchase state changed; ask for its details. */
	static void onNotify(Context context, String notificationId) {
		// A new nonce per notification, so the purchase data it brings back passes
		// `parsePurchases` once.
		BillingRequest request = new BillingRequest(BillingRequest.GET_PURCHASE_INFORMATION);
		request.nonce = newNonce();
		request.notifyIds = new String[] { notificationId };
		send(context, request);
	}

	/**
	 * The store's PURCHASE_STATE_CHANGED broadcast. Only data signed with the app's key counts: it
	 * is stored, told to the observers, and its notifications confirmed where requestPurchase asked.
	 */
	static void onPurchaseStateChanged(final Context context, String signedData, String signature) {
		IConfiguration configuration = new IConfiguration() {
			@Override
			public String getPublicKey() {
				return context.getString(R.string.billing_public_key);
			}
		};
		// Refused data returns before parsing, so its nonce stays in `knownNonces`.
		if (!new DefaultSignatureValidator(configuration).validate(signedData, signature)) {
			Log.w(LogTag, "Purchase data refused: the signature does not verify");
			return;
		}
		List<Transaction> purchases = parsePurchases(signedData);
		// Null means an unknown nonce or unreadable JSON: nothing is stored, reported or
		// confirmed.
		if (purchases == null) {
			return;
		}
		List<String> confirmIds = new ArrayList<String>();
		for (Transaction purchase : purchases) {
			// Each order goes to `TransactionManager` before observers hear of it.
			TransactionManager.addTransaction(context, purchase);
			for (AbstractBillingObserver observer : observers()) {
				observer.onPurchaseStateChanged(purchase.productId, purchase.purchaseState);
			}
			// Only an order that has a notification id and whose item is still waiting in
			// `confirmItems` is confirmed; removing the item means only the first such order is.
			if (purchase.notificationId != null && confirmItems.remove(purchase.productId)) {
				confirmIds.add(purchase.notificationId);
			}
		}
		// All collected ids go in one `CONFIRM_NOTIFICATIONS` request; none is sent when the list
		// is empty.
		if (!confirmIds.isEmpty()) {
			BillingRequest request = new BillingRequest(BillingRequest.CONFIRM_NOTIFICATIONS);
			request.notifyIds = confirmIds.toArray(new String[0]);
			send(context, request);
		}
	}

	/** The orders of verified purchase data, or null when its nonce is not one the app sent. */
	static List<Transaction> parsePurchases(String signedData) {
		// Any error returns null for the whole data, for example a missing `productId` or a
		// `purchaseState` of 3, which `Transaction.PurchaseState.valueOf` can't index.
		try {
			JSONObject json = new JSONObject(signedData);
			synchronized (BillingController.class) {
				// The nonce is used up before the orders are read, so data refused later for a bad
				// order can't be resent with the same nonce.
				if (!knownNonces.remove(json.getLong("nonce"))) {
					Log.w(LogTag, "Purchase data refused: unknown nonce");
					return null;
				}
			}
			List<Transaction> purchases = new ArrayList<Transaction>();
			// Data with no "orders" array gives an empty list, not null, and still uses up its
			// nonce.
			JSONArray orders = json.optJSONArray("orders");
			for (int i = 0; orders != null && i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				// `optString` with a null default leaves an absent orderId, notificationId or
				// developerPayload as null.
				purchases.add(new Transaction(order.optString("orderId", null),
						order.getString("productId"),
						Transaction.PurchaseState.valueOf(order.getInt("purchaseState")),
						order.getLong("purchaseTime"), order.optString("notificationId", null),
						order.optString("developerPayload", null)));
			}
			return purchases;
		} catch (Exception e) {
			Log.w(LogTag, "Purchase data refused: " + e);
			return null;
		}
	}
}
