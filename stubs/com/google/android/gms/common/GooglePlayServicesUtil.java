// Stand-in for Google Play services' availability check (not served): reports the services
// available, so the screens set up their (stand-in) ads.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
	/**
	 * Always success, whatever the device; the real check looks at the installed Play services.
	 */
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
