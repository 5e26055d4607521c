package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services maps' BitmapDescriptor (the maps library is served by no
 * registry here): the image of a marker, kept as its drawable resource.
 */
public final class BitmapDescriptor {

	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
