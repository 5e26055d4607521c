// Stand-in for Google Play services maps (legacy API), served by no registry; from this app's calls
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * A map the code drives and that draws nothing. It keeps its markers, camera and map type, hands
 * marker clicks to the listener, and its my-location layer passes the device's GPS fixes to the
 * OnMyLocationChangeListener.
 */
public final class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnMarkerClickListener {
		/** Returns true when it handled the click; otherwise the map centres on the marker. */
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	public interface CancelableCallback {
		void onFinish();
	}

	private final LocationManager locationManager;
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private int mapType = MAP_TYPE_NORMAL;
	private LatLng cameraTarget = new LatLng(0, 0);
	private float cameraZoom;
	private OnMarkerClickListener onMarkerClickListener;
	private OnMyLocationChangeListener onMyLocationChangeListener;
	private LocationListener myLocationListener;

	GoogleMap(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/** Turns the my-location layer on or off: while on, every GPS fix goes to the listener. */
	public void setMyLocationEnabled(boolean enabled) {
		if (enabled && myLocationListener == null) {
			myLocationListener = new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					if (onMyLocationChangeListener != null) {
						onMyLocationChangeListener.onMyLocationChange(location);
					}
				}
			};
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, myLocationListener,
					Looper.getMainLooper());
		} else if (!enabled && myLocationListener != null) {
			locationManager.removeUpdates(myLocationListener);
			myLocationListener = null;
		}
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		onMyLocationChangeListener = listener;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public int getMapType() {
		return mapType;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	/** Removes every marker. */
	public void clear() {
		markers.clear();
	}

	public void moveCamera(CameraUpdate update) {
		if (update.target != null) {
			cameraTarget = update.target;
		}
		if (!Float.isNaN(update.zoom)) {
			cameraZoom = update.zoom;
		}
	}

	/** Nothing is drawn, so the camera gets there at once and the callback hears it has. */
	public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
		moveCamera(update);
		if (callback != null) {
			callback.onFinish();
		}
	}

	/** Stand-in only: the markers on the map, in the order they were added. */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	/** Stand-in only: where the camera points. */
	public LatLng getCameraTarget() {
		return cameraTarget;
	}

	/** Stand-in only: the camera's zoom. */
	public float getCameraZoom() {
		return cameraZoom;
	}

	/**
	 * Stand-in only: a tap on marker. The listener gets it; unless it returns true, the camera
	 * centres on the marker.
	 */
	public void clickMarker(Marker marker) {
		if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
			// Only the target moves, and the zoom is kept; the real map also shows the marker's
			// info window here.
			cameraTarget = marker.getPosition();
		}
	}
}
