// Stand-in for Google's ad listener under its short name (Play services ads are not served).
package com.google.android.gms.ads;

public class a_2 extends AdListener {
	/** Loading failed; the same as onAdFailedToLoad. */
	public void a(int errorCode) {
	}

	@Override
	public void onAdFailedToLoad(int errorCode) {
		a(errorCode);
	}
}
