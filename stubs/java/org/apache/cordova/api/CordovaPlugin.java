// Stand-in for Cordova 2.x, a library served by no registry; written from this app's calls only.
package org.apache.cordova.api;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A plugin named in res/xml/config.xml, created by the web view on the page's first call to its
 * service.
 */
public abstract class CordovaPlugin {

	/** The activity that holds the web view; set before the first execute. */
	public CordovaInterface cordova;

	/**
	 * Runs action with the page's arguments and answers through callbackContext. Returns false for
	 * an action the plugin does not know; the page then gets the error "INVALID_ACTION".
	 */
	public abstract boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException;

	/** Takes the result of an activity that this plugin started through the web view's activity. */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}
}
