/*
 * Keeps the app's shared runtime state as one enum constant whose public fields every activity
 * reads and writes directly. The base activity uses appState to decide whether and how to build
 * the progress dialog and stores that dialog here. On cancel it updates flags such as
 * appConnectionCancelled, appInit and appInitAfterLogout, then exits the SDK or restarts the app.
 */
package com.soltatec.vakifbankandroid;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.webkit.WebView;

import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.astdemo.sdk.SdkManager;
import com.selrira.midapp.astdemo.sdk.UpdateManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public enum AppData {

	INSTANCE;
	
	// Application specific data
	public String ID;
	/**
	 * Computed once in the initializer from the value ID has at that moment, so later assignments
	 * to ID do not change it.
	 */
	public final String ID_COMM;
	public ProgressDialog appProgressDlg;
	/**
	 * When non-null, replaces the default progress dialog message.
	 */
	public String appProgressDlgText;
	public ArrayList<android.app.Activity> appActivityList = new ArrayList<android.app.Activity>();
	public WebView appWebView = null;
	public MidAppConst.AppState appState = MidAppConst.AppState.START;
	public MidAppConst.AppState hardwareState = MidAppConst.AppState.START;
	public MidAppConst.AppTask appTask;
	public boolean appMessageIsShown = false;
	public boolean appProgressDlgIsShown = false;
	/**
	 * Reset to false each time the progress dialog is built, and set to true by its cancel
	 * handler.
	 */
	public boolean appConnectionCancelled = false;
	public SdkManager appSdkManager;
	public UpdateManager appUpdateManager;
	public String appUserId;
	public List<String> appUserIdList;
	public String appDisplayData;
	public byte[] appVersionNumber;
	public byte[] hardwareVersionNumber;
	public String appVersion;
	public boolean cfgIsRead = false;
	public String cfgConfigBundle = "";
	public boolean cfgPlayNotification;
	public List<String> cfgDefaultPages = new ArrayList<String>();
	public String[] cfgConfigBundles;
	public Boolean btnClicked;
	public AstDeviceType appDeviceType;
	public Timer appInactivityTimer;
	public Timer appTransactionTimer;
	public int appTransactionTime;
	public Timer hardwareTransactionTimer;
	public int hardwareTransactionTime;
	public boolean appAlreadyNotified;
	public Timer appConnectingDlgTimer;
	public String mUserCode;
	public String mUserID = "";
	/**
	 * Cleared together with the PIN field when the dialog is cancelled on the login screen.
	 */
	public String mPin = "";
	public String mPinReenter = "";
	public String mPuk = "";
	public String mPukReenter = "";
	public String mHardwareSerialNumber = "";
	public String mSoftwareDeviceName = "";
	public String mHardwareDeviceName = "";
	public String mInputDeviceName = "";
	public String mCurrentPin = "";
	public String mNewPin = "";
	public int mConfirmationType;
	public String mActivationNumber = "";
	public String mActivationHardwareNumber = "";
	public byte [] appCertificateBytes = null;
	public byte [] hardwareCertificateBytes = null;
	public Bundle messageBundle = null;
	public ArrayList<Bundle> messageQueue = new ArrayList<Bundle>();
	public boolean changeView = false;
	public String setPropertyMod = "";
	public String qrCode = "";
	public String pushNotification = "";
	public boolean activityVisibility = true;
	public boolean appInitAfterLogout = false;
	public boolean appInit = false;
	public boolean openUpdateView = false;
	public boolean whitelistNotified = false;
	public boolean showError = false;
	public String maintenanceUrl;
	public boolean alreadyInitialized = false;
	public boolean cameraRunning = false;
	public boolean requestCancelled = false;
	/**
	 * The cancel handler requires activeDevice and loggedInStatus both to equal 1, with policy
	 * both, before dropping only the hardware connection.
	 */
	public int activeDevice = 0;
	public int loggedInStatus = 0;
	public boolean queueCallbacks = false;
	public boolean progressCancelled = false;
	public boolean disconnectByUser = false;
	public boolean showMaintenanceUrl = true;
	public boolean denyDisconnect = false;
	
	
	{
		// Instance initializers run in textual order with field declarations, so ID must be
		// assigned before ID_COMM is built from it.
		ID = "";
		ID_COMM = ID + "<--> " + ID;
	}

	
	
}
