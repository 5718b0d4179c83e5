/* Stand-in for Applifier's "more games" SDK: what an ApplifierView reports to its host. */
package com.applifier.android.discovery;

public interface IApplifierViewListener {
	void onAnimatedReady();

	void onBannerReady();

	void onInterstitialReady();

	void onCustomInterstitialReady();

	void onFeaturedGamesReady();
}
