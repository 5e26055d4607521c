/*
 * Holds application settings as plain fields, most of them strings even for on/off flags, with
 * getters and setters that neither validate nor parse anything. Unset String and object fields
 * read as null, and unset int fields read as 0. A separate list collects configuration error
 * messages through addError and removeError, and the nested AppEntries enum names the settings.
 * setWhitelist is the only setter that copies its argument.
 */
package com.selrira.midapp.astdemo.config;

import java.util.ArrayList;

public class App {
	private String idleView;

	/**
	 * These ints have no enforced range, so zero or negative values are stored as given.
	 */
	private int connectionRetryCounter;
	private int connectionRetryInterval;
	private String activationRegexp;
	private int appInactivityTimeout;
	private int serverBusyTimeout;

	/**
	 * A private copy of the array given to setWhitelist, but getWhitelist returns this array
	 * itself, so a caller who edits the returned array changes the stored whitelist.
	 */
	private String[] whitelist;

	/**
	 * null until setCertificatePolicy is called, and afterwards whatever value was passed in.
	 */
	private CertificatePolicy certificatePolicy;

	private String forgotPinUrl;
	private String forgotPinUrlHardware;
	private String forgotActivationNumberUrl;
	private String requestActivationNumberUrl;
	private String trustMessageSignUrl;
	private String maintenanceUrl;
	private String openOnLogoutUrl;

	/**
	 * Flags are stored as strings, not booleans, and this class never interprets them, so any
	 * text, including null, is accepted.
	 */
	private String showDeleteAllUsers;
	private String showLogoutButton;
	private String showPinUnblockDialog;
	private String allowedDevices;
	private String useWebView;
	private String useMessageSign;
	private String useAutoLogin;

	private String usePushNotification;
	private String useQRCode;
	private String useDeviceNameSoftware;
	private String useDeviceNameHardware;
	private String webPortalUrl;
	private String supportFamilyScenario;
	private String showReActivate;
	
	private String supportedLanguages;
	private String defaultLanguage;
	private String pinRegexp;
	private String pukRegexp;

	/**
	 * Error messages in the order they were added, with duplicates kept.
	 */
	private ArrayList<String>app_config_errors = new ArrayList<String>();

	public void addError(String error) {
		app_config_errors.add(error);
	}
	
	public void removeError(String error){
		// ArrayList.remove(Object) drops only the first equal entry, so after addError("x") twice,
		// one "x" remains; removing a message that is not present does nothing.
		app_config_errors.remove(error);
	}
	
	public ArrayList<String>getErrors(){
		// Returns the live list, not a copy, so changes made by the caller show up in later calls.
		return app_config_errors;
	}
	
	public String getIdleView() {
		return idleView;
	}

	public String getSupportFamilyScenario() {
		return supportFamilyScenario;
	}

	public String getUsePushNotification() {
		return usePushNotification;
	}

	public String getUseQRCode() {
		return useQRCode;
	}

	public String getUseAutoLogin() {
		return useAutoLogin;
	}

	public String getUseDeviceNameHardware() {
		return useDeviceNameHardware;
	}

	public String getUseDeviceNameSoftware() {
		return useDeviceNameSoftware;
	}

	public String getWebPortalUrl() {
		return webPortalUrl;
	}

	public int getConnectionRetryCounter() {
		return connectionRetryCounter;
	}

	public int getConnectionRetryInterval() {
		return connectionRetryInterval;
	}

	public int getAppInactivityTimeout() {
		return appInactivityTimeout;
	}

	public int getServerBusyTimeout() {
		return serverBusyTimeout;
	}

	public String[] getWhitelist() {
		return whitelist;
	}

	public CertificatePolicy getCertificatePolicy() {
		return certificatePolicy;
	}

	public String getForgotPinUrl() {
		return forgotPinUrl;
	}

	public String getForgotPinUrlHardware() {
		return forgotPinUrlHardware;
	}

	public String getForgotActivationNumberUrl() {
		return forgotActivationNumberUrl;
	}

	public String getRequestActivationNumberUrl() {
		return requestActivationNumberUrl;
	}

	public String getTrustMessageSignUrl() {
		return trustMessageSignUrl;
	}

	public String getPinRegexp() {
		return pinRegexp;
	}

	public String getPukRegexp() {
		return pukRegexp;
	}

	public void setSupportFamilyScenario(String supportFamilyScenario) {
		this.supportFamilyScenario = supportFamilyScenario;
	}

	public void setIdleView(String idleView) {
		this.idleView = idleView;
	}

	public void setPinRegexp(String pinRegexp) {
		this.pinRegexp = pinRegexp;
	}

	public void setPukRegexp(String pukRegexp) {
		this.pukRegexp = pukRegexp;
	}

	public void setUsePushNotification(String usePushNotification) {
		this.usePushNotification = usePushNotification;
	}

	public void setUseQRCode(String useQRCode) {
		this.useQRCode = useQRCode;
	}

	public void setUseAutoLogin(String useAutoLogin) {
		this.useAutoLogin = useAutoLogin;
	}

	public void setUseDeviceNameHardware(String useDeviceNameHardware) {
		this.useDeviceNameHardware = useDeviceNameHardware;
	}

	public void setUseDeviceNameSoftware(String useDeviceNameSoftware) {
		this.useDeviceNameSoftware = useDeviceNameSoftware;
	}

	public void setWebPortalUrl(String webPortalUrl) {
		this.webPortalUrl = webPortalUrl;
	}

	public void setConnectionRetryCounter(int connectionRetryCounter) {
		this.connectionRetryCounter = connectionRetryCounter;
	}

	public void setConnectionRetryInterval(int connectionRetryInterval) {
		this.connectionRetryInterval = connectionRetryInterval;
	}

