/*
 * Wraps one SDK instance created for an activity. Each sdk* method logs the call and forwards it
 * to the SDK, and some also open the connecting dialog or set flags in the shared app data. The
 * listener built in the constructor is handed to the SDK, and sdkExit also uses it to post a
 * message. sdkInit must return OK before sdkExit will run its shutdown thread.
 */
package com.selrira.midapp.astdemo.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.webkit.WebView;

import com.selrira.midapp.ast.api.AstSdk;
import com.selrira.midapp.ast.api.AstUpdate;
import com.selrira.midapp.ast.api.AstWebViewListener;
import com.selrira.midapp.ast.api.astchannel.AstChannel;
import com.selrira.midapp.ast.api.enums.AstConfirmation;
import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.api.enums.AstPropertyFlags;
import com.selrira.midapp.ast.api.enums.AstPropertyOwner;
import com.selrira.midapp.ast.api.enums.AstPropertyType;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.AstSdkFactory;
import com.selrira.midapp.astdemo.config.CertificatePolicy;
import com.selrira.midapp.astdemo.util.D;
import com.ralririx.mobile.R;
import com.soltatec.vakifbankandroid.AppConfigData;
import com.soltatec.vakifbankandroid.AppData;
import com.soltatec.vakifbankandroid.Methods;
import com.soltatec.vakifbankandroid.SdkErrors;

import java.net.URLEncoder;
import java.util.List;

public class SdkManager{
	// Tag for logging
	private final String ID = D.getTag(this);
		/**
		 * Prefix for log lines that record calls into the SDK.
		 */
		private final String ID_COMM = ID + "<--> ";
		
	// Global instance of the application data
	private AppData appData = AppData.INSTANCE;
	
	private AppConfigData appConfigData = AppConfigData.INSTANCE;
	
	// Global instance of the app flow methods
	private Methods methods = Methods.INSTANCE;
	
	// Global instance of the base activity of your app
	Activity mActivity;
	Handler mHandler;
	
	// Global instance of the ast sdk api
	private AstSdk mSdk;
	
	// Global instance of the ast update api
	private AstUpdate mUpdate;
	
	// Global instance of the sdk listener;
	private SdkListener mSdkListener;
	
	// Global members
	private boolean isInit = false;
	AstDeviceType mDeviceType = AstDeviceType.VIRTUALDEVICE;
	List<String> mWhiteList;
	boolean useDeviceNameSoftware;
	boolean useDeviceNameHardware;
	String allowedDevices;
	String mPinRegexp;
	String mPukRegexp;
	
	// Global settings for sdk usage
	int mConnectionRetryCounter;
	int mConnectionRetryInterval;
	int mServerBusyTimeout;
	CertificatePolicy mCertificatePolicy;
	
	/**
	 * The listener is created first because the factory needs it. The update manager's listener is
	 * then registered, and the returned update handle is given back to that manager. Any failure
	 * in the factory or the registration propagates to the caller.
	 */
	public SdkManager(Activity activity, Handler handler) throws Exception{
		mActivity = activity;
		mHandler = handler;
		mSdkListener = new SdkListener(this);
		mSdk  = AstSdkFactory.getSdk(activity, mSdkListener);
		
		mUpdate = mSdk.registerUpdate(appData.appUpdateManager.getUpdateListener());
		appData.appUpdateManager.setAstUpdate(mUpdate);
	}
	
	/**
	 * Returns INTERNAL_ERROR when no SDK instance exists. Otherwise it returns the SDK's init
	 * status and marks the manager initialised only on OK, which sdkExit checks.
	 */
	public AstStatus sdkInit(String sdkLanguage, byte[] sdkUri, String sdkAppName){
		AstStatus result = AstStatus.OK;
		D.debug(1, ID_COMM + "sdkInit", null);
		if (mSdk == null){
			result = AstStatus.INTERNAL_ERROR;
		}else{
			result = mSdk.init(sdkLanguage, sdkUri, sdkAppName);
			if (result == AstStatus.OK)
				isInit = true;
		}
		
		return result;
	}
	
	public void sdkActivation(AstDeviceType deviceType, String userID, String pin, String activationNumber) throws Exception{
		D.debug(1, ID_COMM + "sdkActivation: " + deviceType.name(), null);
			// The SDK call receives pin before userID, the reverse of this method's parameter
			// order.
			mSdk.doActivation(deviceType, pin, userID, activationNumber);
			methods.showConnectingDlg();
	}
	
	public void sdkReactivation(String userID, String pin, String activationNumber) throws Exception{
		D.debug(1, ID_COMM + "sdkReactivation", null);
			mSdk.doReactivation(pin, userID, activationNumber);
			methods.showConnectingDlg();
	}
	
