/*
 * Stand-in for Applifier's "more games" SDK (no registry serves it): featured games are ready
 * at once, reported on the main thread, and showing them opens a plain "More games" screen.
 */
package com.applifier.android.discovery;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

public class ApplifierView {
	private final Activity activity;
	private IApplifierViewListener listener;

	public ApplifierView(Activity activity, String applifierId) {
		this.activity = activity;
	}

	public void setApplifierListener(IApplifierViewListener listener) {
		this.listener = listener;
	}

	public void prepareFeaturedGames() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onFeaturedGamesReady();
			}
		});
	}

	public void showFeaturedGames() {
		new AlertDialog.Builder(activity).setTitle("More games").show();
	}
}
