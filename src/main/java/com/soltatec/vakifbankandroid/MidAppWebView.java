/*
 * Activity that loads the URL from the intent's "WEB_URL" extra into a WebView created by the SDK
 * manager, registering itself in AppData's activity list and with MidAppDialogAlert. onStart
 * builds the WebView once; a URL not starting with "http" instead shows a bad-URL alert whose
 * button restarts the app. Leaving the screen is steered by shared AppData flags: changeView marks
 * in-app navigation so onUserLeaveHint does not close every activity, a child result of 10 keeps
 * changeView through one onResume, and pausing with the screen off restarts the app. Back with no
 * web history and the close menu item both unregister the activity, close the SDK WebView and
 * finish.
 */
package com.soltatec.vakifbankandroid;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.selrira.midapp.ast.api.AstWebViewListener;
import com.selrira.midapp.astdemo.config.CertificatePolicy;
import com.selrira.midapp.astdemo.util.D;
import com.ralririx.mobile.R;

public class MidAppWebView extends android.app.Activity {

	/**
	 * Per-instance log tag prefix used in every debug call here.
	 */
	private final String ID = D.getTag(this);

	private AppData appData = AppData.INSTANCE;
	private AppConfigData appConfigData = AppConfigData.INSTANCE;
	private Methods methods = Methods.INSTANCE;
	private android.app.Activity activity;

	private WebView web;

	private String appUrl;

	/**
	 * Read by btnDialogListener to decide whether pressing the alert button restarts the app.
	 */
	private boolean initRequired = true;
	/**
	 * Cleared when a launched activity returns result code 10, so the next onResume skips
	 * resetting changeView once and then re-arms this flag.
	 */
	private boolean resetChangeView = true;
	/**
	 * Keeps the log line in onStart to the first start of this instance.
	 */
	private boolean layoutCreated = false;
 
	// /////////////////////////////////////////////////////////////////
	// ||||||||||||||||||||||| onCreate |||||||||||||||||||||||||||||
	// /////////////////////////////////////////////////////////////////
	public void onCreate(Bundle savedInstanceState) {

		D.debug(1, ID + "onCreate "
				+ this.getClass().getSimpleName()
				+ " - savedInstanceState: " + savedInstanceState, null);

		super.onCreate(savedInstanceState);

		// Registration here is undone through methods.removeActivity in onDestroy, on back and on
		// the close menu item.
		appData.appActivityList.add(this);
		MidAppDialogAlert.setActivity(this);
		activity = this;

		appData.changeView = false;

		// Callers must start this activity with extras carrying "WEB_URL"; appUrl is dereferenced
		// in onStart.
		appUrl = getIntent().getExtras().getString("WEB_URL");

		// Builds whose device_type resource says SMARTPHONE are locked to portrait.
		if(getResources().getString(R.string.device_type).equals("SMARTPHONE")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 10 from a child activity means the return should not clear changeView on the
		// following onResume.
		if (resultCode == 10)
 {
			resetChangeView = false;
		}
	}

	// /////////////////////////////////////////////////////////////////
	// ||||||||||||||||||||||| onStart |||||||||||||||||||||||||||||||
	// /////////////////////////////////////////////////////////////////
	@Override
	public void onStart() {
		super.onStart();

		D.debug(1, ID + "onStart", null);

		try {
			// onStart runs again after each restart of the activity; the null check keeps the
			// WebView and its loaded page from being recreated.
			if (web == null) {

				// The prefix test accepts both http and https URLs.
				if (appUrl.startsWith("http")) {

					// Every callback is empty; the listener only satisfies the SDK call.
					AstWebViewListener listener = new AstWebViewListener() {

						public void onScaleChanged(WebView view, float oldScale,
												   float newScale) {
						}

						public void onLoadResource(WebView view, String url) {
						}

						public void onFormResubmission(WebView view,
													   Message dontResend, Message resend) {
						}

						public void onReceivedError(WebView view, int errorCode,
													String description, String failingUrl) {
						}

						public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
						}

						public void onPageStarted(WebView view, String url,
												  Bitmap favicon) {
						}

						public void onPageFinished(WebView view, String url) {
						}

					};

					// The SDK manager creates the WebView for this activity; the two null
					// arguments are passed through unchanged.
					web = appData.appSdkManager.sdkOpenWebView(this, null, null,
							listener);

					WebSettings webSettings = web.getSettings();
					webSettings.setSupportZoom(true);
					webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
					webSettings.setBuiltInZoomControls(true);

					web.loadUrl(appUrl);

				} else {

					// Ensures the alert button restarts the app.
					initRequired = true;
					MidAppDialogAlert.showAlert(R.string.err_bad_url,
							"", 0, 0, null,
							btnDialogListener, true);
				}
			}
			if(!layoutCreated) {
				Log.e("MidAppWebView", "Deniz kapatt\u0131\u011f\u0131nn ere grdi.");
				layoutCreated = true;
			}
			// The notification indicator is managed here only under the both certificate policy,
			// showing while messages are queued.
			if (appConfigData.cfgCertificatePolicy == CertificatePolicy.both) {
				if (!appData.messageQueue.isEmpty())
					methods.showNotification();
				else
					methods.hideNotification();
			}

		} catch (Exception ex) {
			// Any failure during start is logged at level 4 and swallowed, leaving the activity
			// open, possibly without a WebView.
			D.debug(4, ID, ex);
		}

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		methods.removeActivity(this);

	}

