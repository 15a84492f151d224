package com.google.android.gms.location;

import android.location.Location;

/**
 * Stand-in for Google Play services, which no registry here serves: receives the fixes that
 * LocationClient hands on.
 */
public interface LocationListener {
	void onLocationChanged(Location location);
}
