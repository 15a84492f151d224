package com.google.android.gms.maps;

import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Stand-in for the Google Maps API, which no registry here serves; it renders no map. It keeps
 * the camera position and the info-window adapter, and shows a marker's info window in the map
 * fragment's view.
 */
public final class GoogleMap {
	private final FrameLayout view;
	private InfoWindowAdapter adapter;
	private CameraPosition cameraPosition;

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	GoogleMap(FrameLayout view) {
		this.view = view;
	}

	public Marker addMarker(MarkerOptions options) {
		return new Marker(this, options);
	}

	public void clear() {
		view.removeAllViews();
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		this.adapter = adapter;
	}

	public void moveCamera(CameraUpdate update) {
		cameraPosition = new CameraPosition(update.target);
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public void showInfoWindow(Marker marker) {
		View window = adapter.getInfoWindow(marker);
		if (window == null) window = adapter.getInfoContents(marker);
		view.removeAllViews();
		view.addView(window);
	}
}