	public void sdkLogin(AstDeviceType deviceType, String pin, String userId) throws Exception{
		D.debug(1, ID_COMM + "sdkLogin: " + deviceType.name(), null);
		mSdk.doLogin(deviceType, pin, appData.appUserId);
		// Only sets the shared flag saying a progress dialog is shown; unlike activation, no
		// dialog is opened here.
		appData.appProgressDlgIsShown = true;
		
	}
	
	
	public void sdkDoDetectHwDevices() throws Exception{
		D.debug(1, ID_COMM + "sdkDoDetectHwDevices", null);
		mSdk.doDetectHwDevices();
	}
	
	public void sdkDoConnectHwDevice(String deviceName) throws Exception{
		D.debug(1, ID_COMM + "sdkDoConnectHwDevice", null);
		mSdk.doConnectHwDevice(deviceName);
	}
	
	public void sdkDoDisconnectHwDevice() throws Exception{
		D.debug(1, ID_COMM + "sdkDoDisconnectHwDevice", null);
			// The disconnect runs on a new thread, so this method returns at once and exceptions
			// inside the thread never reach the caller.
			Thread thread = new Thread(){
				@Override
				public void run(){
					mSdk.doDisconnectHwDevice();
				}
			};
			thread.start();
	}	
	
	public void sdkExit(){
		D.debug(1, ID_COMM + "sdkExit", null);
		// Without an SDK nothing happens. With one, the shutdown thread starts only if init
		// succeeded, and isInit is cleared right away, before that thread finishes.
		if (mSdk != null) {
			
			try {
				if (isInit) 
					try {
						// Shutdown runs on a worker thread: it has the logout page loaded if set, exits
						// the SDK, sends message 21 through the listener and restarts the app.
						Thread destroyThread = new Thread() {

							@Override
							public void run() {

								D.debug(1, ID_COMM
										+ "start sdk exit", null);

								// The logout page loads only when a URL is configured, the URL is
								// not the text "null" in any letter case, and a web view exists.
								if (appConfigData.openOnLogoutUrl != null && appData.appWebView != null &&
										!appConfigData.openOnLogoutUrl.toLowerCase().equals("null")) {
									// A web view is used on its own thread only, so the load is posted there.
									final WebView logoutView = appData.appWebView;
									logoutView.post(new Runnable() {
										@Override
										public void run() {
											logoutView.loadUrl(appConfigData.openOnLogoutUrl);
										}
									});
								}
								// Runs on this worker thread while the posted page load may still
								// be waiting on the web view's thread.
								mSdk.exit(0);

								D.debug(1, ID_COMM
										+ "finish sdk exit", null);

								mSdkListener.sendMessage(
										21,
										null);

								methods.restartApp(false);
							}
						};
						destroyThread.start();
					} catch (Exception ex) {
						D.debug(4, ID, ex);
					}
				
			} catch (Exception ex) {
				D.debug(4, ID, ex);
			}
			isInit = false;
		}
	}
	
	public void sdkTransaction(boolean finished, boolean timeout) {
		D.debug(1, ID_COMM + "sdkTransaction: " + appData.appDeviceType.name(), null);
		
		// Finished takes priority over timeout. Finished gives OK; otherwise timeout gives TIMEOUT
		// and anything else gives CANCEL. For example, finished=false and timeout=true sends
		// TIMEOUT.
		AstConfirmation conf = AstConfirmation.OK;
		if (!finished) {
			if (timeout) {
				conf = AstConfirmation.TIMEOUT;
			} else {
				conf = AstConfirmation.CANCEL;
			}
		}
		// The transaction is always sent for the virtual device, whatever device type is logged
		// above.
		mSdk.doTransaction(AstDeviceType.VIRTUALDEVICE, conf, appData.appDisplayData);

	}
	
	public void sdkPinRequired(AstDeviceType deviceType, AstConfirmation confirm, String currentPin) {
		D.debug(1, ID_COMM + "sdkPinRequired, " + deviceType.name(), null);
		mSdk.doPinRequired(deviceType, confirm, currentPin);
		appData.appProgressDlgIsShown = true;
	}	
	
	public void sdkDoPinUnblock(String puk, String newPin){
		D.debug(1, ID_COMM + "sdkDoPinUnblock", null);
		mSdk.doPinUnblock(puk, newPin);
		methods.showConnectingDlg();
	}
	
	public void sdkDoTransportPin(String currentTpin, String newTpin){
		D.debug(1, ID_COMM + "sdkDoTransportPin", null);
		mSdk.doTransportPin(currentTpin, newTpin);
	}
	
