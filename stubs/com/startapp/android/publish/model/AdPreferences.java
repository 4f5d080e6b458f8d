// Stand-in for StartApp's ad request preferences (not served).
package com.startapp.android.publish.model;

public class AdPreferences {
	private double latitude;
	private double longitude;

	public AdPreferences setLatitude(double latitude) {
		this.latitude = latitude;
		return this;
	}

	public AdPreferences setLongitude(double longitude) {
		this.longitude = longitude;
		return this;
	}
}
