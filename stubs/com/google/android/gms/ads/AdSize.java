// Stand-in for Google's ad size (Play services ads are not served).
package com.google.android.gms.ads;

public final class AdSize {
	/** The size the screens ask for: a banner as wide as the screen. */
	public static final AdSize SMART_BANNER = new AdSize();

	private AdSize() {
	}
}
