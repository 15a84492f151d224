package com.google.android.gms.location;

/**
 * Stand-in for Google Play services, which no registry here serves: the settings of a location
 * request. LocationClient hands every fix on, whatever they say.
 */
public class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority) {
		return this;
	}

	public LocationRequest setInterval(long millis) {
		return this;
	}

	public LocationRequest setFastestInterval(long millis) {
		return this;
	}
}
