// Stand-in for Google's ad size under its short name (Play services ads are not served).
package com.google.android.gms.ads;

public final class c_2 {
	public static final AdSize g = AdSize.g;
}
