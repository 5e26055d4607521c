package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services maps' LatLng (the maps library is served by no registry here):
 * a point, latitude first.
 */
public final class LatLng {

	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
