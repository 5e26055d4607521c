/*
 * Drives the app's lifecycle around the SDK manager. appInit reads the app configuration through
 * the SDK, copies it into AppConfigData and this enum's cfg fields, configures the new SdkManager
 * and starts the SDK. Almost every UI action goes through getLastActivity, the top of
 * appData.appActivityList, so dialogs, badges and navigation reach whichever activity was
 * registered last. Bundles queued in appData.messageQueue are taken one per runMessageQueue call
 * and routed to TransactionActivity or DisplayMessageActivity by their priority and device.
 * Logout, restart and deactivate paths clear input data, exit the SDK and reset appState, while
 * the default login page is kept in SharedPreferences.
 */
package com.soltatec.vakifbankandroid;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.selrira.midapp.ast.api.enums.AstConfirmationType;
import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.astdemo.config.App;
import com.selrira.midapp.astdemo.config.CertificatePolicy;
import com.selrira.midapp.astdemo.config.XmlParser;
import com.selrira.midapp.astdemo.sdk.SdkManager;
import com.selrira.midapp.astdemo.sdk.UpdateManager;
import com.selrira.midapp.astdemo.util.D;
import com.selrira.midapp.astdemo.util.SysUtils;
import com.ralririx.mobile.R;
import com.soltatec.mainscreen.RalriRixAndroid;
import com.soltatec.vakifbankandroid.MidAppConst.AppState;
import com.soltatec.vakifbankandroid.plugin.LogDialogs;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The single INSTANCE holds state shared by every caller; the cfg fields below are filled only
 * when appInit parses the configuration without errors.
 */
public enum Methods {
	INSTANCE;

	/**
	 * Preferences file used only by setDefaultLoginPage and getDefaultLoginPage; appSaveState and
	 * savePreferences write to a different file.
	 */
	private static final String APP_DATA_STORAGE = "AppDataStorage";
	private AppData appData = AppData.INSTANCE;
	private AppConfigData appConfigData = AppConfigData.INSTANCE;

	/**
	 * Both handlers are replaced on every appInit call, and the managers built there are given
	 * these new instances.
	 */
	Handler updateHandler;
	Handler sdkHandler;
	
	/**
	 * Filled by appInit from the comma-separated language setting and read by getLocale to pick
	 * the SDK language.
	 */
	ArrayList<String> cfgSupportedLanguages;
	String cfgDefaultLanguage;

	
	/**
	 * Copied from the parsed configuration and pushed into the SdkManager once init succeeds.
	 */
	int cfgConnectionRetryInterval;
	int cfgConnectionRetryCounter;
	String cfgAllowedDevices;
	int cfgServerBusyTimeout;
	
	
	/**
	 * The dialog is bound to the current top activity, so an activity must be registered in
	 * appActivityList before this is called.
	 */
	public void showAlert(String msg) {

		LogDialogs logDialogs = new LogDialogs(getLastActivity());
		logDialogs.dialogWorkWithMessage(msg);
	}
	
	/**
	 * Passes zero for every numeric argument, no listeners and false to the shared alert helper.
	 */
	public void showAlertDialog(String message) {
		MidAppDialogAlert.showAlert(0, message, 0, 0, null, null, false);
	}


	/**
	 * Clears everything the user typed for login, activation and PIN entry; called from logout,
	 * sdkExit and closeActivities paths.
	 */
	public void resetInputappData() {
		appData.mUserID = "";
		appData.mActivationNumber = "";
		appData.mActivationHardwareNumber = "";
		
		appData.mPin = "";
		appData.mPinReenter = "";

		appData.messageBundle = null;
	}

