/*
 * Stand-in for the native game engine (not rebuilt): a Robolectric shadow of PISDLIB that records
 * every call with its arguments, in order, and answers the getters from plain state a run may set.
 */
package com.evsavo.fmh2013.stubs;

import android.content.res.Resources;
import android.view.Surface;

import com.evsavo.fmh2013.PISDLIB;
import com.evsavo.fmh2013.installState;
import com.evsavo.fmh2013.main;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(PISDLIB.class)
public class ShadowPISDLIB {
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	/** null: the screen width once the game data is installed, else -1. */
	public static Integer displayWidth;
	public static int startupError;
	public static int soundEnabled;
	public static int pendingPurchaseId;

	static {
		reset();
	}

	public static void reset() {
		calls.clear();
		displayWidth = null;
		startupError = 0;
		soundEnabled = 1;
		pendingPurchaseId = -1;
	}

	private static void record(String name, Object... args) {
		StringBuilder call = new StringBuilder(name).append('(');
		for (int i = 0; i < args.length; i++) {
			call.append(i > 0 ? ", " : "").append(args[i]);
		}
		calls.add(call.append(')').toString());
	}

	/**
	 * Replaces PISDLIB's static initializer with an empty body, so none of that class's static
	 * setup runs under this shadow.
	 */
	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected static void PISDRegisterActivity(main activity) {
		record("PISDRegisterActivity", activity.getClass().getSimpleName());
	}

	@Implementation
	protected static void PISDSetSurface(Surface surface, int width, int height) {
		record("PISDSetSurface", surface != null, width, height);
	}

	@Implementation
	protected static void PISDForceBlit() {
		record("PISDForceBlit");
	}

	@Implementation
	protected static int PISDGetDisplayWidth() {
		record("PISDGetDisplayWidth");
		if (displayWidth != null) {
			return displayWidth;
		}
		String base = installState.get_install_base_dir_string();
		boolean installed = base != null && new File(base, ".nomedia").exists();
		return installed ? Resources.getSystem().getDisplayMetrics().widthPixels : -1;
	}

	@Implementation
	protected static int PISDHasStartupErrorOccurred() {
		record("PISDHasStartupErrorOccurred");
		return startupError;
	}

	@Implementation
	protected static void PISDClearExitRequested() {
		record("PISDClearExitRequested");
	}

	@Implementation
	protected static void PISDSetSecureId(long secure_id) {
		record("PISDSetSecureId", secure_id);
	}

	@Implementation
	protected static void PISDPause() {
		record("PISDPause");
	}

	@Implementation
	protected static void PISDResume() {
		record("PISDResume");
	}

	@Implementation
	protected static void PISDSetBatteryLevel(int level) {
		record("PISDSetBatteryLevel", level);
	}

	@Implementation
	protected static void PISDTouchDown(int x, int y) {
		record("PISDTouchDown", x, y);
	}

	@Implementation
	protected static void PISDTouchMove(int x, int y) {
		record("PISDTouchMove", x, y);
	}

	@Implementation
	protected static void PISDTouchUp(int x, int y) {
		record("PISDTouchUp", x, y);
	}

	@Implementation
	protected static int PISDIsSoundEnabled() {
		record("PISDIsSoundEnabled");
		return soundEnabled;
	}

	@Implementation
	protected static void PISDAndroidBackButtonPressed() {
		record("PISDAndroidBackButtonPressed");
	}

	@Implementation
	protected static void PISDSetPurchasingAvailable(long available) {
		record("PISDSetPurchasingAvailable", available);
	}

	@Implementation
	protected static void PISDClearPurchaseList() {
		record("PISDClearPurchaseList");
	}

	@Implementation
	protected static void PISDAddPurchasedItem(int product_id) {
		record("PISDAddPurchasedItem", product_id);
	}

	@Implementation
	protected static int PISDGetPurchasePendingId() {
		record("PISDGetPurchasePendingId");
		return pendingPurchaseId;
	}

	@Implementation
	protected static void PISDClearItemPurchasePending() {
		record("PISDClearItemPurchasePending");
		pendingPurchaseId = -1;
	}

	@Implementation
	protected static void PISDOnTwitterLoginCompleted() {
		record("PISDOnTwitterLoginCompleted");
	}

	@Implementation
	protected static void PISDOnTwitterLoginFailed() {
		record("PISDOnTwitterLoginFailed");
	}

	@Implementation
	protected static void PISDOnTwitterUpdateStatusSuccess() {
		record("PISDOnTwitterUpdateStatusSuccess");
	}

	@Implementation
	protected static void PISDOnTwitterUpdateStatusFailed() {
		record("PISDOnTwitterUpdateStatusFailed");
	}
}
