/*
 * Passes GPS fixes to Play-services listeners, keeping one platform listener per listener for
 * removal. The request and the failure listener are ignored, whereas Play services applies the
 * request's priority and intervals.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;

/**
 * Stand-in for Google Play services, which no registry here serves: a location client that hands
 * on the fixes of the platform's GPS provider. connect() reports onConnected on the main looper.
 */
public class LocationClient {
	private final LocationManager manager;
	private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
	private final HashMap<LocationListener, android.location.LocationListener> listeners = new HashMap<LocationListener, android.location.LocationListener>();
	private boolean connected = false;

	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks, GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.callbacks = callbacks;
	}

	public void connect() {
		connected = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (connected) callbacks.onConnected(null);
			}
		});
	}

	public void disconnect() {
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
		android.location.LocationListener platformListener = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		listeners.put(listener, platformListener);
		manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, platformListener, Looper.getMainLooper());
	}

	public void removeLocationUpdates(LocationListener listener) {
		android.location.LocationListener platformListener = listeners.remove(listener);
		if (platformListener != null) manager.removeUpdates(platformListener);
	}

	public Location getLastLocation() {
		return manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	}
}
