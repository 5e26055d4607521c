// Stand-in for Google Play services maps (legacy API), served by no registry; from this app's calls
package com.google.android.gms.maps.model;

/**
 * The image of a marker, kept as its drawable resource.
 */
public final class BitmapDescriptor {

	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
