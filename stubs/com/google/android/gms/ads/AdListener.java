// Stand-in for Google's ad listener (Play services ads are not served).
package com.google.android.gms.ads;

public class AdListener {
	/** An ad has loaded. */
	public void onAdLoaded() {
	}

	/** An ad has loaded; the same as onAdLoaded. */
	public void a() {
		onAdLoaded();
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
