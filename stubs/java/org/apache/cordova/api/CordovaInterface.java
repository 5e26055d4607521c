// Stand-in for Cordova 2.x, a library served by no registry; written from this app's calls only.
package org.apache.cordova.api;

import android.app.Activity;

/**
 * What a plugin and the web view reach the hosting activity through.
 */
public interface CordovaInterface {

	/** The activity that holds the web view. */
	Activity getActivity();

	/** A message from the web view to the activity, e.g. "onPageFinished" with the page's URL. */
	Object onMessage(String id, Object data);
}
