package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' LatLng (com.google.android.gms.maps.model, not available here): a
 * plain stand-in.
 */
public final class LatLng {

	public final double latitude;
	public final double longitude;

	/**
	 * Values are kept unclamped, unlike the library.
	 */
	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
