package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps' CameraUpdate (com.google.android.gms.maps, not available here): a
 * plain stand-in.
 */
public final class CameraUpdate {
}
