/*
 * Runs main's Google Play billing against GooglePlayBilling, which keeps each request Bundle in
 * requests; count and last pick requests by their BILLING_REQUEST type. Tests that do not call
 * GooglePlayBilling.register check the no-store path, or call main's callbacks and
 * TransactionManager directly. buy sets the engine's pending product id in ShadowPISDLIB, calls
 * main's private displayPurchaseUI by reflection, then idles so the service's broadcasts are
 * handled. Product ids map to items, for example 105 to fmhi2013_scenario_one and 106 to
 * fmhi2013_scenario_two.
 */
package com.evsavo.fmh2013.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import com.evsavo.fmh2013.GameTestBase;
import com.evsavo.fmh2013.billing.model.Transaction;
import com.evsavo.fmh2013.billing.model.Transaction.PurchaseState;
import com.evsavo.fmh2013.billing.model.TransactionManager;
import com.evsavo.fmh2013.main;
import com.evsavo.fmh2013.stubs.GooglePlayBilling;
import com.evsavo.fmh2013.stubs.ShadowPISDLIB;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Google Play in-app billing through main, against the store stand-in. */
public class GoogleBillingTest extends GameTestBase {
	/**
	 * Stays null in tests that never register the service, so count and last must not be used
	 * there.
	 */
	private GooglePlayBilling store;

	private main startGame() throws Exception {
		installData();
		return start(main.class);
	}

	private int count(String type) {
		int n = 0;
		for (Bundle request : store.requests) {
			n += type.equals(request.getString("BILLING_REQUEST")) ? 1 : 0;
		}
		return n;
	}

	/**
	 * Returns the latest request of the given type, or null when there is none, because each later
	 * match overwrites the earlier one.
	 */
	private Bundle last(String type) {
		Bundle found = null;
		for (Bundle request : store.requests) {
			found = type.equals(request.getString("BILLING_REQUEST")) ? request : found;
		}
		return found;
	}

	private void buy(main game, int productId) throws Exception {
		// ShadowPISDLIB answers PISDGetPurchasePendingId with this id until
		// PISDClearItemPurchasePending resets it to -1.
		ShadowPISDLIB.pendingPurchaseId = productId;
		java.lang.reflect.Method displayPurchaseUI = main.class.getDeclaredMethod("displayPurchaseUI");
		displayPurchaseUI.setAccessible(true);
		displayPurchaseUI.invoke(game);
		idle();
	}

	@Test
	public void billingCheckAtStartMakesPurchasingAvailableAndRestoresOnce() throws Exception {
		store = GooglePlayBilling.register(app);
		main game = startGame();

		assertTrue(calls.contains("PISDSetPurchasingAvailable(1)"));
		// Supported billing makes purchasing available and sends exactly one restore, carrying API
		// version 2 and this package; a second onBillingChecked(true) adds no further restore.
		assertEquals(1, count("RESTORE_TRANSACTIONS"));
		assertEquals(text(29), ShadowToast.getTextOfLatestToast());
		assertEquals(2, last("RESTORE_TRANSACTIONS").getInt("API_VERSION"));
		assertEquals(app.getPackageName(), last("RESTORE_TRANSACTIONS").getString("PACKAGE_NAME"));

		game.onBillingChecked(true);
		idle();
		assertEquals(1, count("RESTORE_TRANSACTIONS"));
	}

	@Test
	public void noStoreServiceMeansNoPurchasing() throws Exception {
		startGame();

		assertEquals(text(30), ShadowToast.getTextOfLatestToast());
		assertTrue(calls.contains("PISDSetPurchasingAvailable(0)"));
		assertFalse(calls.contains("PISDSetPurchasingAvailable(1)"));
	}

	@Test
	public void buyShowsThePurchaseScreenAndTheUnpaidAnswerClearsThePending() throws Exception {
		store = GooglePlayBilling.register(app);
		main game = startGame();
		// 105 is requested as fmhi2013_scenario_one. main launches the purchase screen as an
		// intent sender, and the unpaid answer makes it clear the pending purchase, so the
		// shadow's id drops to -1 and no item is added.
		buy(game, 105);

		assertEquals("fmhi2013_scenario_one", last("REQUEST_PURCHASE").getString("ITEM_ID"));
		assertNotNull(shadowOf(game).getLastIntentSenderRequest());
		assertTrue(calls.contains("PISDClearItemPurchasePending()"));
		assertEquals(-1, ShadowPISDLIB.pendingPurchaseId);
		assertFalse(calls.stream().anyMatch(c -> c.startsWith("PISDAddPurchasedItem")));

		// Product 999 sends no second purchase request.
		buy(game, 999);
		assertEquals(1, count("REQUEST_PURCHASE"));
	}