	public void appInit() {
		AstStatus ret = AstStatus.OK;
		AppState retApp = AppState.OK;
	
		try {
			// check if onServerConnection message is not done before and remove it
			if (sdkHandler != null) {
				// Code 7 is checked on the handler from the previous call, before it is replaced
				// below.
				if (sdkHandler.hasMessages(7)) {
					sdkHandler.removeMessages(7);
					D.debug(3, "onServerConnection will be removed", null);
				}
			}
			// Fresh handlers mean callbacks from the managers created next go to these instances,
			// not to ones left from an earlier init.
			sdkHandler = new SDKHandler();
			updateHandler = new UpdateHandler();
			
			
			// A re-init while logging off keeps LOGGING_OFF; any other state is reset to START.
			if (appData.appState != AppState.LOGGING_OFF)
				appData.appState = AppState.START;
	
			// Both managers are created with the current top activity; if none is registered the
			// resulting exception lands in the catch below and shows the SDK retry alert.
			appData.appUpdateManager = new UpdateManager(getLastActivity(), updateHandler);
			appData.appSdkManager = new SdkManager(getLastActivity(), sdkHandler);

			appData.setPropertyMod = "";
			// The configuration is parsed only once: after success cfgIsRead stays true and later
			// calls skip straight to applying the stored values to the new SdkManager. After a
			// parse with errors it stays false, so the next call parses again.
			if (!appData.cfgIsRead) {
				App appConfig = getAppConfig();
				if (appConfig != null) {
					if (appConfig.getErrors().size() > 0) { 
						// errors in config file
						retApp = AppState.APP_CONFIG_FAILED;
						// Each error is prefixed with a newline, so errors "a" and "b" give the
						// message "\na\nb".
						List<String> strings =appConfig.getErrors();
						String msg = "";
						for (int i = 0; i < strings.size(); i++) {
							msg += "\n" + strings.get(i);
						}
						MidAppDialogAlert.showAlert(R.string.err_xml_parsing, msg, 0, 0, null,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Confirming the error dialog clears cfgIsRead and
										// finishes every registered activity through
										// closeActivities, which then logs out.
										appData.cfgIsRead = false;
										Methods.INSTANCE.closeActivities();
									}
								}, false);
					} else {
						// The configured idle view is turned into an activity simple name:
						// "WebView" becomes "WebViewActivity", "MessageSign" becomes
						// "MessageSignActivity", and any other value becomes "QrLoginActivity".
						// The notification methods compare activity names against this result.
						appConfigData.idleView = appConfig.getIdleView();
						if (appConfigData.idleView.equals("WebView"))
							appConfigData.idleView = "WebViewActivity";
						else if (appConfigData.idleView.equals("MessageSign"))
							appConfigData.idleView = "MessageSignActivity";
						else 
							appConfigData.idleView = "QrLoginActivity";
						
						// Boolean.parseBoolean yields true only for "true" in any letter case;
						// null or other text gives false.
						appConfigData.mUsePushNotification = Boolean.parseBoolean(appConfig.getUsePushNotification());
						appConfigData.mUseDeviceNameSoftware = Boolean.parseBoolean(appConfig.getUseDeviceNameSoftware());
						appConfigData.mUseDeviceNameHardware = Boolean.parseBoolean(appConfig.getUseDeviceNameHardware());
						
						appConfigData.useQRCode = Boolean.parseBoolean(appConfig.getUseQRCode());
						appConfigData.useAutoLogin = Boolean.parseBoolean(appConfig.getUseAutoLogin());
						appConfigData.supportFamilyScenario = Boolean.parseBoolean(appConfig.getSupportFamilyScenario());
						appConfigData.useWebView = Boolean.parseBoolean(appConfig.getUseWebView());
						appConfigData.useMessageSign = Boolean.parseBoolean(appConfig.getUseMessageSign());
						appConfigData.cfgWebPortalUrl = appConfig.getWebPortalUrl();
						// The whitelist array is copied into a new resizable list before it is
						// handed to the SdkManager.
						appConfigData.cfgWebPortalWhitelist = new ArrayList<>(Arrays.asList(appConfig.getWhitelist()));
						
						appConfigData.cfgForgotPinUrl = appConfig.getForgotPinUrl();
						appConfigData.cfgForgotPinUrlHardware = appConfig.getForgotPinUrlHardware();
						appConfigData.cfgForgotActivationNumberUrl = appConfig.getForgotActivationNumberUrl();
						appConfigData.cfgRequestActivationNumberUrl = appConfig.getRequestActivationNumberUrl();
						appConfigData.cfgTrustMessageSignUrl= appConfig.getTrustMessageSignUrl();
						appConfigData.cfgCertificatePolicy = appConfig.getCertificatePolicy();
						cfgConnectionRetryCounter = appConfig.getConnectionRetryCounter();
						cfgConnectionRetryInterval = appConfig.getConnectionRetryInterval();
						cfgAllowedDevices = appConfig.getAllowedDevices();
						appConfigData.cfgInactivityTimeout = appConfig.getAppInactivityTimeout();
						cfgServerBusyTimeout = appConfig.getServerBusyTimeout();
						appConfigData.cfgPinRegexp = appConfig.getPinRegexp();
						appConfigData.cfgPukRegexp = appConfig.getPukRegexp();
						appConfigData.cfgActivationRegexp = appConfig.getActivationCodeRegexp();
						String languages = appConfig.getSupportedLanguages();
						cfgDefaultLanguage = appConfig.getDefaultLanguage();
				        appConfigData.showPinUnblockDialog = appConfig.getShowPinUnblockDialog();
						appConfigData.showLogoutButton = Boolean.parseBoolean(appConfig.getShowLogoutButton());
						appConfigData.showDeleteAllUsers = Boolean.parseBoolean(appConfig.getShowDeleteAllUsers());
						appConfigData.showReActivate = Boolean.parseBoolean(appConfig.getShowReactivate());
						appConfigData.openOnLogoutUrl = appConfig.getOpenOnLogoutUrl();
						appData.maintenanceUrl= appConfig.getMaintenanceUrl();
						appData.cfgIsRead = true;

						// A value with commas is split into separate entries, so "en,de" gives
						// ["en","de"]; without a comma the whole value is one entry, e.g. "en".
						// Entries are not trimmed.
						cfgSupportedLanguages = new ArrayList<String>();
						if(languages.contains(",")){
							String[] languagesArray = languages.split(",");
							for(int i = 0; i < languagesArray.length; i++) {
								cfgSupportedLanguages.add(languagesArray[i]);
							}
						}
						else{
							cfgSupportedLanguages.add(languages);
						}
					}
				} else {			
					// parse config file error
					ret = AstStatus.INTERNAL_ERROR;
					// A null configuration means reading or parsing failed in getAppConfig; ret
					// becomes INTERNAL_ERROR so the SDK setup below is skipped.
					MidAppDialogAlert.showRetryAlert(R.string.err_internal_error, "", ret.ordinal(), 0, null);
				}
			}
	
