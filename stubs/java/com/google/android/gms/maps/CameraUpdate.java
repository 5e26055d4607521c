// Stand-in for Google Play services maps (legacy API), served by no registry; from this app's calls
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * A new camera target and/or zoom.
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
