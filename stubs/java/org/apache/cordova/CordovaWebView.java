// Stand-in for Cordova 2.x, a library served by no registry; written from this app's calls only.
package org.apache.cordova;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * A WebView, inflated from a layout inside a CordovaActivity, whose page calls the plugins of
 * config.xml.
 * <p>
 * The page calls cordovaBridge.exec(service, action, callbackId, argsJson), argsJson being a JSON
 * array; the answer comes back as cordovaBridgeCallback(callbackId, ok, message), which the page
 * defines. An unknown service answers "CLASS_NOT_FOUND", an action the plugin refuses
 * "INVALID_ACTION", arguments the plugin can't read "JSON_EXCEPTION", each with ok false.
 */
public class CordovaWebView extends WebView {

	/** Name of the bridge object in the page. */
	public static final String BRIDGE = "cordovaBridge";

	private final CordovaInterface cordova;
	private final Map<String, CordovaPlugin> plugins = new HashMap<String, CordovaPlugin>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean destroyed;

	public CordovaWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		cordova = context instanceof CordovaInterface ? (CordovaInterface) context : null;
		// The activity's sendJavascript goes to the web view that holds its page.
		if (context instanceof CordovaActivity) {
			((CordovaActivity) context).appView = this;
		}
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (cordova != null) {
					cordova.onMessage("onPageFinished", url);
				}
			}
		});
		// Cordova 2.x exposes its bridge as _cordovaNative and answers through a message queue;
		// this one needs a page that defines cordovaBridgeCallback.
		addJavascriptInterface(new Bridge(), BRIDGE);
	}

	/** Runs statement in the page, on the UI thread; nothing once the view is destroyed. */
	public void sendJavascript(final String statement) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					sendJavascript(statement);
				}
			});
		} else if (!destroyed) {
			evaluateJavascript(statement, null);
		}
	}

	public void handleDestroy() {
		destroyed = true;
		removeJavascriptInterface(BRIDGE);
		destroy();
	}

	/** The plugin of service, created on its first call; null when config.xml names none. */
	private synchronized CordovaPlugin getPlugin(String service) {
		CordovaPlugin plugin = plugins.get(service);
		if (plugin == null) {
			String className = Config.getPluginClass(service);
			if (className == null) {
				return null;
			}
			try {
				plugin = (CordovaPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				return null;
			}
			// Only the cordova field is set; Cordova calls initialize(cordova, webView) instead.
			plugin.cordova = cordova;
			plugins.put(service, plugin);
		}
		return plugin;
	}

	/** The object the page sees as cordovaBridge. */
	public final class Bridge {

		/** Hands the page's call to the plugin; the plugin answers through the CallbackContext. */
		@JavascriptInterface
		public void exec(String service, String action, String callbackId, String argsJson) {
			CallbackContext callbackContext = new CallbackContext(callbackId, CordovaWebView.this);
			CordovaPlugin plugin = getPlugin(service);
			if (plugin == null) {
				callbackContext.error("CLASS_NOT_FOUND");
				return;
			}
			try {
				if (!plugin.execute(action, new JSONArray(argsJson), callbackContext)) {
					callbackContext.error("INVALID_ACTION");
				}
			} catch (JSONException e) {
				callbackContext.error("JSON_EXCEPTION");
			}
		}
	}
}