	@Test
	public void purchasedStateBehindTheSignatureCheckReachesTheEngine() throws Exception {
		// No service is registered here, so the callbacks are called directly. Only the PURCHASED
		// state adds the item (106) and shows the toast naming it; the REFUNDED item adds nothing.
		main game = startGame();
		game.onPurchaseStateChanged("fmhi2013_scenario_two", PurchaseState.PURCHASED);
		game.onPurchaseStateChanged("fmhi2013_scenario_three", PurchaseState.REFUNDED);

		assertTrue(calls.contains("PISDAddPurchasedItem(106)"));
		assertFalse(calls.contains("PISDAddPurchasedItem(107)"));
		assertEquals(text(32) + " fmhi2013_scenario_two", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void purchaseDataThatFailsTheSignatureCheckIsNeitherStoredNorTold() throws Exception {
		// setPaid makes the service announce the purchase and send data it cannot sign. main
		// fetches that data once, but stores no transaction, tells the engine nothing and confirms
		// no notification.
		store = GooglePlayBilling.register(app);
		store.setPaid(true);
		main game = startGame();
		buy(game, 105);

		assertEquals(1, count("GET_PURCHASE_INFORMATION"));
		assertFalse(calls.contains("PISDAddPurchasedItem(105)"));
		assertTrue(TransactionManager.getTransactions(app).isEmpty());
		assertEquals(0, count("CONFIRM_NOTIFICATIONS"));
	}

	@Test
	public void ownedItemsAtStartReachTheEngine() throws Exception {
		String[] products = { "fmhi2013_scenario_one", "fmhi2013_unlockable_expand_stadium",
				"fmhi2013_unlockable_youth_academy", "other_game_item" };
		// Five transactions are stored: three purchased items of this game, one foreign item and
		// one refunded item. At start, only scenario_one reaches the engine, as 105.
		for (String product : products) {
			TransactionManager.addTransaction(app,
					new Transaction("order-" + product, product, PurchaseState.PURCHASED, 1L, null, null));
		}
		TransactionManager.addTransaction(app, new Transaction("order-r", "fmhi2013_scenario_three",
				PurchaseState.REFUNDED, 1L, null, null));
		startGame();

		assertEquals(List.of("PISDAddPurchasedItem(105)"),
				calls.stream().filter(c -> c.startsWith("PISDAddPurchasedItem")).toList());
	}

	@Test
	public void transactionRefreshRestoresEachTime() throws Exception {
		store = GooglePlayBilling.register(app);
		main game = startGame();
		// Unlike a repeated onBillingChecked, each refresh sends a new restore: one at start plus
		// two here makes 3.
		game.requestTransactionRefresh();
		game.requestTransactionRefresh();
		idle();

		assertEquals(3, count("RESTORE_TRANSACTIONS"));
	}

	@Test
	public void transactionCountsByItemAndState() {
		// Order b is stored twice, first purchased and then refunded. countPurchases gives 1 for
		// item, because only a counts, and item has 2 transactions, because b's second record
		// replaced its first. other has only a cancelled order, so it is not purchased; a, b and c
		// make 3 in all.
		TransactionManager.addTransaction(app, new Transaction("a", "item", PurchaseState.PURCHASED, 1L, null, null));
		TransactionManager.addTransaction(app, new Transaction("b", "item", PurchaseState.PURCHASED, 2L, null, null));
		TransactionManager.addTransaction(app, new Transaction("b", "item", PurchaseState.REFUNDED, 3L, null, null));
		TransactionManager.addTransaction(app, new Transaction("c", "other", PurchaseState.CANCELLED, 4L, null, null));

		assertEquals(1, TransactionManager.countPurchases(app, "item"));
		assertTrue(TransactionManager.isPurchased(app, "item"));
		assertFalse(TransactionManager.isPurchased(app, "other"));
		assertEquals(2, TransactionManager.getTransactions(app, "item").size());
		assertEquals(3, TransactionManager.getTransactions(app).size());
	}

	@Test
	public void purchaseDataIsParsedOnlyForANonceTheAppSent() throws Exception {
		store = GooglePlayBilling.register(app);
		startGame();
		// The nonce is taken from the restore request main sent. Data with nonce 7 is refused,
		// while the real nonce is parsed, and purchaseState 2 reads as REFUNDED. Parsing the same
		// data again gives null, because each nonce is accepted once.
		long nonce = last("RESTORE_TRANSACTIONS").getLong("NONCE");
		String data = "{\"nonce\":" + nonce + ",\"orders\":[{\"notificationId\":\"n1\",\"orderId\":\"o1\","
				+ "\"productId\":\"fmhi2013_scenario_one\",\"purchaseTime\":42,\"purchaseState\":2,"
				+ "\"developerPayload\":\"p\"}]}";

		assertNull(BillingController.parsePurchases(data.replace("\"nonce\":" + nonce, "\"nonce\":7")));
		List<Transaction> orders = BillingController.parsePurchases(data);
		assertEquals(1, orders.size());
		Transaction order = orders.get(0);
		assertEquals("fmhi2013_scenario_one", order.productId);
		assertEquals(PurchaseState.REFUNDED, order.purchaseState);
		assertEquals("o1", order.orderId);
		assertEquals(42L, order.purchaseTime);
		assertEquals("n1", order.notificationId);
		assertEquals("p", order.developerPayload);
		assertNull("a nonce counts once", BillingController.parsePurchases(data));
	}

	@Test
	public void responseCodesFollowTheProtocolNumbers() {
		// Codes map as 0 to OK, 1 to user canceled and 6 to error, and an unknown code such as 42
		// falls back to error.
		assertEquals(BillingRequest.ResponseCode.RESULT_OK, BillingRequest.ResponseCode.valueOf(0));
		assertEquals(BillingRequest.ResponseCode.RESULT_USER_CANCELED, BillingRequest.ResponseCode.valueOf(1));
		assertEquals(BillingRequest.ResponseCode.RESULT_ERROR, BillingRequest.ResponseCode.valueOf(6));
		assertEquals(BillingRequest.ResponseCode.RESULT_ERROR, BillingRequest.ResponseCode.valueOf(42));
	}
}
