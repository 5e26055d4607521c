package org.apache.cordova.api;

import android.app.Activity;

/**
 * Stand-in for Cordova 2.x's CordovaInterface (Cordova 2.x is served by no registry): what a plugin
 * and the web view reach the hosting activity through.
 */
public interface CordovaInterface {

	/** The activity that holds the web view. */
	Activity getActivity();

	/** A message from the web view to the activity, e.g. "onPageFinished" with the page's URL. */
	Object onMessage(String id, Object data);
}
