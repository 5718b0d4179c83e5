/*
 * Runs `main` with its store forced to Amazon through `AmazonMain`, then checks the engine calls
 * recorded in `calls`. `buy` sets the engine's pending purchase id, opens the purchase UI and
 * idles the main looper so the queued store answers run. Purchases are unpaid unless a test calls
 * `PurchasingManager.setPaid(true)` before starting, because the base class resets it to false.
 * The tests expect startup to record the user and make purchasing available, a purchase to unlock
 * only when paid, and a resume to unlock each bought product exactly once.
 */
package com.evsavo.fmh2013;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.evsavo.fmh2013.stubs.ShadowPISDLIB;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Amazon in-app purchases through main and FmhPurchaseObserver, against the SDK stand-in. */
public class AmazonStoreTest extends GameTestBase {
	public static class AmazonMain extends main {
		@Override
		public InAppStoreType GetStore() {
			return InAppStoreType.AMAZON_STORE;
		}
	}

	private AmazonMain startGame() throws Exception {
		installData();
		return start(AmazonMain.class);
	}

	private void buy(main game, int productId) {
		ShadowPISDLIB.pendingPurchaseId = productId;
		game.displayPurchaseUI();
		idle();
	}

	private long unlocks(int productId) {
		// Counts exact engine calls, so an item unlocked twice gives 2, not 1.
		return calls.stream().filter(c -> c.equals("PISDAddPurchasedItem(" + productId + ")")).count();
	}

	@Test
	public void startAndResumeSetTheUserAndPurchasing() throws Exception {
		AmazonMain game = startGame();

		assertEquals("amazon-user", game.getCurrentUser());
		assertTrue(calls.contains("PISDSetPurchasingAvailable(1)"));
	}

	@Test
	public void unpaidPurchaseFailsAndUnlocksNothing() throws Exception {
		AmazonMain game = startGame();
		buy(game, 106);

		// One purchase attempt leaves one request id mapped to product 106's sku.
		assertEquals(1, game.requestIds.size());
		assertTrue(game.requestIds.containsValue("fmhi2013_scenario_two"));
		assertEquals(text(31), ShadowToast.getTextOfLatestToast());
		assertEquals(0, unlocks(106));
		// A failed purchase leaves the engine's pending id unchanged.
		assertEquals(106, ShadowPISDLIB.pendingPurchaseId);
	}

	@Test
	public void paidPurchaseUnlocksTheItemAndClearsItsFlag() throws Exception {
		PurchasingManager.setPaid(true);
		AmazonMain game = startGame();
		buy(game, 106);

		assertEquals(1, unlocks(106));
		assertEquals(-1, ShadowPISDLIB.pendingPurchaseId);
		// The default true makes this fail if the flag was never written and then cleared.
		assertFalse(game.getSharedPreferences("amazon-user", Context.MODE_PRIVATE).getBoolean("106", true));
	}

	@Test
	public void purchaseUpdatesUnlockEachBoughtProductOnce() throws Exception {
		PurchasingManager.setPaid(true);
		AmazonMain game = startGame();
		buy(game, 106);
		buy(game, 1);
		// Clearing the record leaves only the calls made by the resume below.
		calls.clear();

		controller.pause().resume();
		idle();

		assertEquals(1, unlocks(106));
		assertEquals(1, unlocks(1));
		// Product 105 was never bought, so the update must not unlock it.
		assertEquals(0, unlocks(105));
	}
}
