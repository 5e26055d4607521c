/*
 * Holds the app's cached configuration as one enum constant with public, mutable fields that any
 * class can read or assign. In the shown activity code, the web portal whitelist is read when a
 * web view opens, and the certificate policy is read when a connection is cancelled.
 */
package com.soltatec.vakifbankandroid;

import com.selrira.midapp.astdemo.config.CertificatePolicy;

import java.util.ArrayList;
import java.util.List;

public enum AppConfigData {

	// Application Configuration data
	INSTANCE;
	
	// Cached informations from app configuration
	public List<String> cfgWebPortalWhitelist = null;
	public int cfgConnectionRetryCounter;
	public int cfgConnectionRetryInterval;
	public int cfgInactivityTimeout;
	public int cfgServerBusyTimeout;
	public String cfgTrustMessageSignUrl;
	public String cfgAllowedDevices;
	public boolean supportFamilyScenario;
	public String helpUrl;
	public String idleView;
	public ArrayList<String> cfgSupportedLanguages;
	public String cfgDefaultLanguage;
	public String cfgRequestActivationNumberUrl;
	public String cfgForgotActivationNumberUrl;
	public String cfgForgotPinUrl;
	public String cfgForgotPinUrlHardware;
	public String cfgPinRegexp;
	public String cfgPukRegexp;
	public String cfgActivationRegexp;
	public String cfgWebPortalUrl;
	public String openOnLogoutUrl;
	public String showPinUnblockDialog;
	public boolean showLogoutButton;
	public boolean showDeleteAllUsers;
	public boolean mUsePushNotification;
	public boolean mUseDeviceNameSoftware = false;
	public boolean mUseDeviceNameHardware = false;
	public String maintenanceUrl;
	public boolean useQRCode; 
	public boolean useMessageSign; 
	public boolean useAutoLogin; 
	public boolean showReActivate; 
	public boolean useWebView;
	/**
	 * Compared with both and hardware in the cancel listener to decide whether to drop only the
	 * hardware link or exit the SDK.
	 */
	public CertificatePolicy cfgCertificatePolicy;
		
}
