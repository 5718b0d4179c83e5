/*
 * Declares the static native calls the Java side uses to drive the engine. They register the
 * activity, hand over the drawing surface, and forward lifecycle, battery, touch and back-button
 * events. They also exchange purchase and Twitter results. The int-returning calls let Java read
 * engine state such as a startup error, whether sound is on, and the pending purchase id. Because
 * the library loads in the static initializer, the first use of any method loads it, and a missing
 * library fails that first use with `UnsatisfiedLinkError`.
 */
package com.evsavo.fmh2013;

import android.view.Surface;

/**
 * JNI bridge to the native game engine. Every method is implemented in the engine library, which
 * is loaded when this class is first used.
 */
public class PISDLIB {
	static {
		// On Android the name "pisd" resolves to the shared library file libpisd.so in the app's
		// native library folder.
		System.loadLibrary("pisd");
	}

	public static native void PISDRegisterActivity(main activity);

	/**
	 * `PISDVIEW` passes a null surface with size 0 by 0 once its surface is destroyed.
	 */
	public static native void PISDSetSurface(Surface surface, int width, int height);

	public static native void PISDForceBlit();

	public static native int PISDGetDisplayWidth();

	public static native int PISDHasStartupErrorOccurred();

	public static native void PISDClearExitRequested();

	public static native void PISDSetSecureId(long secure_id);

	public static native void PISDPause();

	public static native void PISDResume();

	public static native void PISDSetBatteryLevel(int level);

	public static native void PISDTouchDown(int x, int y);

	public static native void PISDTouchMove(int x, int y);

	public static native void PISDTouchUp(int x, int y);

	public static native int PISDIsSoundEnabled();

	public static native void PISDAndroidBackButtonPressed();

	public static native void PISDSetPurchasingAvailable(long available);

	public static native void PISDClearPurchaseList();

	public static native void PISDAddPurchasedItem(int product_id);

	public static native int PISDGetPurchasePendingId();

	public static native void PISDClearItemPurchasePending();

	public static native void PISDOnTwitterLoginCompleted();

	public static native void PISDOnTwitterLoginFailed();

	public static native void PISDOnTwitterUpdateStatusSuccess();

	public static native void PISDOnTwitterUpdateStatusFailed();
}
