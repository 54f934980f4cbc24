// Stand-in for the ads SDK's interstitial: a load finishes later on the main looper, calling the
// listener set by then, and show() opens a plain dialog standing for the full-screen ad.
package com.google.android.gms.ads;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
	private final Context context;
	private String adUnitId;
	private AdListener listener;

	public InterstitialAd(Context context) {
		this.context = context;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (listener != null)
				listener.onAdLoaded();
		});
	}

	/**
	 * Shows even unloaded, unlike the SDK, which needs a loaded ad.
	 */
	public void show() {
		new AlertDialog.Builder(context).setTitle("Ad").setMessage(adUnitId)
				.setPositiveButton("Close", null).show();
	}
}
