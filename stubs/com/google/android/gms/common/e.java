// Stand-in for Google Play services' availability check under its short name (not served).
package com.google.android.gms.common;

import android.content.Context;

public class e {
	public static int a(Context context) {
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
	}
}
