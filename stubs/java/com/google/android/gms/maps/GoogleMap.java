package com.google.android.gms.maps;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Stand-in for the Google Maps API, which no registry here serves; it renders no map. It keeps
 * the camera position and the info-window adapter, lists each marker's title in the map
 * fragment's view (a tap on one shows its info window) and shows an info window there too.
 */
public final class GoogleMap {
	private final FrameLayout view;
	private final LinearLayout markers;
	private View infoWindow;
	private InfoWindowAdapter adapter;
	private CameraPosition cameraPosition;

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	GoogleMap(FrameLayout view) {
		this.view = view;
		markers = new LinearLayout(view.getContext());
		markers.setOrientation(LinearLayout.VERTICAL);
		view.addView(markers);
	}

	public Marker addMarker(MarkerOptions options) {
		final Marker marker = new Marker(this, options);
		TextView label = new TextView(view.getContext());
		label.setText(marker.getTitle());
		label.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				marker.showInfoWindow();
			}
		});
		markers.addView(label);
		return marker;
	}

	public void clear() {
		markers.removeAllViews();
		view.removeView(infoWindow);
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
		view.removeView(infoWindow);
		infoWindow = adapter.getInfoWindow(marker);
		if (infoWindow == null) infoWindow = adapter.getInfoContents(marker);
		view.addView(infoWindow, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.END));
	}
}
