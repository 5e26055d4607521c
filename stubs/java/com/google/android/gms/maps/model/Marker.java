// Stand-in for Google Play services maps (legacy API), served by no registry; from this app's calls
package com.google.android.gms.maps.model;

/**
 * A marker on the map, as its MarkerOptions gave it.
 */
public final class Marker {

	private final LatLng position;
	private final BitmapDescriptor icon;
	private final String title;

	public Marker(MarkerOptions options) {
		position = options.position;
		icon = options.icon;
		title = options.title;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	/** No caller sets a snippet, so there is none. */
	public String getSnippet() {
		return null;
	}

	/** Stand-in only: the drawable resource of the marker's icon, 0 without an icon. */
	public int getIconResourceId() {
		return icon == null ? 0 : icon.resourceId;
	}
}
