package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for Google Play services maps' CameraUpdate (the maps library is served by no registry
 * here): a new camera target and/or zoom.
 */
public final class CameraUpdate {

	/** null keeps the target. */
	final LatLng target;
	/** NaN keeps the zoom. */
	final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
