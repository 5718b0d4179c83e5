/*
 * Keeps orders in an SQLite file, billing.db, with one table whose primary key `_id` holds the
 * order id. `insert` uses replace, so a later report of the same order overwrites its row. For
 * example, an order first PURCHASED and then reported REFUNDED keeps one row with state 2. The
 * query methods return cursors over all rows, one product's rows, or one product's rows in one
 * state. `createTransaction` turns the current row back into a `Transaction` using the column
 * order of `TABLE_TRANSACTIONS_COLUMNS`. The database is opened writable in the constructor and
 * stays open until `close`.
 */
package com.evsavo.fmh2013.billing.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The purchase database: one row an order, kept by its order id. */
public class BillingDB {
	static final String DATABASE_NAME = "billing.db";
	static final int DATABASE_VERSION = 1;
	static final String TABLE_TRANSACTIONS = "purchases";
	/**
	 * Named `_id` but holding the order id; it is the primary key that `replace` matches on.
	 */
	static final String COLUMN_ORDER_ID = "_id";
	static final String COLUMN_PRODUCT_ID = "productId";
	static final String COLUMN_STATE = "state";
	static final String COLUMN_PURCHASE_TIME = "purchaseTime";
	static final String COLUMN_NOTIFICATION_ID = "notificationId";
	static final String COLUMN_DEVELOPER_PAYLOAD = "developerPayload";
	/**
	 * This order fixes the indexes 0 to 5 that `createTransaction` reads, so columns must not be
	 * reordered here alone.
	 */
	private static final String[] TABLE_TRANSACTIONS_COLUMNS = { COLUMN_ORDER_ID, COLUMN_PRODUCT_ID,
			COLUMN_STATE, COLUMN_PURCHASE_TIME, COLUMN_NOTIFICATION_ID, COLUMN_DEVELOPER_PAYLOAD };

	private final DatabaseHelper mDatabaseHelper;
	private final SQLiteDatabase mDb;

	public BillingDB(Context context) {
		mDatabaseHelper = new DatabaseHelper(context);
		// The first open runs `onCreate`, which makes the table; opening can throw
		// `SQLiteException` when the file can't be opened.
		mDb = mDatabaseHelper.getWritableDatabase();
	}

	public void close() {
		mDatabaseHelper.close();
	}

	public void insert(Transaction transaction) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_ORDER_ID, transaction.orderId);
		values.put(COLUMN_PRODUCT_ID, transaction.productId);
		// Stored as the enum ordinal, 0 to 2, which `PurchaseState.valueOf` reads back.
		values.put(COLUMN_STATE, transaction.purchaseState.ordinal());
		values.put(COLUMN_PURCHASE_TIME, transaction.purchaseTime);
		values.put(COLUMN_NOTIFICATION_ID, transaction.notificationId);
		values.put(COLUMN_DEVELOPER_PAYLOAD, transaction.developerPayload);
		// SQLite lets a TEXT primary key be NULL, so an order with a null id never matches an
		// existing row and each such insert adds a new row.
		mDb.replace(TABLE_TRANSACTIONS, null, values);
	}

	public Cursor queryTransactions() {
		return mDb.query(TABLE_TRANSACTIONS, TABLE_TRANSACTIONS_COLUMNS, null, null, null, null, null);
	}

	public Cursor queryTransactions(String productId) {
		return mDb.query(TABLE_TRANSACTIONS, TABLE_TRANSACTIONS_COLUMNS, COLUMN_PRODUCT_ID + "=?",
				new String[] { productId }, null, null, null);
	}

	/**
	 * The state is compared as its ordinal in text, REFUNDED as "2"; the column's INTEGER affinity
	 * makes it match the stored 2.
	 */
	public Cursor queryTransactions(String productId, Transaction.PurchaseState state) {
		return mDb.query(TABLE_TRANSACTIONS, TABLE_TRANSACTIONS_COLUMNS,
				COLUMN_PRODUCT_ID + "=? AND " + COLUMN_STATE + "=?",
				new String[] { productId, Integer.toString(state.ordinal()) }, null, null, null);
	}

	/**
	 * The cursor must sit on a row of one of these queries; a stored state outside 0 to 2 makes
	 * `valueOf` throw.
	 */
	public static Transaction createTransaction(Cursor cursor) {
		return new Transaction(cursor.getString(0), cursor.getString(1),
				Transaction.PurchaseState.valueOf(cursor.getInt(2)), cursor.getLong(3),
				cursor.getString(4), cursor.getString(5));
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE_TRANSACTIONS + " (" + COLUMN_ORDER_ID
					+ " TEXT PRIMARY KEY, " + COLUMN_PRODUCT_ID + " TEXT, " + COLUMN_STATE
					+ " INTEGER, " + COLUMN_PURCHASE_TIME + " INTEGER, " + COLUMN_NOTIFICATION_ID
					+ " TEXT, " + COLUMN_DEVELOPER_PAYLOAD + " TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