	public void setAppInactivityTimeout(int appInactivityTimeout) {
		this.appInactivityTimeout = appInactivityTimeout;
	}

	public void setServerBusyTimeout(int serverBusyTimeout) {
		this.serverBusyTimeout = serverBusyTimeout;
	}

	public void setWhitelist(String[] whitelist) {
		// The argument must be non-null: its length is read before anything is assigned, so null
		// throws NullPointerException and the previous whitelist stays. arraycopy copies the
		// String references into a new array of the same length.
		this.whitelist = new String[whitelist.length];
		System.arraycopy(whitelist, 0, this.whitelist, 0, whitelist.length); 
	}

	public void setCertificatePolicy(CertificatePolicy certificatePolicy) {
		this.certificatePolicy = certificatePolicy;
	}

	public void setForgotPinUrl(String forgotPinUrl) {
		this.forgotPinUrl = forgotPinUrl;
	}

	public void setForgotPinUrlHardware(String forgotPinUrlHardware) {
		this.forgotPinUrlHardware = forgotPinUrlHardware;
	}

	public void setForgotActivationNumberUrl(String forgotActivationNumberUrl) {
		this.forgotActivationNumberUrl = forgotActivationNumberUrl;
	}

	public void setRequestActivationNumberUrl(String requestActivationNumberUrl) {
		this.requestActivationNumberUrl = requestActivationNumberUrl;
	}

	public void setTrustMessageSignUrl(String trustMessageSignUrl) {
		this.trustMessageSignUrl = trustMessageSignUrl;
	}

	public String getUseWebView() {
		return useWebView;
	}

	public void setUseWebView(String useWebView) {
		this.useWebView = useWebView;
	}

	public String getUseMessageSign() {
		return useMessageSign;
	}

	public void setUseMessageSign(String useMessageSign) {
		this.useMessageSign = useMessageSign;
	}

	public String getShowPinUnblockDialog() {
		return showPinUnblockDialog;
	}

	public void setShowPinUnblockDialog(String showPinUnblockDialog) {
		this.showPinUnblockDialog = showPinUnblockDialog;
	}

	public String getShowLogoutButton() {
		return showLogoutButton;
	}

	public void setShowLogoutButton(String showLogoutButton) {
		this.showLogoutButton = showLogoutButton;
	}

	public String getAllowedDevices() {
		return allowedDevices;
	}

	public void setAllowedDevices(String allowedDevices) {
		this.allowedDevices = allowedDevices;
	}

	/**
	 * The accessor name differs from its field: this pair reads and writes activationRegexp.
	 */
	public String getActivationCodeRegexp() {
		return activationRegexp;
	}

	public void setActivationCodeRegexp(String activationRegexp) {
		this.activationRegexp = activationRegexp;
	}

	public String getShowDeleteAllUsers() {
		return showDeleteAllUsers;
	}

	public void setShowDeleteAllUsers(String showDeleteAllUsers) {
		this.showDeleteAllUsers = showDeleteAllUsers;
	}

	public String getSupportedLanguages() {
		return supportedLanguages;
	}

	public void setSupportedLanguages(String supportedLanguages) {
		this.supportedLanguages = supportedLanguages;
	}

	/**
	 * Spelled with a lower-case a, while the field and the AppEntries constant are both
	 * showReActivate.
	 */
	public String getShowReactivate() {
		return showReActivate;
	}

	public void setShowReactivate(String showReactivate) {
		this.showReActivate = showReactivate;
	}

	public String getDefaultLanguage() {
		return defaultLanguage;
	}

	public void setDefaultLanguage(String defaultLanguage) {
		this.defaultLanguage = defaultLanguage;
	}

	public final String getMaintenanceUrl() {
		return maintenanceUrl;
	}

	public final void setMaintenanceUrl(String maintenanceUrl) {
		this.maintenanceUrl = maintenanceUrl;
	}

	public final String getOpenOnLogoutUrl() {
		return openOnLogoutUrl;
	}

	public final void setOpenOnLogoutUrl(String openOnLogoutUrl) {
		this.openOnLogoutUrl = openOnLogoutUrl;
	}

	/**
	 * Constant names do not all match the fields or accessors: allowedHostDevicesAndroid goes with
	 * allowedDevices, forgotActivationCodeUrl and requestActivationCodeUrl with the
	 * ActivationNumberUrl fields, showUnblockPinDialog with showPinUnblockDialog and
	 * maintenanceURL with maintenanceUrl, while PinRegexp, PukRegexp and ActivationCodeRegexp
	 * start with capitals. Any code that pairs these constants with setters has to spell each
	 * pairing out rather than match by name.
	 */
	public enum AppEntries {

	    useWebView,
        useMessageSign,
	    useAutoLogin,
	    supportFamilyScenario,
		useQRCode,
		usePushNotification,
		useDeviceNameSoftware,
		useDeviceNameHardware,
	    webPortalUrl,
	    connectionRetryCounter,
	    connectionRetryInterval,
	    allowedHostDevicesAndroid,
	    appInactivityTimeout,
	    serverBusyTimeout,
	    whitelist,
	    certificatePolicy,
	    forgotPinUrl,
	    forgotPinUrlHardware,
	    forgotActivationCodeUrl,
	    requestActivationCodeUrl,
	    trustMessageSignUrl,
	    PinRegexp,
	    PukRegexp,
        ActivationCodeRegexp,
        idleView,

        showUnblockPinDialog,
        showLogoutButton,
        showDeleteAllUsers,
        showReActivate,
        supportedLanguages,
        defaultLanguage,
        maintenanceURL,
        openOnLogoutUrl,
	}

}
