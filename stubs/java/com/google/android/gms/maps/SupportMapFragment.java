// Stand-in for Google Play services maps (legacy API), served by no registry; from this app's calls
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The fragment a layout declares for the map; its view is empty, its GoogleMap draws nothing.
 */
public class SupportMapFragment extends Fragment {

	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new View(getActivity());
	}

	/** The fragment's map; null before the fragment is attached to an activity. */
	public GoogleMap getMap() {
		// The real fragment gives null until its view exists; this one gives a map once attached.
		if (map == null && getActivity() != null) {
			map = new GoogleMap(getActivity());
		}
		return map;
	}

	/** The my-location layer stops with the fragment. */
	@Override
	public void onDestroy() {
		if (map != null) {
			map.setMyLocationEnabled(false);
		}
		super.onDestroy();
	}
}