	@Override
	public void onResume() {
		super.onResume();
		D.debug(1, ID + "onResume", null);

		// Marks this screen as current in shared app data.
		appData.ID = D.getTag(this);
		// Example: after a child returns 10, resetChangeView is false, so this resume leaves
		// changeView as is and sets resetChangeView back to true.
		if (resetChangeView) {
			appData.changeView = false;
		} else {
			resetChangeView = true;
		}
		appData.whitelistNotified = false;

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		D.debug(1, ID + "onSaveInstanceState", null);
	}

	@Override
	public void onPause() {
		super.onPause();
		D.debug(1, ID + "onPause", null);

		// If the screen is off when paused, the app is flagged to reinitialise and restarted.
		PowerManager pm = (PowerManager) getSystemService(android.app.Activity.POWER_SERVICE);
		boolean isScreenOn = pm.isScreenOn();

		if (!isScreenOn) {
			appData.appInitAfterLogout = true;
			methods.restartApp(false);
		}

	}

	@Override
	public void onUserLeaveHint() {
		// Leaving the app, unless during a device-name change, a transaction, or an in-app view
		// change, saves state when logged in, records a user disconnect and closes every activity.
		if ((appData.appState != MidAppConst.AppState.CHANGING_DEVICE_NAME)&&(appData.appState != MidAppConst.AppState.SENDING_TRANSACTION)&& (!appData.changeView)) {

			if (appData.appState == MidAppConst.AppState.LOGGED_IN) {
				methods.appSaveState();
			}
			appData.disconnectByUser = true;
			methods.closeActivities();
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

		D.debug(1, ID + "onConfigurationChanged", null);
		// Calling onResume directly reapplies the resume-time flag handling without a matching
		// onPause.
		onResume();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back first walks the WebView history; only with no page to return to does it close the
		// screen, and with no WebView it falls through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			try {
				if (web != null) {

					if (web.canGoBack()) {
						web.goBack();
						D.debug(1, ID
								+ "onKeyDown: webview goes back", null);
						return true;
					}

					// Marks the transition as in-app navigation so leaving this screen does not
					// close the whole app.
					appData.changeView = true;
					methods.removeActivity(this);
					appData.appSdkManager.sdkCloseWebView(activity);
					finish();
				}
			} catch (Exception ex) {
				D.debug(4, ID, ex);
			}

		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		try {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.webview_menu, menu);
		} catch (Exception ex) {
			D.debug(4, ID, ex);
		}

		// Returns true so the menu is shown even if inflation failed and was logged.
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {

		super.onOptionsItemSelected(item);

		// Only unrecognised items report the event as not consumed, after a not-implemented toast.
		boolean eventConsumed = true;
		try {
			switch (item.getItemId()) {
			case R.id.item_reload:
				if (web != null) {
					web.reload();
				}
				break;
			case R.id.item_close:
				// Same close sequence as back with no history left.
				appData.changeView = true;
				methods.removeActivity(this);
				appData.appSdkManager.sdkCloseWebView(activity);
				finish();
				break;
			default: {
				try {
					Toast toast = Toast
							.makeText(
									this,
									this.getResources().getString(
											R.string.msg_not_implemented),
									Toast.LENGTH_LONG);
					toast.show();
				} catch (Exception ex) {
					D.debug(4, ID, ex);
				}
				eventConsumed = false;
			}
			}

		} catch (Exception ex) {
			D.debug(4, ID, ex);
		}

		return eventConsumed;
	}

	/**
	 * Button handler for the bad-URL alert; it clears whitelistNotified and, when initRequired
	 * holds, flags reinitialisation and restarts the app.
	 */
	private DialogInterface.OnClickListener btnDialogListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			Log.d("ERROR", "MidAppWebView");

			appData.whitelistNotified = false;

			if (initRequired) {
				appData.changeView = true;

				appData.appInitAfterLogout = true;

				methods.restartApp(false);

			}
		}
	};

}