	public void sdkDeactivate() {
		D.debug(1, ID_COMM + "sdkDeactivate", null);
		// Both deactivation methods do nothing without an SDK and log any SDK failure instead of
		// throwing it.
		if (mSdk != null) {
			try {
				mSdk.deactivate();
			} catch (Exception ex) {
				D.debug(4, ID, ex);
			}
		}
	}
	
	public void sdkDeactivateUser(String authToken) {
		D.debug(1, ID_COMM + "sdkDeactivateUser", null);
		if (mSdk != null) {
			try {
				mSdk.doDeactivate(authToken);
			} catch (Exception ex) {
				D.debug(4, ID, ex);
			}
		}
	}
	

	
	public void setWhiteList(List<String> whiteList) {
		this.mWhiteList = whiteList;
	}
	
	public void setUseDeviceNameSoftware(Boolean use) {
		this.useDeviceNameSoftware = use;
	}
	
	public void setUseDeviceNameHardware(Boolean use) {
		this.useDeviceNameHardware = use;
	}
	
	public void setAllowedDevices(String allowed) {
		this.allowedDevices = allowed;
	}
	
	public void setCertificatePolicy(CertificatePolicy policy) {
		this.mCertificatePolicy = policy;
	}
	
	public void setConnectionRetryCounter(int counter) {
		this.mConnectionRetryCounter = counter;
	}
	
	public void setConnectionRetryInterval(int interval) {
		this.mConnectionRetryInterval = interval;
	}
	
	public void setServerBusyTimeout(int tmo) {
		this.mServerBusyTimeout = tmo;
	}
	
	public void setPinRegexp(String cfgPinRegexp) {
		this.mPinRegexp = cfgPinRegexp;
	}
	
	public void setPukRegexp(String cfgPukRegexp) {
		this.mPukRegexp = cfgPukRegexp;
	}
	
	/**
	 * The OTP is URL-encoded as ISO-8859-1 and appended to the given URL, or to the configured
	 * portal URL when none is given. With no OTP the URL is used unchanged and may be null. Any
	 * failure is logged and null is returned, as it is when no SDK exists, so callers must check
	 * for null. JavaScript is enabled on every view returned.
	 */
	public WebView sdkOpenWebView(Activity activity, String url, String otp, AstWebViewListener webViewListener) throws Exception {
		D.debug(1, ID_COMM + "sdkOpenWebView: " + url, null);
		WebView webView = null;
		AstSdk localSdk = mSdk;
		
		try {
			if (localSdk != null) {
				String encodedOtp = null;
				
				if (otp != null) {
					// For example, an OTP of "12 34" encodes to "12+34", so a URL ending in "otp="
					// becomes one ending in "otp=12+34".
					encodedOtp = URLEncoder.encode(otp, "ISO-8859-1");
					
					if (url != null) {
						url = url + encodedOtp;
					} else {
						// With no URL, the OTP goes after the stored portal URL, which is left as it is.
						url = appConfigData.cfgWebPortalUrl + encodedOtp;
					}
				}
				
				if (url == null) {
					webView = mSdk.openWebView(activity, null, webViewListener);
				} else {
					webView = mSdk.openWebView(activity, url, webViewListener);
				}
				
				if (webView != null) {
					webView.getSettings().setJavaScriptEnabled(true);
				}
			}
		} catch (Exception ex) {
			D.debug(4, ID, ex);
		}
		return webView;
	}
	
	public void sdkCloseWebView(Activity activity) {
		D.debug(1, ID_COMM + "sdkCloseWebView", null);
		if (mSdk != null) {
			try {
				mSdk.closeWebView(activity);
			} catch (Exception ex) {
				D.debug(4, ID, ex);
			}
		}
	}
	
	public void sdkPinChangeRequest() throws Exception {
		D.debug(1, ID_COMM + "sdkPinChangeRequest: " + appData.appDeviceType.name(), null);
		mSdk.doPinChangeRequest(appData.appDeviceType);
	}
	
	public void sdkDoGetPropertyRequest() throws Exception {
		D.debug(1, ID_COMM + "sdkDoGetPropertyRequest: " + appData.appDeviceType.name(), null);
		mSdk.doGetPropertyRequest(appData.appDeviceType);
	}
	

	public void sdkDoGetPropertyRequest(AstDeviceType deviceType) throws Exception {
		D.debug(1, ID_COMM + "sdkDoGetPropertyRequest: " + deviceType.name(), null);
		mSdk.doGetPropertyRequest(deviceType);
	}

