// Stand-in for Google Play services maps (legacy API), served by no registry; from this app's calls
package com.google.android.gms.maps.model;

/**
 * A point, latitude first.
 */
public final class LatLng {

	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		// Unlike the real LatLng, latitude is not clamped and longitude is not wrapped.
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
