/*
 * Base activity that the app's screens extend to share a connection progress dialog and a way to
 * open a web view. All state lives in the AppData and AppConfigData singletons, so the dialog,
 * flags and app state are shared by every activity. The dialog is attached to the activity that
 * Methods reports as last, which may not be this instance. Cancelling the dialog, by its button or
 * by the back key, runs one listener that branches on the app state and the certificate policy.
 */
package com.soltatec.vakifbankandroid;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.selrira.midapp.astdemo.config.CertificatePolicy;
import com.selrira.midapp.astdemo.util.D;
import com.ralririx.mobile.R;

public abstract class Activity extends android.app.Activity {

	private AppData appData = AppData.INSTANCE;
	private AppConfigData appConfigData = AppConfigData.INSTANCE;
	private Methods methods = Methods.INSTANCE;
	
	private static final boolean USE_WEBVIEW = true;
	
	public Activity() {
		super();
	}    
	
	/**
	 * Called to open an URL in web view
	 */
	public void openWeb (String webUrl) {
		// The intent is built from, and started on, the last activity that Methods reports, so the
		// web view opens over whichever screen is current even when this instance is not.
		Intent wvIntent = new Intent(methods.getLastActivity(),
				MidAppWebView.class);
		Bundle bundleWebView = new Bundle();
		bundleWebView.putString ("WEB_URL", webUrl);
		// The array is sized to the list so toArray fills it in place; the whitelist must already
		// be set, since its size is read here.
		String [] whitelist = new String [appConfigData.cfgWebPortalWhitelist.size()];
		bundleWebView.putStringArray ("WHITELIST", appConfigData.cfgWebPortalWhitelist.toArray(whitelist));
		bundleWebView.putString("CONFIG", appData.cfgConfigBundle);
		wvIntent.putExtras(bundleWebView);
		methods.getLastActivity().startActivity(wvIntent);
	}
	