			// Reached with OK for both when parsing succeeded now or cfgIsRead was already true,
			// so the stored settings are reapplied to each new SdkManager.
			if (ret == AstStatus.OK && retApp == AppState.OK) {
				
				appData.appSdkManager.setWhiteList(appConfigData.cfgWebPortalWhitelist);
				
				appData.appSdkManager.setCertificatePolicy(appConfigData.cfgCertificatePolicy);
				
				appData.appSdkManager.setConnectionRetryCounter(cfgConnectionRetryCounter);
				appData.appSdkManager.setConnectionRetryInterval(cfgConnectionRetryInterval);
				appData.appSdkManager.setServerBusyTimeout(cfgServerBusyTimeout);
				
				appData.appSdkManager.setUseDeviceNameSoftware(appConfigData.mUseDeviceNameSoftware);
				appData.appSdkManager.setUseDeviceNameHardware(appConfigData.mUseDeviceNameHardware);
				appData.appSdkManager.setAllowedDevices(cfgAllowedDevices);
				
				// A default page is written only when none is stored for the current config
				// bundle: web view first, then message sign, else QR login.
				if (Methods.INSTANCE.getDefaultLoginPage().equals("")) {
					if(appConfigData.useWebView)
						Methods.INSTANCE.setDefaultLoginPage(getLastActivity().getString(R.string.menu_web_view));
					else if(appConfigData.useMessageSign)
						Methods.INSTANCE.setDefaultLoginPage(getLastActivity().getString(R.string.menu_message_sign));
					else
						Methods.INSTANCE.setDefaultLoginPage(getLastActivity().getString(R.string.menu_qr_login));
				}
				
				// The pages a session offers, in the order the message sign page's navigation list
				// shows them.
				appData.cfgDefaultPages.clear();
				if (appConfigData.useWebView)
					appData.cfgDefaultPages.add(getLastActivity().getString(R.string.menu_web_view));
				if (appConfigData.useMessageSign)
					appData.cfgDefaultPages.add(getLastActivity().getString(R.string.menu_message_sign));
				if (appConfigData.useQRCode)
					appData.cfgDefaultPages.add(getLastActivity().getString(R.string.menu_qr_login));
				
				// getLocale needs cfgSupportedLanguages, which only a successful parse fills.
				String systemLanguage = getLocale().toLowerCase();

				Log.i("", "systemLanguage " + systemLanguage + "," + appData.appVersionNumber + "," + getLastActivity().getResources().getString(R.string.app_name));
				
				// The SDK starts with the chosen language, the app version number and the app name
				// from resources.
				ret = appData.appSdkManager.sdkInit(systemLanguage, appData.appVersionNumber, getLastActivity().getResources().getString(R.string.app_name));
				
				Log.i("ret", "ret = " + ret);
				
				// An INTERNAL_ERROR gets exactly one retry, after sdkExit clears the SDK; the
				// second result is final.
				if (ret == AstStatus.INTERNAL_ERROR) {
					appData.appSdkManager.sdkExit();
					ret = appData.appSdkManager.sdkInit(systemLanguage, appData.appVersionNumber, getLastActivity()
							.getResources().getString(R.string.app_name));
				}
				
				// With a hardware-only certificate policy only changeView is set; no activity is
				// started here.
				if (appConfigData.cfgCertificatePolicy == CertificatePolicy.hardware) {
					appData.changeView = true;
					Log.e("HardwareConnectActivity", "HardwareConnectActivity  in Methods Class, HardwareConnectionActivitiy closed by Developer. Deniz Method clasında satır 232 de sen kapattın");
				}
				
				// Any status other than OK after the retry marks the app as ERROR; no dialog is
				// shown on this path.
				if (ret != AstStatus.OK) {
					appData.appState = AppState.ERROR;
				}
			}
		} catch (Exception e) {
			// Any exception, including a missing top activity, is logged and reported with the SDK
			// exception retry alert and code 200.
			D.debug(3, appData.ID, e);
			MidAppDialogAlert.showRetryAlert(R.string.err_sdk_exception, "", 200, 0, null);
		}
	}


	/**
	 * Returns the system language when it is in the supported list, otherwise the configured
	 * default. Example: system "fr", supported ["en","de"], default "en" gives "en". An empty
	 * system language that matches an empty list entry becomes the country code of Locale.GERMANY,
	 * "DE", which appInit lowercases to "de".
	 */
	private String getLocale() {
		String ret = Locale.getDefault().getLanguage();
		if(cfgSupportedLanguages.contains(ret)){
			if(ret.length() <= 0){
				ret = Locale.GERMANY.getCountry();
			}
		}
		else{
			ret = cfgDefaultLanguage;
		}
		return ret;
	}

	/**
	 * String.matches needs the whole PIN to match, so "1234" matches "\\d{4}" but "12345" does
	 * not. A null PIN or an invalid pattern makes this throw.
	 */
	public static boolean isPinMatchingRegExp(String pin, String exp) {
		if (pin.matches(exp)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns null on any failure reading the SDK's configuration bytes or parsing them as XML;
	 * appInit treats null as an internal error.
	 */
	private App getAppConfig() {
		App retConfig = null;
		try {
			byte[] xmlBuffer = appData.appSdkManager.sdkGetAppConfig();
			InputStream xmlStream = new ByteArrayInputStream(xmlBuffer);

			XmlParser xmlParser = new XmlParser();
			retConfig = xmlParser.parse(xmlStream);
		} catch (Exception e) {
			D.debug(4, appData.ID, e);
		}
		return retConfig;
	}

	/**
	 * A new one-shot timer fires after 1000 ms; the task runs on the timer thread and hands off to
	 * the UI thread through timer(). The reference stored in appData is replaced on each call.
	 */
	public void showConnectingDlg() {
		appData.appConnectingDlgTimer = new Timer();
		TimerTask connectingDlgTask = new TimerTask() {
			@Override
			public void run() {
				timer();
			}
		};
		appData.appConnectingDlgTimer.schedule(connectingDlgTask, 1000);
	}

	/**
	 * runOnUiThread is needed because the TimerTask runs on a background thread, while dialogs
	 * must be shown on the UI thread; the activity on top when the timer fires is used, not the
	 * one at scheduling time.
	 */
	protected void timer() {
		getLastActivity().runOnUiThread(connectingDialog);
	}

	private Runnable refreshMenu = new Runnable() {
		@Override
		public void run() {
			getLastActivity().openOptionsMenu();
		}
	};

	/**
	 * The busy-state check happens when the timer fires, so if the operation left these states
	 * within the second, no dialog appears. appProgressDlgIsShown is set before dialog 1 is shown
	 * and is read later by removeConnectingDlg.
	 */
	private Runnable connectingDialog = new Runnable() {
		@Override
		public void run() {
			D.debug(1, appData.ID + "connectingDialog", null);
			if (appData.appState == AppState.CONNECTING || 
					appData.appState == AppState.ACTIVATING || 
					appData.appState == AppState.ACTIVATING_HARDWARE ||  
					appData.appState == AppState.CHANGING_PIN || 
					appData.appState == AppState.SENDING_TRANSACTION || 
					appData.appState == AppState.LOGGED_IN || 
					appData.appState == AppState.LOGGING_OFF || 
					appData.appState == AppState.LOADING_DEVICE_NAME || 
					appData.appState == AppState.CHANGING_DEVICE_NAME || 
					appData.appState == AppState.SET_PIN_PUK || 
					appData.appState == AppState.UNBLOCK_PIN || 
					appData.appState == AppState.CONNECTION_LOST 
					|| appData.appState == AppState.LOGIN
					|| appData.appState == AppState.SET_PIN_PUK_FINISHED 
					) {
				try {
					D.debug(1, appData.ID + "showConnectingDlg on Activity: "
							+ Methods.INSTANCE.getLastActivity().getClass().getSimpleName(), null);
					appData.appProgressDlgIsShown = true;
					getLastActivity().showDialog(1);
				} catch (Exception e) {
					D.debug(4, appData.ID, e);
				}
			}
		}
	};

	/**
	 * Schedules with zero delay on a new timer so the menu is opened on the UI thread of the
	 * current top activity.
	 */
	public void refreshMenu() {
		Timer refreshMenuTimer = new Timer();
		TimerTask connectingDlgTask = new TimerTask() {
			@Override
			public void run() {
				refreshMenuTimer();
			}
		};
		refreshMenuTimer.schedule(connectingDlgTask, 0);
	}

	protected void refreshMenuTimer() {
		getLastActivity().runOnUiThread(refreshMenu);	
	}

	/**
	 * Records the simple class name of the top activity under "STATE"; commit writes
	 * synchronously.
	 */
	public void appSaveState() {
		// Save preferences
		SharedPreferences settings = getLastActivity().getSharedPreferences("selrira_ast_demoapp", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		SysUtils.savePreference(editor, "STATE", getLastActivity().getClass().getSimpleName());
		D.debug(1, appData.ID + "save state: " + getLastActivity().getClass().getSimpleName(), null);
		editor.commit();
	}

	/**
	 * When RalriRixAndroid.DoNotLogOut is true nothing happens at all. Otherwise the order is:
	 * cancel both transaction timers, close the web view, clear input, exit the SDK, then reset
	 * state. An exception skips the remaining steps.
	 */
	public void appLogout() {
		
		Log.i("Methods appLogout", "appLogout DoNotLogOut : " + RalriRixAndroid.DoNotLogOut);
		
		if(!RalriRixAndroid.DoNotLogOut){
			try {
				D.debug(1, appData.ID + "appLogout started appState: " + appData.appState, null);
				
				// Both timers are cancelled; cancelTransactionTimer treats every type other than
				// VIRTUALDEVICE as the hardware timer.
				cancelTransactionTimer(AstDeviceType.VIRTUALDEVICE);
				cancelTransactionTimer(AstDeviceType.MIDENTITY);
				removeWebView();
				
				Methods.INSTANCE.resetInputappData();
				if (appData.appSdkManager != null) {
					appData.appSdkManager.sdkExit();
				}
				// LOGGING_OFF is overwritten with START a few lines later, so after a completed
				// logout appState is START.
				appData.appState = AppState.LOGGING_OFF;
				appData.appProgressDlgText = getLastActivity().getResources().getString(R.string.loggin_off_ssms);
				appData.appAlreadyNotified = false;
				
				appData.appState = AppState.START;
				
			} catch (Exception e) {
				D.debug(4, appData.ID, e);
			}
		}
	}
	
	/**
	 * Cancel, purge and then null, so later null checks see no timer; calling again when the field
	 * is already null does nothing.
	 */
	public void cancelTransactionTimer(AstDeviceType deviceType) {
		if (deviceType == AstDeviceType.VIRTUALDEVICE) {
			if (appData.appTransactionTimer != null) {
				try {
					Log.d("CANCEL", "app transaction timer");
					appData.appTransactionTimer.cancel();
					appData.appTransactionTimer.purge();
					appData.appTransactionTimer = null;
				} catch (Exception e) {
					D.debug(4, appData.ID, e);
				}
			}
		} else {
			if (appData.hardwareTransactionTimer != null) {
				try {
					Log.d("CANCEL", "hardware transaction timer");
					appData.hardwareTransactionTimer.cancel();
					appData.hardwareTransactionTimer.purge();
					appData.hardwareTransactionTimer = null;
				} catch (Exception e) {
					D.debug(4, appData.ID, e);
				}
			}
		}
	}
	
	/**
	 * With no SDK manager the app never finished starting. The app is re-entered through
	 * RalriRixAndroid, with alreadyInitialized cleared so that it runs its setup again.
	 */
	public void sdkExit() {
		Methods.INSTANCE.resetInputappData();
		appData.appState = AppState.START;
		if (appData.appSdkManager != null) {
			appData.appSdkManager.sdkExit();
		}
		else {
			// App was not started correctly -> restart
			AppData.INSTANCE.alreadyInitialized=false;
			// RalriRixAndroid is started before the current activity finishes; only the top
			// activity is finished here, and the others in the list stay.
			Intent intent = new Intent(getLastActivity(), RalriRixAndroid.class); 
			getLastActivity().startActivity(intent); 
			getLastActivity().finish();
		}
	}

	/**
	 * The user id is replaced with the not-logged-in text and both certificates are dropped before
	 * savePreferences, so the cleared id is what gets persisted. restartApp(false) then exits the
	 * SDK without a progress dialog.
	 */
	public void appDeactivate() {
		if (appData.appSdkManager != null) {
			appData.appSdkManager.sdkDeactivate();
		}
		appData.appUserId = getLastActivity().getResources().getString(R.string.dlg_about_not_logged_in);
		appData.appCertificateBytes = null;
		appData.hardwareCertificateBytes = null;


		savePreferences();
		appData.appInitAfterLogout = true;
		Methods.INSTANCE.restartApp(false);
	}
	
	/**
	 * Cancel, purge and null in the same way as the transaction timers; repeated calls are
	 * harmless.
	 */
	public void cancelInactivityTimeout() {
		if (appData.appInactivityTimer != null) {
			try {
				appData.appInactivityTimer.cancel();
				appData.appInactivityTimer.purge();
				appData.appInactivityTimer = null;
			} catch (Exception e) {
				D.debug(4, appData.ID, e);
			}
		}
	}

	/**
	 * Dialog 1 is dismissed and removed only when it is flagged as shown and appProgressDlg is
	 * set. If dismissing throws, the catch skips the three resets below.
	 */
	public void removeConnectingDlg() {
		try {
			if (appData.appProgressDlgIsShown) {
				Log.d("RemoveDLG", "from " + getLastActivity().getClass().getSimpleName());
				if (appData.appProgressDlg != null) {
						getLastActivity().dismissDialog(1);
						getLastActivity().removeDialog(1);
				}
			}
			appData.appProgressDlg = null;
			appData.appProgressDlgText = null;
			appData.appProgressDlgIsShown = false;

		} catch (Exception e) {
			D.debug(3, appData.ID, e);
		}
	}

	/**
	 * Writes version, notification flag, user id and config bundle in one synchronous commit.
	 */
	public void savePreferences() {
		// Save preferences
		SharedPreferences settings = getLastActivity().getSharedPreferences("selrira_ast_demoapp", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		SysUtils.savePreference(editor, "VERSION", appData.appVersion);
		SysUtils.savePreferenceBool(editor, "PLAY_NOTIFICATION", appData.cfgPlayNotification);
		SysUtils.savePreference(editor, "USERID", appData.appUserId);
		SysUtils.savePreference(editor, "CONFIG_BUNDLE", appData.cfgConfigBundle);
		
		editor.commit();
	}
	/**
	 * When several WebViewActivity instances are registered the loop keeps the one nearest the
	 * top; with none, null is passed to sdkCloseWebView. The stored web view reference is cleared
	 * even without an SDK manager.
	 */
	public void removeWebView () {
		appData.appWebView = null;
		if (appData.appSdkManager != null) {
			Activity activity = null;
			for (int i=0; i<appData.appActivityList.size(); i++) {
				if (appData.appActivityList.get(i).getClass().getSimpleName().equals("WebViewActivity")) {
					activity = appData.appActivityList.get(i);
				}
			}
			appData.appSdkManager.sdkCloseWebView(activity);	
		}
	}
	
	/**
	 * Does nothing unless notification playback is enabled. In silent mode there is neither sound
	 * nor vibration; vibration lasts 500 ms when the ringer setting asks for it; sound plays only
	 * in normal mode.
	 */
	public void notifyUser() {
		if (appData.cfgPlayNotification) {
			try {
				AudioManager audioManager = (AudioManager) getLastActivity().getSystemService(Context.AUDIO_SERVICE);
				int ringerMode = audioManager.getRingerMode();
				boolean vibrateMode = audioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER);
				D.debug(1, appData.ID + "ringer mode: " + ringerMode + " - vibrate: " + vibrateMode,
						null);

				if (ringerMode != AudioManager.RINGER_MODE_SILENT) {
					if (vibrateMode) {
						try {
							Vibrator v = (Vibrator) getLastActivity().getSystemService(Context.VIBRATOR_SERVICE);
							v.vibrate(500);
						} catch (Exception e) {
							D.debug(4, appData.ID, e);
						}
					}
					if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
						try {
							Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
							// The sound falls back from the notification tone to the alarm tone
							// and then to the ringtone.
							if (alert == null) {
								// alert is null, using backup
								alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
								if (alert == null)
								{
									// alert backup is null, using 2nd backup
									alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
								}
							}
							D.debug(1, appData.ID + "alert: " + alert, null);
							MediaPlayer t = new MediaPlayer();
							t.setDataSource(getLastActivity().getApplicationContext(), alert);
							int iAlarmVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
							// Playback uses the alarm stream and is skipped entirely when the
							// alarm volume is zero.
							if (iAlarmVolume != 0) {
								t.setAudioStreamType(AudioManager.STREAM_ALARM);
								t.prepare();
								t.start();
							}
						} catch (Exception e) {
							D.debug(4, appData.ID, e);
						}
					}
				}
			} catch (Exception e) {
				D.debug(4, appData.ID, e);
			}
		}
	}
	
	/**
	 * The top activity is removed directly; otherwise the list is scanned from its end and
	 * matching entries are removed.
	 */
	public void removeActivity(android.app.Activity act) {
		Log.d("REMOVED", act.getClass().getSimpleName());
		if (Methods.INSTANCE.getLastActivity() == act)
			appData.appActivityList.remove(appData.appActivityList.size()-1);
		else {
			for (int i=0; i<appData.appActivityList.size(); i++) {
				if (appData.appActivityList.get(appData.appActivityList.size()-i-1) == act)
					appData.appActivityList.remove(appData.appActivityList.size()-i-1);
			}
		}
	}
	
	/**
	 * Throws IndexOutOfBoundsException when no activity is registered.
	 */
	public void removeLastActivity() {
		appData.appActivityList.remove(appData.appActivityList.size()-1);
	}

	/**
	 * Resets login and device status, then finishes every registered activity from top to bottom,
	 * skipping ones already finishing. The list itself is not cleared here; appLogout runs last.
	 */
	public void closeActivities() {
		Log.d("CA", "closeActivities");
		appData.appState = AppState.LOGGING_OFF;
		appData.loggedInStatus = 0;
		appData.activeDevice = 0;
		appData.showMaintenanceUrl=true;
		for (int i=appData.appActivityList.size()-1; i>=0; i--) {
			Log.d("CLOSE", appData.appActivityList.get(i).getClass().getSimpleName());
			if (appData.appActivityList.get(i).isFinishing()) {
				Log.d("FINISHED", "activity already finished");
			}
			else {
				appData.appActivityList.get(i).finish();
			}
		}
		appLogout();
	}

	/**
	 * sdkExit sets appState to START, so the LOGGING_OFF set here does not last. The connecting
	 * dialog scheduled for showDialog=true appears only if appState has moved into one of
	 * connectingDialog's busy states when the timer fires.
	 */
	public void restartApp(boolean showDialog) {
		Log.d("RA", "restartApp, showDialog = " + showDialog);
		appData.appState = AppState.LOGGING_OFF;
		appData.loggedInStatus = 0;
		appData.activeDevice = 0;
		Methods.INSTANCE.sdkExit();
		if (showDialog) {
			appData.appProgressDlgText = getLastActivity().getResources().getString(R.string.loggin_off_ssms);
			showConnectingDlg();
		}
	}

	/**
	 * Page names map to ints: web view 0, message sign 1, any other text 2. Without a config
	 * bundle the key is "DEFAULT_LOGIN_PAGE", otherwise the bundle name is the key, so each bundle
	 * keeps its own default. Example: no bundle and the message sign name stores
	 * DEFAULT_LOGIN_PAGE=1.
	 */
	public void setDefaultLoginPage(String tmpPage) {
		Log.d("SET_DEF", appData.cfgConfigBundle + " " + tmpPage);
		SharedPreferences settings = getLastActivity().getApplicationContext().getSharedPreferences(APP_DATA_STORAGE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		if (appData.cfgConfigBundle.equals("")) {
			if (tmpPage.equals(getLastActivity().getString(R.string.menu_web_view)))
				editor.putInt("DEFAULT_LOGIN_PAGE", 0);
			else if (tmpPage.equals(getLastActivity().getString(R.string.menu_message_sign)))
				editor.putInt("DEFAULT_LOGIN_PAGE", 1);
			else
				editor.putInt("DEFAULT_LOGIN_PAGE", 2);
		}
		else {
			if (tmpPage.equals(getLastActivity().getString(R.string.menu_web_view)))
				editor.putInt(appData.cfgConfigBundle, 0);
			else if (tmpPage.equals(getLastActivity().getString(R.string.menu_message_sign)))
				editor.putInt(appData.cfgConfigBundle, 1);
			else
				editor.putInt(appData.cfgConfigBundle, 2);
		}
		editor.commit();
	}
	
	/**
	 * Reverses setDefaultLoginPage: 0 gives web view, 1 message sign, any other int QR login, and
	 * an empty string when nothing is stored. appInit relies on that empty string to write a first
	 * default.
	 */
	public String getDefaultLoginPage() {
		SharedPreferences defLoginPage = getLastActivity().getApplicationContext().getSharedPreferences(APP_DATA_STORAGE, Context.MODE_PRIVATE);
		if (appData.cfgConfigBundle.equals("")) {
			try {
				if (defLoginPage.contains("DEFAULT_LOGIN_PAGE")) {
					int tmpPage = defLoginPage.getInt("DEFAULT_LOGIN_PAGE", 0);
					if (tmpPage == 0)
						return getLastActivity().getString(R.string.menu_web_view);
					else if (tmpPage == 1)
						return getLastActivity().getString(R.string.menu_message_sign);
					else
						return getLastActivity().getString(R.string.menu_qr_login);
				}
				else
					return "";
			} catch (ClassCastException e) {
				// A value stored as text throws ClassCastException from getInt; it is then
				// accepted as web view or QR login only while that feature is enabled, and
				// anything else falls back to message sign.
				String tmpPage = defLoginPage.getString(appData.cfgConfigBundle, ""); 
				if (tmpPage.equals(getLastActivity().getString(R.string.menu_web_view)) && appConfigData.useWebView)
					return getLastActivity().getString(R.string.menu_web_view);
				else if (tmpPage.equals(getLastActivity().getString(R.string.menu_qr_login)) && appConfigData.useQRCode)
					return getLastActivity().getString(R.string.menu_qr_login);
				else
					return getLastActivity().getString(R.string.menu_message_sign);
			}
		}
		else {
			if (defLoginPage.contains(appData.cfgConfigBundle)) {
				try {
					int tmpPage = defLoginPage.getInt(appData.cfgConfigBundle, 0);
					if (tmpPage == 0)
						return getLastActivity().getString(R.string.menu_web_view);
					else if (tmpPage == 1)
						return getLastActivity().getString(R.string.menu_message_sign);
					else
						return getLastActivity().getString(R.string.menu_qr_login);
				} catch (ClassCastException e) {				
					String tmpPage = defLoginPage.getString(appData.cfgConfigBundle, ""); 
					if (tmpPage.equals(getLastActivity().getString(R.string.menu_web_view)) && appConfigData.useWebView)
						return getLastActivity().getString(R.string.menu_web_view);
					else if (tmpPage.equals(getLastActivity().getString(R.string.menu_qr_login)) && appConfigData.useQRCode)
						return getLastActivity().getString(R.string.menu_qr_login);
					else
						return getLastActivity().getString(R.string.menu_message_sign);
				} 
			}
			else
				return "";
		}
	}
	
	/**
	 * Matches the exact simple class name, searching from the top; true if any registered activity
	 * matches.
	 */
	public boolean activityAvailable(String name) {
		boolean value = false;
		
		for (int i=appData.appActivityList.size()-1; i>=0; i--) {
			if (appData.appActivityList.get(i).getClass().getSimpleName().equals(name)) {
				value = true;
				break;
			}
		}
		
		return value;
	}
	
	/**
	 * Returns null when no activity is registered; most callers in this enum dereference the
	 * result without checking.
	 */
	public Activity getLastActivity(){
		if(appData.appActivityList.size() > 0){
			return appData.appActivityList.get(appData.appActivityList.size() - 1);
		}
		return null;
	}
	
	/**
	 * Only under the both certificate policy, and not on the idle view or DisplayMessageActivity,
	 * the badge shows the queue size, and tapping it runs the next queued entry. The top
	 * activity's layout must contain both notification views.
	 */
	public void showNotification() {
		if (appConfigData.cfgCertificatePolicy == CertificatePolicy.both) {
			String className = Methods.INSTANCE.getLastActivity().getClass().getSimpleName();
			if (!className.equals(appConfigData.idleView) && !className.equals("DisplayMessageActivity")) {
				Methods.INSTANCE.getLastActivity().findViewById(R.id.notification).setVisibility(View.VISIBLE);
				TextView count = ((TextView) Methods.INSTANCE.getLastActivity().findViewById(R.id.notification_count));
				count.setText(appData.messageQueue.size()+"");
				Methods.INSTANCE.getLastActivity().findViewById(R.id.notification).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Methods.INSTANCE.runMessageQueue();
					}
				});
			}
		}
	}
	
	/**
	 * Unlike showNotification, this skips the policy and activity checks and sets no click
	 * handler, so the badge only shows the count.
	 */
	public void showReadOnlyNotification() {
		Methods.INSTANCE.getLastActivity().findViewById(R.id.notification).setVisibility(View.VISIBLE);
		TextView count = ((TextView) Methods.INSTANCE.getLastActivity().findViewById(R.id.notification_count));
		Log.i("Methods", "showReadOnlyNotification");
		count.setText(appData.messageQueue.size()+"");
	}
	
	/**
	 * disconnectByUser is set only when the SDK disconnect call did not throw.
	 */
	public void disconnectHardware() {
		Log.d("HW", "disconnect");
		try {
			appData.appSdkManager.sdkDoDisconnectHwDevice();
			appData.disconnectByUser = true;			
		} catch (Exception e) {
			D.debug(4, appData.ID, e);
		}
		
		boolean removed = false;
		// Walking from the top, each activity above the topmost HardwareConnectActivity is
		// finished and removed; once it is reached, removed stays true and it and everything below
		// are kept. Example: [Main, HardwareConnect, Transaction, About] leaves [Main,
		// HardwareConnect].
		if (Methods.INSTANCE.activityAvailable("HardwareConnectActivity")) {
			for (int i=appData.appActivityList.size()-1; i>=0; i--) {
				if (appData.appActivityList.get(i).getClass().getSimpleName().equals("HardwareConnectActivity") ||
						removed) {
					removed = true;
				}
				else {
					appData.appActivityList.get(i).finish();
					removeActivity(appData.appActivityList.get(i));
				}
			}
		}
	}
	
	/**
	 * Drops queue entries whose DISPLAY_DATA equals the current appDisplayData, then either shows
	 * the new count (both policy, not on the idle view) or hides the badge when the queue is
	 * empty.
	 */
	public void removeVDTransaction() {
		for (int i=0; i<appData.messageQueue.size(); i++) {
			String displayData = appData.messageQueue.get(i).getString("DISPLAY_DATA");
			if (appData.appDisplayData.equals(displayData)) {
				appData.messageQueue.remove(i);
				if (!appData.messageQueue.isEmpty()) { 
					if (appConfigData.cfgCertificatePolicy == CertificatePolicy.both) {
						if (!Methods.INSTANCE.getLastActivity().getClass().getSimpleName().equals(appConfigData.idleView)) {
							TextView count = (TextView) Methods.INSTANCE.getLastActivity()
									.findViewById(R.id.notification_count);
							int newSize = appData.messageQueue.size();
							count.setText(newSize + "");
						}
					}
				}
				else 
					hideNotification();
			}
		}
	}
	
	/**
	 * Removes only the first entry whose priority is 3 or 1; the removed flag stops later matches.
	 * Example: priorities [2, 3, 1] become [2, 1].
	 */
	public void removeHDElement() {
		boolean removed = false;
		for (int i=0; i<appData.messageQueue.size(); i++) {
			if (!removed) {
				int priority = appData.messageQueue.get(i).getInt("QUEUE_PRIORITY");
				if (priority == 3 || priority == 1) {
					appData.messageQueue.remove(i);
					if (!appData.messageQueue.isEmpty()) { 
						if (appConfigData.cfgCertificatePolicy == CertificatePolicy.both) {
							if (!Methods.INSTANCE.getLastActivity().getClass().getSimpleName().equals(appConfigData.idleView)) {
								TextView count = (TextView) Methods.INSTANCE.getLastActivity()
										.findViewById(R.id.notification_count);
								int newSize = appData.messageQueue.size();
								count.setText(newSize + "");
							}
						}
					}
					else 
						hideNotification();
					
					removed = true;
				}
			}
		}
	}
	
	/**
	 * Under the both policy, hides the badge and resets its count to "0" except on the idle view
	 * and RalriRixAndroid.
	 */
	public void hideNotification() {
		if (appConfigData.cfgCertificatePolicy == CertificatePolicy.both) {
			if (!Methods.INSTANCE.getLastActivity().getClass().getSimpleName().equals(appConfigData.idleView) && 
					!Methods.INSTANCE.getLastActivity().getClass().getSimpleName().equals("RalriRixAndroid")) {
				Methods.INSTANCE.getLastActivity().findViewById(R.id.notification).setVisibility(View.GONE);
				((TextView) Methods.INSTANCE.getLastActivity().findViewById(R.id.notification_count)).setText("0");
			}
		}
	}
	
	/**
	 * Updates the badge count unless on the idle view, then, except on AboutActivity and
	 * LicenceActivity, takes and opens the next queued entry.
	 */
	public void refreshNotification() {
		if (appConfigData.cfgCertificatePolicy == CertificatePolicy.both) {
			String className = Methods.INSTANCE.getLastActivity().getClass().getSimpleName();
			if (!className.equals(appConfigData.idleView)) {
				TextView count = (TextView) Methods.INSTANCE.getLastActivity().findViewById(R.id.notification_count);
				count.setText(appData.messageQueue.size()+"");
			}
			if (!className.equals("AboutActivity") && !className.equals("LicenceActivity"))
				runMessageQueue();
		}
	}
	
	/**
	 * Handles one entry per call, first in, first out; with an empty queue it resumes a running
	 * PIN change or device name screen, or opens the default page.
	 */
	public void runMessageQueue() {
		try {
			Log.d("QUEUE", "run");
			
			appData.requestCancelled = false;
			
			boolean changePin_running = false;
			boolean deviceName_running = false;
			
			if (!appData.messageQueue.isEmpty()) {
				Bundle bundle = appData.messageQueue.get(0);
				// The entry is removed before it is dispatched, so an exception later in this call
				// still drops it.
				appData.messageQueue.remove(0);
				
				// VIRTUALDEVICE selects device 0; any other device name, or none, selects
				// MIDENTITY as device 1.
				String device = bundle.getString("DEVICE");
				if (device != null) {
					if (device.equals(AstDeviceType.VIRTUALDEVICE.name())) {
						appData.activeDevice = 0;
						appData.appDeviceType = AstDeviceType.VIRTUALDEVICE;
					}
					else {
						appData.activeDevice = 1;
						appData.appDeviceType = AstDeviceType.MIDENTITY;
					}
				}
				else {
					appData.appDeviceType = AstDeviceType.MIDENTITY;
					appData.activeDevice = 1;
				}
				
				// Bundle.getInt returns 0 for a missing key, so an entry without a priority
				// matches no branch below and is dropped with nothing shown.
				int priority = bundle.getInt("QUEUE_PRIORITY");
				int type = bundle.getInt("QUEUE_TYPE");
				
				if (priority == 1 || priority == 2) {
					
					int confirmationType = bundle.getInt("CONFIRMATION_TYPE");
					// This combination only marks the app as logged in and sets changeView; no
					// activity is started.
					if (confirmationType == 0 && device != null && type == 1) {
						appData.changeView = true;
						Log.e("Methods", "runMessageQueue Burada kod kapatmışsın Ama geldi Deniz");
						appData.appState = AppState.LOGGED_IN;
					}
					else if (device == null) {
						// An entry without a device is shown as a hardware confirmation in
						// TransactionActivity with request code 1.
						appData.mConfirmationType = AstConfirmationType.HARDWARE_CONFIRMATION.getKey();
						appData.changeView = true;
						Intent intent = new Intent(getLastActivity(), TransactionActivity.class);
						getLastActivity().startActivityForResult(intent, 1);
					}
					else {
						// The display data is stored in appData before TransactionActivity starts;
						// removeVDTransaction later compares against this value.
						appData.appDisplayData = bundle.getString("DISPLAY_DATA");
						appData.mConfirmationType = bundle.getInt("CONFIRMATION_TYPE");
						D.debug(1, appData.ID + "Display Data: '" + appData.appDisplayData + "'", null);
						try {
							appData.changeView = true;
							Intent intent = new Intent(getLastActivity(), TransactionActivity.class);
							getLastActivity().startActivityForResult(intent, 1);
						} catch (Exception e) {
							D.debug(4, appData.ID, e);
						}
					}
					
				}
				else if (priority == 3 || priority == 4) {
					// Priorities 3 and 4 without a device use TransactionActivity in the hardware
					// display state; with a device the text goes to DisplayMessageActivity as
					// intent extras.
					if (device == null) {
						appData.appState = AppState.HARDWARE_DISPLAY_MESSAGE;
						appData.mConfirmationType = AstConfirmationType.HARDWARE_CONFIRMATION.getKey();
						appData.changeView = true;
						Intent intent = new Intent(getLastActivity(), TransactionActivity.class);
						getLastActivity().startActivityForResult(intent, 1);
					}
					else {
						// valueOf throws IllegalArgumentException for a device name that is not an
						// AstDeviceType constant; the outer catch logs it after the entry is
						// already gone.
						appData.appDeviceType = AstDeviceType.valueOf(bundle.getString("DEVICE"));
						appData.appState = AppState.APP_DISPLAY_MESSAGE;
						String displayData = bundle.getString("DISPLAY_DATA");
						String message_type = bundle.getString("MESSAGE_TYPE");
						Intent intent = new Intent(getLastActivity(), DisplayMessageActivity.class);
						intent.putExtra("DISPLAY_DATA", displayData);
						intent.putExtra("MESSAGE_TYPE", message_type);
						D.debug(1, appData.ID + "Display Data: '" + displayData + "'", null);
						appData.changeView = true;
						getLastActivity().startActivityForResult(intent, 1);
					}
				}
			}
			else {
				// A ChangePinActivity counts as running unless the hardware PIN change has
				// finished or, under the both policy, a hardware or software PIN change has just
				// begun.
				if (Methods.INSTANCE.activityAvailable("ChangePinActivity")) {
					if (appData.appState == AppState.HARDWARE_PIN_CHANGED || (appConfigData.cfgCertificatePolicy == CertificatePolicy.both && 
							(appData.hardwareState == AppState.HARDWARE_PIN_CHANGE_BEGIN || appData.appState == AppState.SOFTWARE_PIN_CHANGE_BEGIN))) {
						changePin_running = false;
					}
					else
						changePin_running = true;
				}
				if (Methods.INSTANCE.activityAvailable("DeviceNameActivity")) {
					deviceName_running = true;
				}
				// Resuming clears messageBundle first so the request starts without data from a
				// previous message.
				if (changePin_running) {
					appData.messageBundle = null;
					appData.appSdkManager.sdkPinChangeRequest();
				}
				// requestCancelled is set before the property request is resent, after being
				// cleared at the start of this call.
				if (deviceName_running) {
					appData.messageBundle = null;
					appData.requestCancelled = true;
					appData.appSdkManager.sdkDoSetPropertyRequest();
				}
				// The default page is opened only when nothing else is resumed and the pending
				// task is DEFAULT_PAGE; the web view only sets activityVisibility, and a QR or
				// empty default opens nothing.
				if (!changePin_running && !deviceName_running && appData.appTask == MidAppConst.AppTask.DEFAULT_PAGE) {
					String loginPage = getDefaultLoginPage();
					if (loginPage.equals(getLastActivity().getString(R.string.menu_web_view))) {
						appData.activityVisibility = true;
					}
					else if (loginPage.equals(getLastActivity().getString(R.string.menu_message_sign))) {
						Intent intent = new Intent(getLastActivity(), MessageSignActivity.class); 
						// appTask is cleared before MessageSignActivity starts, so a later
						// empty-queue run does not open it again.
						appData.appTask = null;
						getLastActivity().startActivity(intent);
					}
				}
			}
		} catch (Exception e) {
			D.debug(4, appData.ID, e);
		}
	}
}
