package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services maps' MarkerOptions (the maps library is served by no registry
 * here): what GoogleMap.addMarker puts on the map.
 */
public final class MarkerOptions {

	LatLng position;
	BitmapDescriptor icon;
	String title;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}
}
