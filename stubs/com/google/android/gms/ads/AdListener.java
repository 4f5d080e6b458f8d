// Stand-in for Google's ad listener (Play services ads are not served).
package com.google.android.gms.ads;

public class AdListener {
	/** An ad has loaded. */
	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