	public void sdkDoSetPropertyRequest() throws Exception {
		D.debug(1, ID_COMM + "sdkDoSetPropertyRequest: " + appData.appDeviceType.name(), null);
		mSdk.doSetPropertyRequest(appData.appDeviceType);
		// The shared queueCallbacks flag is set only after the SDK call returns without throwing.
		appData.queueCallbacks = true;
	}
	
	public void sdkDoGetProperty(String key, AstDeviceType deviceType) throws Exception {
		D.debug(1, ID_COMM + "sdkDoGetProperty: " + appData.appDeviceType.name(), null);
		 mSdk.doGetProperty(deviceType, key, AstPropertyOwner.OWNER_DEVICE);
	}
	
	public void sdkDoSetProperty(String key, String value) throws Exception {
		D.debug(1, ID_COMM + "sdkDoSetProperty: " + appData.appDeviceType.name(), null);
		// The two named keys are sent with 10 and flags 0; every other key is sent with 0 and
		// UNIQUE_TO_USER. Values are converted with the platform default charset, which is UTF-8
		// on Android. The key must not be null, since equals is called on it.
		int flags = AstPropertyFlags.UNIQUE_TO_USER;
		
		if (key.equals("KS.qrcodeNonce")) {
			 mSdk.doSetProperty(
					 appData.appDeviceType, 
					 	key, 
					 		value.getBytes(), 
					 		AstPropertyType.UTF8STRING, 
					 		AstPropertyOwner.OWNER_DEVICE, 
					 		10, 
					 		0);
		} else if (key.equals("KS.pushNotificationToken")){
			 mSdk.doSetProperty(
					 appData.appDeviceType, 
					 	key, 
					 		value.getBytes(), 
					 		AstPropertyType.UTF8STRING, 
					 		AstPropertyOwner.OWNER_DEVICE, 
					 		10, 
					 		0);
		}else {
			 mSdk.doSetProperty(
					 appData.appDeviceType, 
					 	key, 
					 		value.getBytes(), 
					 		AstPropertyType.UTF8STRING, 
					 		AstPropertyOwner.OWNER_DEVICE, 
					 		0, 
					 		flags);
		}
	}

	public void sdkPinChange(AstConfirmation confirm, String currentPin, String newPin) throws Exception{
		D.debug(1, ID_COMM + "sdkPinChange: " + appData.appDeviceType.name(), null);
	
			mSdk.doPinChange(appData.appDeviceType, confirm, currentPin, newPin);
			appData.appProgressDlgIsShown = true;
			methods.showConnectingDlg();
	} 
	

	public AstChannel sdkAllocateAstChannel() {
		D.debug(1, ID_COMM + "sdkAllocateAstChannel", null);
		return mSdk.getAstChannel();
	}	
	
	public byte [] sdkGetAppConfig() {
		D.debug(1, ID_COMM + "sdkGetAppConfig", null);
		byte [] b = null;
		// Returns null when no SDK exists.
		if (mSdk != null) {
			b = mSdk.getAppConfigParameterData();
		}
		return b;
	}
	

	public void sdkEnableCookieSharing(boolean enable) {
		D.debug(1, ID_COMM + "shareCookies " + enable, null);
		mSdk.enableCookieSharing(enable);
	}
	

	/**
	 * Always throws. The log gets the caller's error text and code, but the exception message is
	 * the localized generic SDK error string plus the code, for example "<text>: 5" for ret 5.
	 */
	public void throwException(String errorText, int ret) throws Exception {
		D.debug(1, ID + errorText  + ": " + ret, null);
		String sdkErrorText = mActivity.getResources().getString(R.string.err_sdk_error);
		throw new Exception(sdkErrorText + ": " + ret);
	}
	
	/**
	 * Starts from an English fallback that shows the subsystem and error, for example "(2-17)" for
	 * subsystem 2 and error 17. It then replaces that with the localized string of the matching
	 * SdkErrors entry, or with the internal-error string when the entry's string id is 0. The
	 * fallback is kept only if the resource lookup throws.
	 */
	public static String getErrorText(Context context, int error, int subSystem){
		String errMsg =
				"An error occurred, please contact your administrator. " +
						"(" + subSystem + "-" + error + ")";
		
		SdkErrors err = SdkErrors.find(subSystem, error);
		int errString = err.getErrorString();
		if (errString == 0) {
			errString = R.string.err_internal_error;
		}
		
		try {
			errMsg = context.getResources().getString(errString);
		} catch (Exception e){
			D.debug(4, "getErrorText", e);
		}
		return errMsg;
	}
}
