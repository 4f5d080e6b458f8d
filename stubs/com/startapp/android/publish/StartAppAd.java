// Stand-in for StartApp's interstitial ad (not served): there is no ad network here, so every load
// reports failure to its listener and showing does nothing.
package com.startapp.android.publish;

import android.app.Activity;
import android.content.Context;

import com.startapp.android.publish.model.AdPreferences;

public class StartAppAd extends Ad {

	public StartAppAd(Context context) {
	}

	public static void showSlider(Activity activity) {
	}

	/**
	 * Always false; the real one shows a loaded ad and returns true.
	 */
	public boolean showAd() {
		return false;
	}

	public void loadAd() {
		loadAd(new AdPreferences(), null);
	}

	public void loadAd(AdEventListener listener) {
		loadAd(new AdPreferences(), listener);
	}

	public void loadAd(AdPreferences preferences, AdEventListener listener) {
		if (listener != null) {
			listener.onFailedToReceiveAd(this);
		}
	}

	public void onResume() {
	}
}
