/*
 * Stand-in for Google Play's billing service (in-app billing version 2), registered for the
 * service's bind intent. Billing is supported; a purchase gets a purchase screen and then
 * RESULT_USER_CANCELED (unpaid); a restore gets RESULT_OK with nothing bought. After setPaid(true),
 * a test's own call, a purchase is announced (IN_APP_NOTIFY, then purchase data that it cannot
 * sign). Each request it took is kept in requests.
 */
package com.evsavo.fmh2013.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IMarketBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GooglePlayBilling extends IMarketBillingService.Stub {
	public static final String PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";
	public final List<Bundle> requests = new ArrayList<Bundle>();
	private final Application application;
	private final Map<String, String> notifications = new HashMap<String, String>();
	private boolean paid = false;
	private long requestId = 0;

	private GooglePlayBilling(Application application) {
		this.application = application;
	}

	public static GooglePlayBilling register(Application application) {
		GooglePlayBilling service = new GooglePlayBilling(application);
		Intent bind = new Intent("com.android.vending.billing.MarketBillingService.BIND")
				.setPackage("com.android.vending");
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "MarketBillingService"), service);
		return service;
	}

	public void setPaid(boolean paid) {
		this.paid = paid;
	}

	@Override
	public Bundle sendBillingRequest(Bundle request) {
		requests.add(request);
		String type = request.getString("BILLING_REQUEST");
		String packageName = request.getString("PACKAGE_NAME");
		long id = ++requestId;
		Bundle reply = new Bundle();
		reply.putInt("RESPONSE_CODE", 0);
		reply.putLong("REQUEST_ID", id);
		if ("REQUEST_PURCHASE".equals(type)) {
			reply.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(application, 0,
					new Intent(PURCHASE_SCREEN), PendingIntent.FLAG_IMMUTABLE));
			// Google Play broadcasts a purchase's RESPONSE_CODE once the user has finished on its
			// purchase screen, whereas this stub sends it at once: 1 (RESULT_USER_CANCELED) unless
			// setPaid(true), otherwise 0.
			respond(packageName, id, paid ? 0 : 1);
			if (paid) {
				String notificationId = "notification-" + id;
				notifications.put(notificationId, request.getString("ITEM_ID"));
				broadcast(packageName, new Intent("com.android.vending.billing.IN_APP_NOTIFY")
						.putExtra("notification_id", notificationId));
			}
		} else if ("GET_PURCHASE_INFORMATION".equals(type)) {
			// Only the first NOTIFY_IDS entry is answered here, whereas Google Play returns the
			// orders for every id requested.
			String notificationId = request.getStringArray("NOTIFY_IDS")[0];
			String order = "{\"notificationId\":\"" + notificationId + "\",\"orderId\":\"order-"
					+ notificationId + "\",\"packageName\":\"" + packageName + "\",\"productId\":\""
					+ notifications.get(notificationId) + "\",\"purchaseTime\":"
					+ System.currentTimeMillis() + ",\"purchaseState\":0}";
			broadcast(packageName, new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
					.putExtra("inapp_signed_data", "{\"nonce\":" + request.getLong("NONCE")
							+ ",\"orders\":[" + order + "]}")
					.putExtra("inapp_signature", ""));
			respond(packageName, id, 0);
		} else if (!"CHECK_BILLING_SUPPORTED".equals(type)) {
			respond(packageName, id, 0);
		}
		return reply;
	}

	private void respond(String packageName, long id, int responseCode) {
		broadcast(packageName, new Intent("com.android.vending.billing.RESPONSE_CODE")
				.putExtra("request_id", id).putExtra("response_code", responseCode));
	}

	private void broadcast(String packageName, Intent intent) {
		application.sendBroadcast(intent.setPackage(packageName));
	}
}
