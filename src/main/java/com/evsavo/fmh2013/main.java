/*
 * Runs the game's single Android activity, which passes lifecycle, touch, key, back-button and
 * battery events to native code through PISDLIB and hosts a PISDVIEW as its content. onCreate sets
 * up in a fixed order: device id, the in-app store client chosen by a string resource, install and
 * storage checks that can end in a warning dialog or another activity, and then the view, the
 * click sound and registration with native code. Purchases flow both ways: native code names a
 * pending product id, displayPurchaseUI turns it into a store SKU for either the Google billing
 * controller or the Amazon purchasing manager, and store callbacks map SKUs back to ids and report
 * them through PISDAddPurchasedItem. Twitter login and status updates go through a TwitterHelper,
 * with tokens kept in private preferences and each outcome reported to native code, and a
 * featured-games view is prepared at start and shown on request once it is ready.
 */
package com.evsavo.fmh2013;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Toast;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.applifier.android.discovery.ApplifierView;
import com.applifier.android.discovery.IApplifierViewListener;
import com.evsavo.fmh2013.billing.BillingController;
import com.evsavo.fmh2013.billing.BillingRequest;
import com.evsavo.fmh2013.billing.helper.AbstractBillingObserver;
import com.evsavo.fmh2013.billing.model.Transaction;
import com.evsavo.fmh2013.twitterhelper.TwitterHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements IApplifierViewListener so the featured-games view can report readiness; only
 * onFeaturedGamesReady acts, and the other listener callbacks are empty.
 */
