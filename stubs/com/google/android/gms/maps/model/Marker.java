package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' Marker (com.google.android.gms.maps.model, not available here): a
 * plain stand-in keeping the options it was added with.
 */
public final class Marker {

	private final LatLng position;
	private final String title;

	public Marker(MarkerOptions options) {
		position = options.position;
		title = options.title;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}
}
