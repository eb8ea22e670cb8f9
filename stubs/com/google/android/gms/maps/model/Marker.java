package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' Marker (com.google.android.gms.maps.model, not available here): a
 * plain stand-in.
 */
public final class Marker {
}