public class main extends Activity implements
		IApplifierViewListener {

	/**
	 * Gates most of the verbose logging, and in onCreate also the device-info dump, checkDensity,
	 * checkSize and output_memory_debug.
	 */
	boolean display_debug = true;
	final boolean sega_id_enabled = false;

	String SEGA_ID_GAME_KEY = "YOUR_SEGA_ID_GAME_KEY";
	String SEGA_ID_GAME_ID = "YOUR_SEGA_ID_GAME_ID";

	private static final String LogTag = "main";

	private static final String TWITTER_PREFS_NAME = "Twitter";

	/**
	 * Static, so the helper and the login flag belong to the process rather than to one activity
	 * instance; twitter stays null until StartTwitterOAuth runs, and both onNewIntent and
	 * AsyncUpdateTwitterStatus check for that.
	 */
	private static TwitterHelper twitter = null;
	private static boolean logged_into_twitter = false;
	/**
	 * Set by onFeaturedGamesReady and never cleared in this class; display_more_games_games shows
	 * the featured games only while it is true.
	 */
	private static boolean more_games_ready = false;
	private static boolean debug_output = false;
	public ApplifierView applifierView = null;

	public enum InAppStoreType {
		GOOGLE_STORE, AMAZON_STORE, DISABLED_STORE,
	};

	/**
	 * Reads the inapp_store_frontend string resource again on every call, and callers often call
	 * it several times in one method. The value "amazon" also needs API level 10 (GINGERBREAD_MR1)
	 * or higher, so a device that reports SDK "9" gets DISABLED_STORE.
	 */
	public InAppStoreType GetStore() {
		String StoreValue = getString(R.string.inapp_store_frontend);
		InAppStoreType value;
		if (StoreValue.equals("amazon")) {
			try {
				Log.e(LogTag, "\n\n\n\n API LEVEL "
						+ Integer.valueOf(android.os.Build.VERSION.SDK)
						+ "\n\n\n\n");
				// Build.VERSION.SDK is a string; if Integer.valueOf cannot parse it, the
				// NumberFormatException reaches the catch below and the store is disabled.
				if (Integer.valueOf(android.os.Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
					value = InAppStoreType.AMAZON_STORE;
				} else {
					Log.e(LogTag,
							"\n\n\n\n The InApp Amazon store has been disabled because the current API LEVEL is below the minimum (2.3.3) \n\n\n\n");
					value = InAppStoreType.DISABLED_STORE;
				}
			} catch (Exception e) {
				Log.e(LogTag,
						"\n\n\n\n Amazon InAPP store disabled because it was not possible to determine the current API LEVEL \n\n\n\n");
				value = InAppStoreType.DISABLED_STORE;
			}
		} else if (StoreValue.equals("google")) {
			value = InAppStoreType.GOOGLE_STORE;
		} else if (StoreValue.equals("disabled")) {
			value = InAppStoreType.DISABLED_STORE;
		} else {
			// The assert fires only when assertions are enabled; otherwise an unrecognised value
			// falls through to DISABLED_STORE, the same as "disabled".
			assert (false) : "Invalid store";
			value = InAppStoreType.DISABLED_STORE;
		}

		return value;
	}

	/**
	 * Writes both values under fixed keys in the Twitter preferences file. LogoutTwitter also
	 * calls it, with zero-length values, which IsTwitterAccessTokenAvailable then reports as
	 * unavailable.
	 */
	private void PersistTwitterAccessToken(String AccessToken,
			String AccessSecret) {
		// Persist in the preferences the access token received from twitter

		assert (AccessToken.length() > 0) : "Invalid AccessToken";
		assert (AccessSecret.length() > 0) : "Invalid AccessSecret";

		// We need an Editor object to make preference changes.
		SharedPreferences settings = getSharedPreferences(TWITTER_PREFS_NAME,
				MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Both keys go through one editor and one synchronous commit, so the pair is on disk
		// before TwitterLoginSuccessCallback notifies native code.
		editor.putString("AccessToken", AccessToken);
		editor.putString("AccessSecret", AccessSecret);
		// Commit the edits!
		editor.commit();
	}

	/**
	 * True only when both stored strings are non-empty; a missing key reads as the empty default,
	 * so a user who never logged in and one who ran LogoutTwitter look the same.
	 */
	private boolean IsTwitterAccessTokenAvailable() {
		boolean result = false;

		SharedPreferences settings = getSharedPreferences(TWITTER_PREFS_NAME,
				MODE_PRIVATE);
		String token = settings.getString("AccessToken", "");
		String secret = settings.getString("AccessSecret", "");

		if ((secret.length() > 0) && (token.length() > 0)) {
			Log.i(LogTag, "\n\n\n\n LoadTwitterAccessToken() OK  \n\n\n\n");
			result = true;
		} else {
			Log.e(LogTag, "\n\n\n\n LoadTwitterAccessToken() failed \n\n\n\n");
		}
		return result;
	}

	/**
	 * The token is stored before the flag is set and before native code is told, so a later
	 * StartTwitterOAuth takes the StartOAuthDanceWithAccessToken path.
	 */
	public void TwitterLoginSuccessCallback(String AccessToken,
			String AccessSecret) {

		Log.i(LogTag, "\n\n\n\n Twitter login OK \n\n\n\n");
		PersistTwitterAccessToken(AccessToken, AccessSecret);
		logged_into_twitter = true;

		PISDLIB.PISDOnTwitterLoginCompleted();
	}

	public void TwitterLoginFailCallback(String Reason) {
		Log.e(LogTag, "\n\n\n\n Twitter login failed: " + Reason + "\n\n\n\n");
		logged_into_twitter = false;

		PISDLIB.PISDOnTwitterLoginFailed();
	}

	/**
	 * AsyncUpdateTwitterStatus also calls this synchronously when there is no helper or the user
	 * is not logged in, so native code gets the same failure event either way.
	 */
	public void TwitterUpdateStatusFailCallback(String Reason) {
		Log.e(LogTag, "\n\n\n\n Twitter update status failed: " + Reason
				+ "\n\n\n\n");
		PISDLIB.PISDOnTwitterUpdateStatusFailed();
	}

	public void TwitterUpdateStatusSuccessCallback(String NewStatus) {
		Log.i(LogTag, "\n\n\n\n Twitter updated user status successfully : "
				+ NewStatus + "\n\n\n\n");
		PISDLIB.PISDOnTwitterUpdateStatusSuccess();
	}

	/**
	 * Clears the flag and the stored token but keeps the static helper; the next StartTwitterOAuth
	 * replaces it and, with no token found, runs the full StartOAuthDance.
	 */
	public void LogoutTwitter() {
		logged_into_twitter = false;
		PersistTwitterAccessToken("", "");
	}

	/**
	 * Always creates a new helper. With a stored token and secret it resumes through
	 * StartOAuthDanceWithAccessToken, otherwise it starts the full flow, and either way the result
	 * arrives later through one of the login callbacks.
	 */
	public void StartTwitterOAuth() {
		twitter = new TwitterHelper();
		if (IsTwitterAccessTokenAvailable() == false) {
			twitter.StartOAuthDance(this);
		} else {
			SharedPreferences settings = getSharedPreferences(
					TWITTER_PREFS_NAME, MODE_PRIVATE);
			String token = settings.getString("AccessToken", "");
			String secret = settings.getString("AccessSecret", "");
			twitter.StartOAuthDanceWithAccessToken(this, token, secret);
		}
	}

	/**
	 * Each new intent delivered to this activity is passed to the helper to finish the OAuth flow,
	 * but only once StartTwitterOAuth has created a helper; before that the intent is only logged.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		Log.e(LogTag, "\n\n\n\n onNewIntent " + intent + " \n\n\n\n");
		super.onNewIntent(intent);
		if ((intent != null) && (twitter != null)) {
			twitter.AsyncStopOAuthDance(intent, this);
		}
	}

	/**
	 * Only the last branch is asynchronous, and its result comes back through
	 * TwitterUpdateStatusSuccessCallback or TwitterUpdateStatusFailCallback.
	 */
	public void AsyncUpdateTwitterStatus(String text) {
		if (twitter == null) {
			TwitterUpdateStatusFailCallback("Calling UpdateTwitterStatus() failed, the twitter object is null");
		} else if (logged_into_twitter == false) {
			TwitterUpdateStatusFailCallback("Calling UpdateTwitterStatus() failed, the user is not logged into twitter");
		} else {
			twitter.AsyncUpdateStatus(text, this);
		}
	}

	/*-------------------------------------------------------------------------------------------------------------------------------------------------------
	 * 
	 * AMAZON INTEGRATION START
	 * 
	 * ------------------------------------------------------------------------
	 * ---------------------------------------------------------------------
	 */
	private static final String APP_TAG = "EvsaVo";

	/**
	 * Maps an Amazon purchase request id to the SKU it was for; it is created only in the Amazon
	 * branch of InitInAppStoreClient and filled only by the Amazon branch of displayPurchaseUI.
	 */
	public Map<String, String> requestIds;

	private void storeRequestId(String requestId, String key) {
		requestIds.put(requestId, key);
	}

	/**
	 * Returned by getNDKProductId for a null or unrecognised SKU.
	 */
	public static final int INVALID_PRODUCT_ID = -1;
	/**
	 * Product ids shared with native code; getNDKProductId and getNDKProductString convert between
	 * these and store SKUs. PRODUCT_SWORD_ID has no SKU in either mapping, so a pending id of 20
	 * gives a null SKU.
	 */
	private static final int PRODUCT_UNLOCKABLE_NATIONAL_TEAM = 200;
	private static final int PRODUCT_UNLOCKABLE_SUGAR_DADDY = 201;
	private static final int PRODUCT_UNLOCKABLE_PLACE_ON_BOARD = 202;
	private static final int PRODUCT_UNLOCKABLE_EXPAND_STADIUM = 203;
	private static final int PRODUCT_UNLOCKABLE_YOUTH_ACADEMY = 204;
	private static final int PRODUCT_SCENARIO_BUNDLE = 1;
	private static final int PRODUCT_SCENARIO_ONE = 105;
	private static final int PRODUCT_SCENARIO_TWO = 106;
	private static final int PRODUCT_SCENARIO_THREE = 107;
	private static final int PRODUCT_SWORD_ID = 20;

	/*
	 * Name of the shared preferences used for the current user
	 */
	private String currentUser;

	/**
	 * currentUser is used as the SharedPreferences file name by
	 * getSharedPreferencesForCurrentUser, so each user's pending-purchase flags live in their own
	 * file; it holds null until setCurrentUser is called.
	 */
	String getCurrentUser() {
		return currentUser;
	}

	void setCurrentUser(String currentUser) {
		this.currentUser = currentUser;
	}

	private SharedPreferences getSharedPreferencesForCurrentUser() {
		return getSharedPreferences(getCurrentUser(), MODE_PRIVATE);
	}

	/**
	 * Returns a new editor on each call; its changes apply only when the caller commits it.
	 */
	private SharedPreferences.Editor getSharedPreferencesEditor() {
		return getSharedPreferencesForCurrentUser().edit();
	}

	/**
	 * Reports one product to native code, clears native code's pending purchase, then writes false
	 * under that product's key so the next UnlockItemsInGame pass skips it. Example: key "105" is
	 * true, so PISDAddPurchasedItem(105) is called and "105" is committed as false.
	 */
	private void storePurchaseStateChanges(int ProductId) {

		// The Amazon-only asserts in this block check GetStore only when assertions are enabled;
		// otherwise they never stop the call.
		assert (InAppStoreType.AMAZON_STORE == GetStore()) : "Invalid store";
		/* Store the purchase in native code */
		Log.i(APP_TAG, "Product purchased:  (" + ProductId + ")");
		PISDLIB.PISDAddPurchasedItem(ProductId);
		PISDLIB.PISDClearItemPurchasePending();

		/*
		 * Remove the item from the pending list on disk
		 */
		SharedPreferences.Editor editorRemoveItemFromPendingList = getSharedPreferencesEditor();
		editorRemoveItemFromPendingList.putBoolean(
				Integer.toString(ProductId), false);
		editorRemoveItemFromPendingList.commit();

	}

	/* Checks the shared preferences of every product and unlocks pending items in the game */
	private void UnlockItemsInGame() {

		assert (InAppStoreType.AMAZON_STORE == GetStore()) : "Invalid store";
		Log.i(APP_TAG, "\n\n UNLOCKING ITEM \n\n");

		// Keys are the decimal product ids, for example "203" for
		// PRODUCT_UNLOCKABLE_EXPAND_STADIUM, and a missing key reads as false. Each true key gets
		// its own storePurchaseStateChanges call and its own commit.
		SharedPreferences settings = getSharedPreferencesForCurrentUser();
		if (true == settings.getBoolean(
				Integer.toString(PRODUCT_SCENARIO_ONE), false)) {
			storePurchaseStateChanges(PRODUCT_SCENARIO_ONE);
		}

		if (true == settings.getBoolean(
				Integer.toString(PRODUCT_SCENARIO_TWO), false)) {
			storePurchaseStateChanges(PRODUCT_SCENARIO_TWO);
		}

		if (true == settings.getBoolean(
				Integer.toString(PRODUCT_SCENARIO_THREE), false)) {
			storePurchaseStateChanges(PRODUCT_SCENARIO_THREE);
		}

		if (true == settings.getBoolean(
				Integer.toString(PRODUCT_SCENARIO_BUNDLE), false)) {
			storePurchaseStateChanges(PRODUCT_SCENARIO_BUNDLE);
		}

		if (true == settings.getBoolean(
				Integer.toString(PRODUCT_UNLOCKABLE_PLACE_ON_BOARD), false)) {
			storePurchaseStateChanges(PRODUCT_UNLOCKABLE_PLACE_ON_BOARD);
		}

		if (true == settings.getBoolean(
				Integer.toString(PRODUCT_UNLOCKABLE_NATIONAL_TEAM), false)) {
			storePurchaseStateChanges(PRODUCT_UNLOCKABLE_NATIONAL_TEAM);
		}

		if (true == settings.getBoolean(
				Integer.toString(PRODUCT_UNLOCKABLE_SUGAR_DADDY), false)) {
			storePurchaseStateChanges(PRODUCT_UNLOCKABLE_SUGAR_DADDY);
		}

		if (true == settings.getBoolean(
				Integer.toString(PRODUCT_UNLOCKABLE_EXPAND_STADIUM), false)) {
			storePurchaseStateChanges(PRODUCT_UNLOCKABLE_EXPAND_STADIUM);
		}

		if (true == settings.getBoolean(
				Integer.toString(PRODUCT_UNLOCKABLE_YOUTH_ACADEMY), false)) {
			storePurchaseStateChanges(PRODUCT_UNLOCKABLE_YOUTH_ACADEMY);
		}
	}

	/**
	 * Both success callbacks run the same unlock pass, which works from the stored per-user flags
	 * rather than from any argument; the two failure callbacks only log, and
	 * storePurchaseFailedCallback also shows a toast.
	 */
	public void storePurchaseSuccessCallback() {

		assert (InAppStoreType.AMAZON_STORE == GetStore()) : "Invalid store";

		Log.i(APP_TAG, "\n\n Amazon StorePurchaseSuccessCallback() \n\n");

		UnlockItemsInGame();
	}

	public void storePurchaseUpdateSuccessCallback() {

		assert (InAppStoreType.AMAZON_STORE == GetStore()) : "Invalid store";

		Log.i(APP_TAG, "\n\n Amazon storePurchaseUpdateSuccessCallback() \n\n");
		UnlockItemsInGame();
	}

	public void storePurchaseUpdateFailedCallback() {

		assert (InAppStoreType.AMAZON_STORE == GetStore()) : "Invalid store";

		Log.i(APP_TAG, "\n\n Amazon storePurchaseUpdateFailedCallback() \n\n");
	}

	public void storePurchaseFailedCallback() {

		assert (InAppStoreType.AMAZON_STORE == GetStore()) : "Invalid store";

		Log.i(APP_TAG, "\n\n Amazon storePurchaseFailedCallback() \n\n");
		String no_in_app_purchase_string = Language.get_instance()
				.get_translation(31);
		Toast.makeText(this, no_in_app_purchase_string, Toast.LENGTH_LONG)
				.show();
	}

	/**
	 * Builds and registers a new observer that wraps this activity on every call; onStart makes
	 * that call each time the activity starts while the Amazon store is selected.
	 */
	private void registerAmazonObserver() {
		/* Create an instance of our purchasing observer */
		FmhPurchaseObserver fmhAmazonObserver = new FmhPurchaseObserver(this);

		/* Set the purchasing observer to handle the communication */
		PurchasingManager.registerObserver(fmhAmazonObserver);
	}

	@Override
	public void onStart() {
		super.onStart();

		GetStore();
		// Registering here, in onStart, puts the observer in place before onResume sends
		// initiateGetUserIdRequest.
		if (InAppStoreType.AMAZON_STORE == GetStore()) {
			registerAmazonObserver();
		}

	}

	/*-------------------------------------------------------------------------------------------------------------------------------------------------------
	 * 
	 * AMAZON INTEGRATION END
	 * 
	 * ------------------------------------------------------------------------
	 * ---------------------------------------------------------------------
	 */

	private AbstractBillingObserver mBillingObserver;

	/**
	 * Created in onCreate only after the start-up checks pass; it stays null when onCreate returns
	 * early, which is why onDestroy checks it.
	 */
	private SoundPool spool;
	private int soundID;

	/**
	 * Plays the click loaded into soundID at priority 1, with no loop (0) and normal rate (1f),
	 * passing the music stream's current volume index as both the left and right volume. It needs
	 * spool from onCreate, and onTouchEvent calls it only when native code reports sound enabled.
	 */
	public void playClick() {

		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		float actualVolume = audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		spool.play(soundID, actualVolume, actualVolume, 1, 0, 1f);

	}

	/**
	 * Forwards the battery "level" extra to native code, or 0 if it is absent.
	 * ACTION_BATTERY_CHANGED is a sticky broadcast, so each registration delivers the current
	 * level at once, as well as later changes.
	 */
	private BroadcastReceiver myBatteryReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			int level = intent.getIntExtra("level", 0);

			PISDLIB.PISDSetBatteryLevel(level);
		}

	};
	/**
	 * These flags record what is currently registered, so lifecycle methods neither register twice
	 * nor unregister something that is not registered; onCreate and onResume both try to register
	 * the battery receiver, and the flag turns the second try into a no-op.
	 */
	boolean battery_monitor_registered = false;
	boolean billing_observer_registered = false;

	/**
	 * Undoes only what is still registered: after onPause the battery flag is already false, and a
	 * billing observer exists only for the Google store.
	 */
	@Override
	protected void onDestroy() {

		if (true == battery_monitor_registered) {
			// Unregister battery receiver
			battery_monitor_registered = false;
			unregisterReceiver(myBatteryReceiver);
		}

		if (true == billing_observer_registered) {
			// Unregister store observer
			billing_observer_registered = false;
			BillingController.unregisterObserver(mBillingObserver);
		}

		if (spool != null) {
			spool.release();
		}

		super.onDestroy();
	}

	private PISDVIEW pisd_view;

	/**
	 * onCreate calls this only when the store is not disabled. The Amazon branch prepares
	 * requestIds and marks purchasing available. The Google branch registers a billing observer
	 * once, asks whether billing is supported (the answer arrives later in onBillingChecked) and
	 * reports owned items through updateOwnedItems. PISDClearPurchaseList runs after whichever
	 * branch was taken.
	 */
	private void InitInAppStoreClient() {
		Log.i(APP_TAG, "\n\n main::InitInAppStoreClient() - "
				+ GetStore().toString() + "\n\n");

		if (InAppStoreType.AMAZON_STORE == GetStore()) {

			// initialise hash map used to store requestIds to sku pairings
			// (Amazon store only)
			requestIds = new HashMap<String, String>();

			// Tell game AMAZON purchasing is available
			PISDLIB.PISDSetPurchasingAvailable(1L);
		} else if (InAppStoreType.GOOGLE_STORE == GetStore()) {
			if (billing_observer_registered == false) {
				if (display_debug)
					Log.i(APP_TAG,
							"main::InitInAppStoreClient() - creating bill observer");
				// The anonymous observer only logs and forwards each callback to the matching
				// method of this activity, so the store logic lives in onBillingChecked,
				// onPurchaseStateChanged and onRequestPurchaseResponse.
				mBillingObserver = new AbstractBillingObserver(this) {

					@Override
					public void onBillingChecked(boolean supported) {
						main.this.onBillingChecked(supported);
					}

					@Override
					public void onPurchaseStateChanged(String itemId,
							Transaction.PurchaseState state) {
						Log.i(APP_TAG,
								"AbstractBillingObserver::onPurchaseStateChanged() called with itemId: "
										+ itemId);
						main.this.onPurchaseStateChanged(itemId, state);
					}

					@Override
					public void onRequestPurchaseResponse(String itemId,
							BillingRequest.ResponseCode response) {
						Log.i(APP_TAG,
								"AbstractBillingObserver::onRequestPurchaseResponse() called with itemId: "
										+ itemId);
						main.this.onRequestPurchaseResponse(itemId, response);
					}
				};

				// The flag is set before registering, and onDestroy uses it to unregister exactly
				// once.
				billing_observer_registered = true;
				BillingController.registerObserver(mBillingObserver);
				BillingController.checkBillingSupported(this);

				updateOwnedItems();
			} else {
				if (display_debug)
					Log.i(APP_TAG,
							"main::InitInAppStoreClient() - bill observer already registered");
			}
		} else {
			assert (false) : "Invalid store";
		}
		PISDLIB.PISDClearPurchaseList();
	}

	/**
	 * Gives native code a numeric device id: the ANDROID_ID setting read as a long, or, when that
	 * read yields its default 0, a decimal number built from the lengths of build-property
	 * strings.
	 */
	public void set_secure_id() {
		if (display_debug)
			Log.i("EvsaVo",
					"main::set_secure_id() - About to create SecureID");

		long secure_id = Settings.Secure.getLong(getContentResolver(),
				Settings.Secure.ANDROID_ID, 0);
		if (secure_id == 0) {
			// Fall back to an id built from the lengths of the build properties
			final String HEAD = "41";
			// From GINGERBREAD on, Build.SERIAL is available and adds one digit. Each digit is a
			// string length mod 10, so a BOARD of 12 characters adds 2. The result is "41" plus 12
			// digits (14 in all), or plus 11 digits (13 in all) in the older branch; both fit in a
			// long, and Long.parseLong only ever sees digits.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
				String id_string = HEAD + (Build.BOARD.length() % 10)
						+ (Build.BRAND.length() % 10)
						+ (Build.CPU_ABI.length() % 10)
						+ (Build.DEVICE.length() % 10)
						+ (Build.DISPLAY.length() % 10) + (Build.ID.length() % 10)
						+ (Build.MANUFACTURER.length() % 10)
						+ (Build.MODEL.length() % 10)
						+ (Build.PRODUCT.length() % 10)
						+ (Build.TYPE.length() % 10)
						+ (Build.SERIAL.length() % 10)
						+ (Build.USER.length() % 10);
				if (display_debug)
					Log.i("EvsaVo",
							"main::set_secure_id() - Backup SecureId (string format / using SERIAL): "
									+ id_string);
				secure_id = Long.parseLong(id_string);
			} else {
				String id_string = HEAD + (Build.BOARD.length() % 10)
						+ (Build.BRAND.length() % 10)
						+ (Build.CPU_ABI.length() % 10)
						+ (Build.DEVICE.length() % 10)
						+ (Build.DISPLAY.length() % 10) + (Build.ID.length() % 10)
						+ (Build.MANUFACTURER.length() % 10)
						+ (Build.MODEL.length() % 10)
						+ (Build.PRODUCT.length() % 10)
						+ (Build.TYPE.length() % 10)
						+ (Build.USER.length() % 10);
				if (display_debug)
					Log.i("EvsaVo",
							"main::set_secure_id() - Backup SecureId (string format / No SERIAL): "
									+ id_string);
				secure_id = Long.parseLong(id_string);
			}
		}
		PISDLIB.PISDSetSecureId(secure_id);
		if (display_debug)
			Log.i("EvsaVo", "main::set_secure_id() - SecureId: " + secure_id);
	}

	private static final String INSTALL_DIR = "/fmh2013_data";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		if (display_debug)
			Log.i("EvsaVo", "main::OnCreate() - Entered");
		super.onCreate(savedInstanceState);

		// The featured-games view is prepared first; onFeaturedGamesReady later sets
		// more_games_ready, which display_more_games_games needs before it shows anything.
		applifierView = new ApplifierView(this, "YOUR_APPLIFIER_ID");
		applifierView.setApplifierListener(this);
		applifierView.prepareFeaturedGames();

		// The device id reaches native code before any store setup or view creation.
		set_secure_id();

		// Configure in app store client
		if (InAppStoreType.DISABLED_STORE != GetStore()) {
			InitInAppStoreClient();
		} else {
			PISDLIB.PISDSetPurchasingAvailable(0L);
		}

		// Clear exit requested flag because the app has just started
		PISDLIB.PISDClearExitRequested();

		// getActionBar exists only from HONEYCOMB, hence the version check; it can still return
		// null, for example under a theme without an action bar.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			ActionBar action_bar = this.getActionBar();
			if (action_bar != null) {
				action_bar.hide();
			}
		}

		// onResume runs right after onCreate and repeats this registration, so this flag is what
		// keeps the receiver registered only once.
		if (false == battery_monitor_registered) {
			battery_monitor_registered = true;
			registerReceiver(myBatteryReceiver, new IntentFilter(
					Intent.ACTION_BATTERY_CHANGED));
		}

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		if (display_debug)
			Log.i("EvsaVo", "main::onCreate() - Real Width: " + dm.widthPixels
					+ ", Real Height: " + dm.heightPixels);

		if (display_debug) {
			String debug_info = "Debug-infos:";
			debug_info += "\n OS Version: " + System.getProperty("os.version")
					+ "(" + android.os.Build.VERSION.INCREMENTAL + ")";
			debug_info += "\n OS API Level: " + android.os.Build.VERSION.SDK;
			debug_info += "\n Device: " + android.os.Build.DEVICE;
			debug_info += "\n Model (and Product): " + android.os.Build.MODEL
					+ " (" + android.os.Build.PRODUCT + ")";

			Log.i("EvsaVo", debug_info);
			checkDensity();
			checkSize();
		}

		/*
		 * Check the install state of the game data
		 */
		installState install_state = installState.getInstance();
		// checkInstallSituation is called only when isSetup() reports false.
		if (!install_state.isSetup()) {
			if (display_debug)
				Log.i("EvsaVo",
						"main::OnCreate() - about to check install state");
			install_state.checkInstallSituation(getApplicationContext());
		}

		/* Detect errors during startup and display accordingly */
		if (PISDLIB.PISDGetDisplayWidth() == -1
				|| PISDLIB.PISDHasStartupErrorOccurred() != 0) {
			if (display_debug)
				Log.i("EvsaVo",
						"main::OnCreate() - Big Problems, unable to initialise main game data");

			// After a failed start-up, a completed install shows the post-install warning over the
			// splash layout, and its button ends the process; an incomplete install hands over to
			// splashSi and finishes this activity. Either way the return below skips the view, the
			// sound pool and PISDRegisterActivity.
			if (install_state.was_install_completed()) {
				setContentView(R.layout.splashlegal);
				displayStartupPostInstallWarning();
			} else {
				Intent nextIntent = new Intent(this, splashSi.class);
				startActivity(nextIntent);
				finish();
			}

			return;
		}

		// The marker check is repeated up to 100 times, 20 ms apart, while the storage comes up. Only
		// a true result lets start-up continue; after 100 false results the disk warning is shown.
		if (install_state.check_for_no_media_marker_file() == false) {
			// With the check before the loop, that makes at most 101 checks and about 2 seconds of
			// sleep (100 × 20 ms), all on the thread running onCreate.
			int count = 0;
			boolean should_continue = false;
			while (count < 100) {
				if (install_state.check_for_no_media_marker_file() == false) {
					if (display_debug)
						Log.i("EvsaVo",
								"main::OnCreate() - Waiting for SD Card access");
					count++;
					SystemClock.sleep(20);
				} else {
					should_continue = true;
					if (display_debug)
						Log.i("EvsaVo",
								"main::OnCreate() - SD Card access obtained");
					break;
				}
			}
			// Reached only when all 100 tries returned false; like the start-up error path, it
			// returns before the view exists and leaves spool null for onDestroy.
			if (should_continue == false) {
				if (display_debug)
					Log.i("EvsaVo",
							"main::OnCreate() - Unable to access SD Card after 100 tries - aborting");

				setContentView(R.layout.splashlegal);
				displayStartupDiskIOWarning();
				return;
			}
		}
		PISDLIB.PISDForceBlit();

		pisd_view = new PISDVIEW(this, this);
		PISDLIB.PISDForceBlit();

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Allows up to 10 simultaneous streams on the music stream, which setVolumeControlStream
		// also ties to the hardware volume keys; the click is loaded once here and reused by
		// playClick.
		spool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		soundID = spool.load(this, R.raw.click, 1);

		if (display_debug)
			output_memory_debug();
		if (display_debug)
			Log.i("EvsaVo", "main::OnCreate() - Files installed already - opening.PISD view");
		// Setting the view and then registering with native code are the last steps, reached only
		// when every start-up check passed.
		this.setContentView(pisd_view);

		// Register the activity with native code
		PISDLIB.PISDRegisterActivity(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Forwards down, move and up with raw screen coordinates truncated to int (120.7 becomes 120),
	 * and ignores any other action. It returns true for every event, so all touches count as
	 * handled.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			PISDLIB.PISDTouchDown((int) event.getRawX(), (int) event.getRawY());
			break;
		case MotionEvent.ACTION_UP:
			PISDLIB.PISDTouchUp((int) event.getRawX(), (int) event.getRawY());
			if (PISDLIB.PISDIsSoundEnabled() != 0) {
				playClick();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			PISDLIB.PISDTouchMove((int) event.getRawX(), (int) event.getRawY());
			break;
		}

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key is consumed on both down and up, so the platform's default menu handling
		// never sees it; every other key goes to the default handler.
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			return true; // actually consume the event
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			return true;

		default:
			return super.onKeyUp(keyCode, event);
		}
	}

	/*
	 * android documentation: The system calls this only as a result of explicit
	 * user action, such as pressing the back button. However, if an activity
	 * registers itself to handle ACTION_CLOSE_SYSTEM_DIALOGS, this may be
	 * called instead when the system wants to close the dialog. Note the
	 * default implementation handles this by calling finish.
	 */
	@Override
	public void onBackPressed() {
		// super is not called, so the activity is not finished here; native code decides what the
		// back button does.
		PISDLIB.PISDAndroidBackButtonPressed();
	}

	public void output_memory_debug() {
		// Logs the native heap figures from android.os.Debug, in bytes; onCreate calls this only
		// when display_debug is set.
		Log.i(APP_TAG, "Native Heap Allocated Size = " + Debug.getNativeHeapAllocatedSize());
		Log.i(APP_TAG, "Native Heap Free Size = " + Debug.getNativeHeapFreeSize());
		Log.i(APP_TAG, "Native Heap SIZE = " + Debug.getNativeHeapSize());
	}

	@Override
	protected void onPause() {
		// The battery receiver is dropped while paused and registered again in onResume, and
		// native code is paused after the platform's own onPause handling.
		super.onPause();

		if (true == battery_monitor_registered) {

			// Unregister battery receiver
			battery_monitor_registered = false;
			unregisterReceiver(myBatteryReceiver);

		}

		PISDLIB.PISDPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (battery_monitor_registered == false) {
			// Register battery receiver
			battery_monitor_registered = true;
			registerReceiver(myBatteryReceiver, new IntentFilter(
					Intent.ACTION_BATTERY_CHANGED));
		}

		if (InAppStoreType.AMAZON_STORE == GetStore()) {
			Log.i(APP_TAG, "\n\n\n\n resume \n\n\n\n\n");
			// Asks the Amazon purchasing manager for the user id on every resume; the response
			// goes to the observer that onStart registered.
			PurchasingManager.initiateGetUserIdRequest();
		}

		PISDLIB.PISDResume();
	}

	/**
	 * All three warning dialogs share one shape: a title, a message and one button whose click
	 * finishes the activity and then ends the whole process with System.exit(0).
	 */
	public void displayStartupWarning() {
		AlertDialog alertDialog = new AlertDialog.Builder(main.this).create();
		String title_string = Language.get_instance().get_translation(11);
		alertDialog.setTitle(title_string);
		String message_string = Language.get_instance().get_translation(12);
		alertDialog.setMessage(message_string);
		String ok_button_string = Language.get_instance()
				.get_translation(16);
		alertDialog.setButton(ok_button_string, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				main.this.finish();
				System.exit(0);
			}
		});
		alertDialog.show();
	}

	/**
	 * onCreate shows this when start-up failed after a completed install.
	 */
	public void displayStartupPostInstallWarning() {
		AlertDialog alertDialog = new AlertDialog.Builder(main.this).create();
		String title_string = Language.get_instance().get_translation(22);
		alertDialog.setTitle(title_string);
		String message_string = Language.get_instance().get_translation(23);
		alertDialog.setMessage(message_string);
		String ok_button_string = Language.get_instance()
				.get_translation(16);
		alertDialog.setButton(ok_button_string, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				main.this.finish();
				System.exit(0);
			}
		});
		alertDialog.show();
	}

	/**
	 * onCreate shows this when the storage marker check never succeeded.
	 */
	public void displayStartupDiskIOWarning() {
		AlertDialog alertDialog = new AlertDialog.Builder(main.this).create();
		String title_string = Language.get_instance().get_translation(24);
		alertDialog.setTitle(title_string);
		String message_string = Language.get_instance().get_translation(25);
		alertDialog.setMessage(message_string);
		String ok_button_string = Language.get_instance()
				.get_translation(16);
		alertDialog.setButton(ok_button_string, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				main.this.finish();
				System.exit(0);
			}
		});
		alertDialog.show();
	}

	/**
	 * Logs densityDpi (for example 240) and the scale factor density (1.5 at 240 dpi); debugging
	 * only.
	 */
	public void checkDensity() {
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		String screen_density = Integer.toString(metrics.densityDpi);
		Log.i("EvsaVo", "main::checkDensity() - Screen Density: " + screen_density);
		String logical_density = Float.toString(metrics.density);
		Log.i("EvsaVo", "main::checkDensity() - Logical Density: " + logical_density);
	}

	/**
	 * Masks screenLayout down to its size bits and logs the matching size; any value other than
	 * the four named cases goes to default.
	 */
	public void checkSize() {
		Configuration myConfig = new Configuration();
		myConfig.setToDefaults();
		// this could be Configuration.SCREENLAYOUT_SIZE_XLARGE in newer SDKs

		switch (this.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) {

		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			Log.i("EvsaVo", "main::checkSize() - LARGE layout");
			break;
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			Log.i("EvsaVo", "main::checkSize() - NORMAL layout");
			break;
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			Log.i("EvsaVo", "main::checkSize() - SMALL layout");
			break;
		case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
			Log.i("EvsaVo", "main::checkSize() - UNKNOWN layout");
			break;

		default:
			Log.i("EvsaVo",
					"main::checkSize() - unhandled layout (probably XLARGE)");
		}
	}

	/**
	 * Runs when the game asks for the featured games; if onFeaturedGamesReady has not fired yet,
	 * the request is only logged, not queued.
	 */
	public void display_more_games_games() {
		Log.i(APP_TAG, "JAVA display_more_games_games() called\n");
		if (more_games_ready == true) {
			Log.i("EvsaVo",
					"main::onFeaturedGamesReady() - more_games_ready flag is set, showing MoreGames page");
			applifierView.showFeaturedGames();
		} else {
			Log.i("EvsaVo",
					"main::onFeaturedGamesReady() - more_games_ready flag is NOT set");
		}
	}

	@Override
	public void onAnimatedReady() {

	}

	@Override
	public void onBannerReady() {

	}

	@Override
	public void onInterstitialReady() {

	}

	@Override
	public void onCustomInterstitialReady() {

	}

	@Override
	public void onFeaturedGamesReady() {
		Log.i("EvsaVo",
				"main::onFeaturedGamesReady() - Setting more_games_ready flag\n");
		more_games_ready = true;
	}

	// Callback when google play billing is available or unavailable
	public void onBillingChecked(boolean supported) {

		// When billing is supported, native code is told first and previous transactions are
		// restored afterwards; otherwise the user sees a toast and native code gets 0.
		if (supported) {
			Log.i(APP_TAG,
					"onBillingChecked() - InApp Purchasing IS available");

			// Inform native code in app purchasing is available
			PISDLIB.PISDSetPurchasingAvailable(1L);

			// Restore previous transactions
			restoreTransactions();

		} else {

			String no_in_app_purchase_string = Language.get_instance()
					.get_translation(30);
			Toast.makeText(this, no_in_app_purchase_string, Toast.LENGTH_LONG)
					.show();
			Log.i(APP_TAG,
					"onBillingChecked() - InApp Purchasing NOT available");

			// Inform native code in app purchasing is not available
			PISDLIB.PISDSetPurchasingAvailable(0L);
		}
	}

	// --Google Store Purchases-- Called by the billing observer when the
	// purchase state of an item changes. Only
	// Transaction.PurchaseState.PURCHASED is handled, other states are ignored.
	public void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state) {
		Log.i(APP_TAG, "onPurchaseStateChanged() itemId: " + itemId);
		// Only PURCHASED leads to any action: the SKU is mapped to a product id, reported through
		// PISDAddPurchasedItem, and shown in a toast made of a translated prefix and the raw SKU.
		if (state == Transaction.PurchaseState.PURCHASED) {
			// This transaction has been completed!

			int purchased_item_id = getNDKProductId(itemId);

			Log.i(APP_TAG,
					"onPurchaseStateChanged() -.PISDAddPurchasedItem() called with: "
							+ itemId + " (" + purchased_item_id + ")");
			PISDLIB.PISDAddPurchasedItem(purchased_item_id);

			// Display a pop-up with the item that was purchased
			String purchased_string = Language.get_instance()
					.get_translation(32);
			String display_string = purchased_string + " " + itemId;
			Toast.makeText(this, display_string, Toast.LENGTH_LONG).show();

			Log.i(APP_TAG,
					"onPurchaseStateChanged() - Completed: " + itemId + " ("
							+ purchased_item_id + ")");
		}
	}

	// --Google Store Purchases-- Logs the response and clears the pending
	// purchase in native code.
	public void onRequestPurchaseResponse(String itemId,
			BillingRequest.ResponseCode response) {
		// Both branches only log, and the clear at the end runs for every response code, so native
		// code's pending id is cleared once the store has answered.
		if (response == BillingRequest.ResponseCode.RESULT_OK) {
			if (itemId == null) {
				Log.i(APP_TAG,
						"onRequestPurchaseResponse() - Completed but itemId is NULL?");
			} else {
				Log.i(APP_TAG,
						"onRequestPurchaseResponse() - Item sent to internal store: "
								+ itemId);
			}
		} else {
			Log.i(APP_TAG, "onRequestPurchaseResponse() - Failed: " + itemId);
		}

		PISDLIB.PISDClearItemPurchasePending();
	}

	// --Google Store Purchases-- Restores previous transactions if the
	// observer has not done so yet.
	private void restoreTransactions() {
		// Skipped when the observer reports transactions already restored;
		// requestTransactionRefresh below has no such guard and restores on every call.
		if (!mBillingObserver.isTransactionsRestored()) {
			Log.i(APP_TAG, "restoreTransactions() - Transactions restored");
			BillingController.restoreTransactions(this);
			String restoring_transaction_string = Language.get_instance()
					.get_translation(29);
			Toast.makeText(this, restoring_transaction_string,
					Toast.LENGTH_LONG).show();
		}
	}

	// --Google Store Purchases-- Called from game to request refresh of
	// transaction state
	public void requestTransactionRefresh() {
		Log.i(APP_TAG,
				"requestTransactionRefresh() - calling restoreTransactions");
		BillingController.restoreTransactions(this);
		String restoring_transaction_string = Language.get_instance()
				.get_translation(29);
		Toast.makeText(this, restoring_transaction_string, Toast.LENGTH_LONG)
				.show();
	}

	/**
	 * Reports each purchased, mapped product among the billing controller's transactions to native
	 * code. Example: a purchased "fmhi2013_scenario_one" maps to 105 and is added,
	 * "fmhi2013_unlockable_expand_stadium" maps to 203 and is skipped, and an SKU outside the nine
	 * known ones maps to -1 and is only logged.
	 */
	private void updateOwnedItems() {
		Log.i(APP_TAG, "updateOwnedItems() - Entered");
		List<Transaction> transactions = BillingController
				.getTransactions(this);
		List<String> ownedItems = new ArrayList<String>();
		for (Transaction t : transactions) {
			if (t.purchaseState == Transaction.PurchaseState.PURCHASED) {
				if (t.productId == null) {
					Log.i(APP_TAG,
							"updateOwnedItems() - Invalid item purchased? - productId is NULL");
				} else {
					int product_id = getNDKProductId(t.productId);

					// Only tell native code about permanent items
					if (product_id == PRODUCT_UNLOCKABLE_EXPAND_STADIUM
							|| product_id == PRODUCT_UNLOCKABLE_YOUTH_ACADEMY) {
						Log.i(APP_TAG,
								"updateOwnedItems() - Ignoring non-permanent item: "
										+ t.productId + " (" + product_id + ")");
					} else {
						if (product_id != INVALID_PRODUCT_ID) {
							Log.i(APP_TAG,
									"updateOwnedItems() - Product purchased: "
											+ t.productId + " (" + product_id
											+ ")");
							PISDLIB.PISDAddPurchasedItem(product_id);
						} else {
							Log.i(APP_TAG,
									"updateOwnedItems() - Unknown item purchase NOT registered with system: "
											+ t.productId + " (" + product_id
											+ ")");
						}

					}
				}
			}
		}
	}

	/**
	 * Starts a purchase for the product id that native code has marked pending. A pending id with
	 * no SKU, such as 20, is only logged, and that log shows getNDKProductId(null), which is
	 * always -1. The Google store gets a BillingController request; for Amazon the returned
	 * request id is recorded against the SKU in requestIds, which exists only after
	 * InitInAppStoreClient ran for Amazon.
	 */
	void displayPurchaseUI() {

		assert (InAppStoreType.DISABLED_STORE != GetStore()) : "Error: calling displayPurchaseUI() with no store";

		/* Get the item to be purchased */
		String purchase_sku = getNDKProductString();

		if (purchase_sku == null) {
			Log.i(APP_TAG,
					"\n\n\ndisplayPurchaseUI() - Unknown purchase sku id - "
							+ getNDKProductId(purchase_sku));
		} else {
			if (InAppStoreType.GOOGLE_STORE == GetStore()) {
				BillingController.requestPurchase(this, purchase_sku, true);
			} else if (InAppStoreType.AMAZON_STORE == GetStore()) {
				String requestId = PurchasingManager
						.initiatePurchaseRequest(purchase_sku);
				storeRequestId(requestId, purchase_sku);
				Log.i(APP_TAG, "\n\n\n\n\nSending Request for Sku: "
						+ purchase_sku + " Request ID: " + requestId
						+ "\n\n\n\n\n");
			} else {
				assert (false) : "invalid value GetStore()";
			}
			Log.i(APP_TAG, "\n\ndisplayPurchaseUI() - Purchase request for: "
					+ purchase_sku + "("
					+ PISDLIB.PISDGetPurchasePendingId() + ")" + "\n\n");
		}
	}

	/**
	 * Maps a store SKU to a native product id by exact string value. For example,
	 * "fmhi2013_scenario_two" yields 106. Null or unknown SKUs give INVALID_PRODUCT_ID.
	 */
	int getNDKProductId(String item_id) {
		int product_id = INVALID_PRODUCT_ID;

		// Matching is exact and case-sensitive, since compareTo returns 0 only for identical
		// strings, so "FMHI2013_scenario_one" stays INVALID_PRODUCT_ID.
		if (item_id != null) {

			final String scenario_two_string = "fmhi2013_scenario_two";
			final String scenario_one_string = "fmhi2013_scenario_one";
			final String scenario_three_string = "fmhi2013_scenario_three";

			final String scenario_bundle_string = "fmhi2013_scenario_pack";

			final String unlockable_place_on_board_string = "fmhi2013_unlockable_place_on_board";
			final String unlockable_national_team_string = "fmhi2013_unlockable_national_teams";
			final String unlockable_sugar_daddy_string = "fmhi2013_unlockable_sugar_daddy";
			final String unlockable_expand_stadium_string = "fmhi2013_unlockable_expand_stadium";
			final String unlockable_youth_academy_string = "fmhi2013_unlockable_youth_academy";

			if (item_id.compareTo(scenario_two_string) == 0) {
				Log.i(APP_TAG, "getNDKProductId() - PRODUCT_SCENARIO_TWO ");
				product_id = PRODUCT_SCENARIO_TWO;
			} else if (item_id.compareTo(scenario_one_string) == 0) {
				Log.i(APP_TAG, "getNDKProductId() - PRODUCT_SCENARIO_ONE ");
				product_id = PRODUCT_SCENARIO_ONE;
			} else if (item_id.compareTo(scenario_three_string) == 0) {
				Log.i(APP_TAG, "getNDKProductId() - PRODUCT_SCENARIO_THREE ");
				product_id = PRODUCT_SCENARIO_THREE;
			} else if (item_id.compareTo(scenario_bundle_string) == 0) {
				Log.i(APP_TAG, "getNDKProductId() - PRODUCT_SCENARIO_PACK ");
				product_id = PRODUCT_SCENARIO_BUNDLE;
			} else if (item_id.compareTo(unlockable_place_on_board_string) == 0) {
				Log.i(APP_TAG,
						"getNDKProductId() - PRODUCT_UNLOCKABLE_PLACE_ON_BOARD ");
				product_id = PRODUCT_UNLOCKABLE_PLACE_ON_BOARD;
			} else if (item_id.compareTo(unlockable_national_team_string) == 0) {
				Log.i(APP_TAG,
						"getNDKProductId() - PRODUCT_UNLOCKABLE_NATIONAL_TEAM ");
				product_id = PRODUCT_UNLOCKABLE_NATIONAL_TEAM;
			} else if (item_id.compareTo(unlockable_sugar_daddy_string) == 0) {
				Log.i(APP_TAG,
						"getNDKProductId() - PRODUCT_UNLOCKABLE_SUGAR_DADDY ");
				product_id = PRODUCT_UNLOCKABLE_SUGAR_DADDY;
			} else if (item_id.compareTo(unlockable_expand_stadium_string) == 0) {
				Log.i(APP_TAG,
						"getNDKProductId() - PRODUCT_UNLOCKABLE_EXPAND_STADIUM ");
				product_id = PRODUCT_UNLOCKABLE_EXPAND_STADIUM;
			} else if (item_id.compareTo(unlockable_youth_academy_string) == 0) {
				Log.i(APP_TAG,
						"getNDKProductId() - PRODUCT_UNLOCKABLE_YOUTH_ACADEMY ");
				product_id = PRODUCT_UNLOCKABLE_YOUTH_ACADEMY;
			}
		}

		return product_id;
	}

	/**
	 * The inverse of getNDKProductId for the nine mapped products, driven by native code's pending
	 * id: 106 gives "fmhi2013_scenario_two", while an unmapped id such as 20 or -1 gives null,
	 * which displayPurchaseUI checks for.
	 */
	String getNDKProductString() {
		String product_string = null;
		int product_id = PISDLIB.PISDGetPurchasePendingId();

		if (product_id == PRODUCT_SCENARIO_ONE) {
			Log.i(APP_TAG, "getNDKProductString() - PRODUCT_SCENARIO_ONE ");
			product_string = "fmhi2013_scenario_one";
		} else if (product_id == PRODUCT_SCENARIO_TWO) {
			Log.i(APP_TAG, "getNDKProductString() - PRODUCT_SCENARIO_TWO ");
			product_string = "fmhi2013_scenario_two";
		} else if (product_id == PRODUCT_SCENARIO_THREE) {
			Log.i(APP_TAG, "getNDKProductString() - PRODUCT_SCENARIO_THREE ");
			product_string = "fmhi2013_scenario_three";
		} else if (product_id == PRODUCT_SCENARIO_BUNDLE) {
			Log.i(APP_TAG, "getNDKProductString() - PRODUCT_SCENARIO_BUNDLE ");
			product_string = "fmhi2013_scenario_pack";
		} else if (product_id == PRODUCT_UNLOCKABLE_PLACE_ON_BOARD) {
			Log.i(APP_TAG,
					"getNDKProductString() - PRODUCT_UNLOCKABLE_PLACE_ON_BOARD ");
			product_string = "fmhi2013_unlockable_place_on_board";
		} else if (product_id == PRODUCT_UNLOCKABLE_NATIONAL_TEAM) {
			Log.i(APP_TAG,
					"getNDKProductString() - PRODUCT_UNLOCKABLE_NATIONAL_TEAM ");
			product_string = "fmhi2013_unlockable_national_teams";
		} else if (product_id == PRODUCT_UNLOCKABLE_SUGAR_DADDY) {
			Log.i(APP_TAG,
					"getNDKProductString() - PRODUCT_UNLOCKABLE_SUGAR_DADDY ");
			product_string = "fmhi2013_unlockable_sugar_daddy";
		} else if (product_id == PRODUCT_UNLOCKABLE_EXPAND_STADIUM) {
			Log.i(APP_TAG,
					"getNDKProductString() - PRODUCT_UNLOCKABLE_EXPAND_STADIUM ");
			product_string = "fmhi2013_unlockable_expand_stadium";
		} else if (product_id == PRODUCT_UNLOCKABLE_YOUTH_ACADEMY) {
			Log.i(APP_TAG,
					"getNDKProductString() - PRODUCT_UNLOCKABLE_YOUTH_ACADEMY ");
			product_string = "fmhi2013_unlockable_youth_academy";
		}

		return product_string;
	}

}