	/**
	 * Called per Android in order to create progress dialog
	 */
    @Override
	protected Dialog onCreateDialog(int id) {

        switch(id) {

        case 1:
             try {
                // Only these states get a new dialog; in any other state the dialog stored
                // earlier, possibly null, is returned unchanged.
                if (appData.appState == MidAppConst.AppState.ACTIVATING 
					||  appData.appState == MidAppConst.AppState.CONNECTING
					|| appData.appState == MidAppConst.AppState.ACTIVATING_HARDWARE
					|| appData.appState == MidAppConst.AppState.CHANGING_PIN
					|| appData.appState == MidAppConst.AppState.SENDING_TRANSACTION
					|| appData.appState == MidAppConst.AppState.LOGGED_IN
					|| appData.appState == MidAppConst.AppState.LOGGING_OFF
					|| appData.appState == MidAppConst.AppState.CHANGING_DEVICE_NAME
					||appData.appState == MidAppConst.AppState.LOADING_DEVICE_NAME
					||appData.appState == MidAppConst.AppState.SET_PIN_PUK
					||appData.appState == MidAppConst.AppState.UNBLOCK_PIN
					|| appData.appState == MidAppConst.AppState.CONNECTION_LOST
					|| appData.appState == MidAppConst.AppState.LOGIN
					|| appData.appState == MidAppConst.AppState.SET_PIN_PUK_FINISHED) {
					
					// With no current activity there is no window to attach the dialog to, so no
					// dialog is created.
					if(methods.getLastActivity() == null)
						return null;
					
					appData.appProgressDlg = new ProgressDialog(methods.getLastActivity(), R.style.MidAppProgress);
					
					String message;
					// Connecting gets its own text and every other listed state gets the
					// logging-off text; for example, SENDING_TRANSACTION shows the logging-off
					// string unless appProgressDlgText is set, which overrides both.
					if(appData.appState == MidAppConst.AppState.CONNECTING)
						message = getResources().getString(R.string.connecting_ssms);
					else
						message = getResources().getString(R.string.loggin_off_ssms);
					
					if(appData.appProgressDlgText != null) {
						message = appData.appProgressDlgText;
					}
					
					appData.appProgressDlg.setMessage(message);
					appData.appProgressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					appData.appProgressDlg.setCancelable(true);
					// Back-key cancellation is routed into the same listener as the button,
					// passing BUTTON2 (the negative button), so both paths run the same cleanup.
					appData.appProgressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							D.debug(1, appData.ID + "progress dialog cancelled", null);
							btnListenerProgress.onClick(null, DialogInterface.BUTTON2);
						}
					});
					// -2 is the negative button slot; while logging off it is labelled as exiting
					// the app, because cancelling in that state exits the SDK.
					if(appData.appState == MidAppConst.AppState.LOGGING_OFF)
						appData.appProgressDlg.setButton(-2,getResources().getString(R.string.exit_app),btnListenerProgress);
					else
						appData.appProgressDlg.setButton(-2,getResources().getString(R.string.cancel),btnListenerProgress);
					// The flag is cleared before showing so that a cancel from an earlier dialog
					// does not carry over.
					appData.appConnectionCancelled = false;
					appData.appProgressDlg.show();
				}
				return appData.appProgressDlg;
			} catch (Exception e) {
				D.debug(4, appData.ID, e);
			}
             
        // A logged exception in case 1 falls through to here, so the superclass decides the
        // result.
        default:
            return super.onCreateDialog(id);
        }
    }	
	
    /**
     * Called to cancel connection on user request
     */
    DialogInterface.OnClickListener btnListenerProgress = new DialogInterface.OnClickListener() {
        
		@Override
        public void onClick(DialogInterface dialog, int btn) {
        	
        	// Marks the connection as cancelled, then picks a cleanup step according to the
        	// current app state.
        	D.debug(1, appData.ID + "Connecting Cancelled, Status: " + appData.appState, null);
        	appData.appConnectionCancelled = true;
        	
        	// On the login screen any typed PIN is wiped from both the stored value and the input
        	// field; the match is made on the class's simple name.
        	if(methods.getLastActivity().getClass().getSimpleName().equals("LoginActivity")) {
        		appData.mPin = "";
        		EditText et = (EditText) methods.getLastActivity().findViewById(R.id.pin);
        		et.setText("");
        	}
        	
        	if(appData.appState == MidAppConst.AppState.CONNECTING || appData.appState == MidAppConst.AppState.ACTIVATING_HARDWARE) {
        		
        		// With policy both, a logged-in user and active device 1, only the hardware
        		// connection is dropped.
        		if(appConfigData.cfgCertificatePolicy == CertificatePolicy.both 
        			&& appData.loggedInStatus == 1 
        			&& appData.activeDevice == 1) {
        			methods.removeConnectingDlg();
        			methods.disconnectHardware();
        		}
        		else {
        			
        			// Hardware-only policy disconnects the token and returns early, leaving the
        			// dialog in place and the SDK running.
        			if(appConfigData.cfgCertificatePolicy == CertificatePolicy.hardware) {
        				// do not exit SDK but only disconnect hardware token
        				try {
        					appData.appSdkManager.sdkDoDisconnectHwDevice();
        				} catch (Exception e) {
        					D.debug(4, appData.ID, e);
        				}
        				return;
        			}
        			// All remaining connecting cases remove the dialog, set appInit and exit the
        			// SDK.
        			methods.removeConnectingDlg();
	        		appData.appInit = true;
					methods.sdkExit();
        		}
        	}
        	else if(appData.appState == MidAppConst.AppState.LOGGING_OFF) {
        		// While logging off, appInitAfterLogout is cleared, unlike in the default branch,
        		// before the dialog is removed and the SDK exits.
        		appData.appInitAfterLogout = false;
        		
        		methods.removeConnectingDlg();
        		methods.sdkExit();
        	}
        	else {
        		// Any other listed state, such as SENDING_TRANSACTION, sets appInitAfterLogout,
        		// restarts the app and requests a view change.
        		appData.progressCancelled = true;
        		appData.appInitAfterLogout = true;
        		methods.restartApp(false);
        		appData.changeView = true;
        	}
        }
    };	

}
