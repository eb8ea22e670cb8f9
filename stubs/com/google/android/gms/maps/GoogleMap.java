package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Stand-in for Google Maps' GoogleMap (com.google.android.gms.maps, not available here): a plain
 * stand-in that draws nothing. Markers, camera moves and listeners are accepted and not shown.
 */
public final class GoogleMap {

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public Marker addMarker(MarkerOptions options) {
		return new Marker();
	}

	public void clear() {
	}

	public void moveCamera(CameraUpdate update) {
	}

	/**
	 * This listener, like the info-window one, is never called here.
	 */
	public void setOnMapClickListener(OnMapClickListener listener) {
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
	}
}
