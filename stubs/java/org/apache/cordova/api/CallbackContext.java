// Stand-in for Cordova 2.x, a library served by no registry; written from this app's calls only.
package org.apache.cordova.api;

import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;

/**
 * The answer to one call from the page, sent back by evaluating
 * cordovaBridgeCallback(callbackId, ok, message) in the web view that holds the page.
 */
public class CallbackContext {

	private final String callbackId;
	private final CordovaWebView webView;

	public CallbackContext(String callbackId, CordovaWebView webView) {
		this.callbackId = callbackId;
		this.webView = webView;
	}

	public void success(String message) {
		send(true, message);
	}

	public void error(String message) {
		send(false, message);
	}

	/**
	 * Resends freely; Cordova drops results after the final one.
	 */
	private void send(boolean ok, String message) {
		// JSON string literals are JavaScript string literals, so any text arrives unchanged.
		webView.sendJavascript("cordovaBridgeCallback(" + JSONObject.quote(callbackId) + ", " + ok
				+ ", " + JSONObject.quote(message) + ");");
	}
}
