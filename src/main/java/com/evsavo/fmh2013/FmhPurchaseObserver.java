/*
 * Passes Amazon in-app purchase answers to the game activity `main`. A user-id answer sets main's
 * current user and then asks for every purchase update from the start. Each successful purchase,
 * and each receipt in a successful update, is flagged true in the SharedPreferences file named by
 * main's current user, keyed by the decimal native product id. Only after that does main's
 * matching success callback run. Failed answers only call main's failure callbacks.
 */
package com.evsavo.fmh2013;

import android.content.Context;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;

/**
 * Amazon store answers for main: bought products are flagged in the current user's preferences
 * (key: the native product id), and main's store callbacks unlock the flagged items.
 */
public class FmhPurchaseObserver extends BasePurchasingObserver {
	private static final String APP_TAG = "EvsaVo";
	private final main game;

	public FmhPurchaseObserver(main game) {
		super(game);
		this.game = game;
	}

	@Override
	public void onGetUserIdResponse(GetUserIdResponse response) {
		Log.i(APP_TAG, "FmhPurchaseObserver - user: " + response.getUserId());
		game.setCurrentUser(response.getUserId());
		// `Offset.BEGINNING` asks for every receipt the user ever had, not only new ones, so a
		// reinstall or resume flags all past purchases again; the answer arrives in
		// `onPurchaseUpdatesResponse`.
		PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		// The sku comes from main's `requestIds` map, looked up by the request id that Amazon
		// returns with this answer.
		String sku = game.requestIds.get(response.getRequestId());
		Log.i(APP_TAG, "FmhPurchaseObserver - purchase of " + sku + ": "
				+ response.getPurchaseRequestStatus());
		if (response.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {
			// The flag is written before the callback so the callback finds it when it unlocks
			// items.
			flagPurchased(sku);
			game.storePurchaseSuccessCallback();
		} else {
			game.storePurchaseFailedCallback();
		}
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		if (response.getPurchaseUpdatesRequestStatus() == PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL) {
			for (Receipt receipt : response.getReceipts()) {
				flagPurchased(receipt.getSku());
			}
			// The callback runs once, after all receipts in this answer are flagged, not once per
			// receipt.
			game.storePurchaseUpdateSuccessCallback();
		} else {
			game.storePurchaseUpdateFailedCallback();
		}
	}

	private void flagPurchased(String sku) {
		// `commit()` writes synchronously, so the flag is stored before the callback reads it; a
		// sku whose product id is 106 sets key "106".
		game.getSharedPreferences(game.getCurrentUser(), Context.MODE_PRIVATE).edit()
				.putBoolean(Integer.toString(game.getNDKProductId(sku)), true).commit();
	}
}
