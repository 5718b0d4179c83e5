package com.evsavo.fmh2013.billing.model;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple helper class for accessing the purchase database.
 */
public class TransactionManager {
	/** Records transactions in the database. */
	public static synchronized void addTransaction(Context context, Transaction transaction) {
		// Every call opens its own BillingDB and closes it before returning. The class-level lock
		// keeps these calls from overlapping.
		BillingDB db = new BillingDB(context);
		db.insert(transaction);
		db.close();
	}

	/** Verifies whether one or more transactions exists for the specified item. */
	public static synchronized boolean isPurchased(Context context, String itemId) {
		// Only rows in the PURCHASED state count, so transactions for the item in any other state
		// give false.
		return (countPurchases(context, itemId) > 0);
	}

	/** Counts the number of purchases for the specified item. */
	public static synchronized int countPurchases(Context context, String itemId) {
		int out = 0;
		BillingDB db = new BillingDB(context);

		Cursor cursor = db.queryTransactions(itemId, Transaction.PurchaseState.PURCHASED);
		// A null cursor counts as zero purchases.
		if (cursor != null) {
			out = cursor.getCount();
			cursor.close();
		}
		db.close();

		return out;
	}

	/** Gets a list of all purchases. */
	public static synchronized List<Transaction> getTransactions(Context context) {
		BillingDB db = new BillingDB(context);
		Cursor cursor = db.queryTransactions();
		// The cursor is read to the end and closed before the database it came from is closed.
		List<Transaction> out = cursorToList(cursor);
		db.close();

		return out;
	}

	/**
	 * Never returns null. A null cursor gives an empty list, and the cursor is always closed here.
	 */
	private static List<Transaction> cursorToList(Cursor cursor) {
		List<Transaction> out = new ArrayList<Transaction>();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				Transaction purchase = BillingDB.createTransaction(cursor);
				out.add(purchase);
			}
			cursor.close();
		}
		return out;
	}

	/** Gets a list of all purchases for the specified item. */
	public static synchronized List<Transaction> getTransactions(Context context, String itemId) {
		BillingDB db = new BillingDB(context);
		Cursor cursor = db.queryTransactions(itemId);
		List<Transaction> out = cursorToList(cursor);
		db.close();

		return out;
	}
}
