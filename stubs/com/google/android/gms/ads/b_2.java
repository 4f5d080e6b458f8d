// Stand-in for Google's ad request under its short name (Play services ads are not served).
package com.google.android.gms.ads;

public final class b_2 extends AdRequest {

	/** The request builder. */
	public static final class a {
		public b_2 a() {
			return new b_2();
		}
	}
}
