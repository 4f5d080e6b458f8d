// Stand-in for StartApp's ad request preferences (not served): there is no ad network to send them to.
package com.startapp.android.publish.model;

public class AdPreferences {

	/**
	 * Both setters drop their value; the real preferences send it with the ad request.
	 */
	public AdPreferences setLatitude(double latitude) {
		return this;
	}

	public AdPreferences setLongitude(double longitude) {
		return this;
	}
}
