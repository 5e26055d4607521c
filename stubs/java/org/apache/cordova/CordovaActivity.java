// Stand-in for Cordova 2.x, a library served by no registry; written from this app's calls only.
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;

/**
 * The activity that holds a CordovaWebView (set as appView when the view is inflated) and hosts
 * its plugins.
 */
public class CordovaActivity extends Activity implements CordovaInterface {

	/** The web view inflated in this activity; where sendJavascript goes. */
	protected CordovaWebView appView;
	/** The plugin waiting for an activity result. */
	protected CordovaPlugin activityResultCallback;
	protected boolean activityResultKeepRunning;
	/** Whether the page keeps running while the activity is in the background. */
	protected boolean keepRunning = true;

	private ExecutorService threadPool;

	/** Kept as an extra of the activity's intent, e.g. "loadUrlTimeoutValue". */
	public void setIntegerProperty(String name, int value) {
		getIntent().putExtra(name, value);
	}

	/** Runs statement in the page of appView. */
	public void sendJavascript(String statement) {
		if (appView != null) {
			appView.sendJavascript(statement);
		}
	}

	/** The stand-in keeps no load timer, so there is no pending load to cancel. */
	public void cancelLoadUrl() {
	}

	public void setActivityResultCallback(CordovaPlugin plugin) {
		activityResultCallback = plugin;
	}

	/**
	 * Cordova also saves keepRunning in activityResultKeepRunning and clears it here; this stub
	 * doesn't.
	 */
	public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
		activityResultCallback = command;
		startActivityForResult(intent, requestCode);
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	/** For plugins' background work. */
	public synchronized ExecutorService getThreadPool() {
		if (threadPool == null) {
			threadPool = Executors.newCachedThreadPool();
		}
		return threadPool;
	}

	@Override
	public Object onMessage(String id, Object data) {
		return null;
	}
}
