// Stand-in for StartApp's ad SDK (not served): there is no ad network here.
package com.startapp.android.publish;

import android.content.Context;

public class StartAppSDK {
	public static void init(Context context, String developerId, String appId) {
	}
}
