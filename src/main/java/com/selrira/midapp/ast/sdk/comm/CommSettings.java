/*
 * Collects and validates the SDK's runtime settings. init checks and stores locale, app version
 * and app name; loadConfigParameters pulls typed values from the listener's app config;
 * loadDeviceInfo derives OS version and device name from Build and loads the SDK config file;
 * checkPermissions tests Android permissions. Each failure is reported to the listener on a new
 * ReportThread and returned as an AstStatus instead of being thrown. copyFrom takes over another
 * instance's settings but keeps this instance's device type, error source and lock.
 */
package com.selrira.midapp.ast.sdk.comm;

import android.content.pm.PackageManager;
import android.os.Build;

import com.selrira.midapp.ast.api.AstSdkListener;
import com.selrira.midapp.ast.api.enums.AstConfigParameter;
import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.api.enums.AstStatus;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

import org.xmlpull.v1.XmlPullParserException;

import unnamed.CommonUtils;
import unnamed.ConfigStorage;
import unnamed.ErrorSource;
import unnamed.Platform;
import unnamed.SdkErrorCode;
import unnamed.SdkSettings;

public final class CommSettings implements SdkConfig {

    // default is virtual device
    private final static AstDeviceType defaultDeviceType = AstDeviceType.VIRTUALDEVICE;

    /**
     * Set only by loadConfigParameters from the certificate policy string; checkPermissions uses
     * it to decide whether Bluetooth permissions are required.
     */
    private AuthMode          authMode;
    private String            appName;
    /**
     * init accepts exactly 6 bytes and stores the caller's array reference; equals and hashCode
     * treat it by content.
     */
    private byte[]            appVersion;
    /**
     * Built by loadDeviceInfo from Build.MANUFACTURER and Build.MODEL and shortened to at most 32
     * bytes in the default charset.
     */
    private String            deviceName;
    /**
     * Build.VERSION.RELEASE, cut by loadDeviceInfo to at most 32 chars.
     */
    private String            osVersion;
    /**
     * Loaded by loadConfigParameters; isUseDeviceName returns it for every device type except
     * VIRTUALDEVICE, null included.
     */
    private boolean           useDeviceNameHardware;
    /**
     * Loaded by loadConfigParameters; isUseDeviceName returns it only for VIRTUALDEVICE.
     */
    private boolean           useDeviceNameSoftware;

    /**
     * Taken unchecked from the SERVER_BUSY_TIMEOUT parameter, so zero or negative values pass
     * through.
     */
    private int               serverBusyTimeout;
    /**
     * Taken unchecked from CONNECTION_RETRY_COUNTER; no range is enforced here.
     */
    private int               retryCount;
    /**
     * Taken unchecked from CONNECTION_RETRY_INTERVAL; no range is enforced here.
     */
    private int               retryInterval;
    /**
     * Used as the code of each CommException this class builds; the device-type constructor leaves
     * it null.
     */
    private final ErrorSource errorType;

    /**
     * Source of app config parameters and target of error reports. Loaders and report dereference
     * it, so it must be set before they run.
     */
    private AstSdkListener    listener;

    /**
     * Always exactly two chars once init has succeeded; null before that.
     */
    private String            locale;
    private Platform          deviceInfo;
    private SdkSettings       sdkConfig;
    private final AstDeviceType  deviceType;

    /**
     * Only ever supplied through setLock. copyFrom leaves it alone, and it is otherwise used only
     * by the getter, equals and hashCode.
     */
    private ReentrantLock     lock;
    /**
     * Raw ALLOWED_HOST_DEVICES string, handed out unparsed by getAllowedHostDevices.
     */
    private String            allowedHostDevices;

    /**
     * Listener, error source and lock all start null here. setListener or copyFrom must supply a
     * listener before any loader or error report runs.
     */
    public CommSettings(final AstDeviceType deviceType) {
        this.listener = null;
        this.errorType = null;

        this.deviceType = deviceType;

        this.lock = null;
    }

    /**
     * The device type stays null here, so isUseDeviceName uses the hardware flag.
     */
    public CommSettings(final AstSdkListener listener, final ErrorSource errorSource) {
        // The lock is never assigned here and stays null until setLock.
        this.listener = listener;
        this.errorType = errorSource;

        this.deviceType = null;
    }

    /**
     * Gets one app config value from the listener and casts it to the requested type. A missing
     * value throws with errorNull's code as subCode; a value of another class throws with
     * errorType's code. The errorType parameter shadows the field, so this.errorType below is the
     * ErrorSource and errorType.getCode() is the parameter.
     */
    private final <T> T getConfigParameter(final Class<T> type, final AstConfigParameter key, final SdkErrorCode errorNull,
            final SdkErrorCode errorType) throws CommException {
        final Object param = this.listener.getAppConfigParameter(key);
        // object null if property was not set through bundle
        if (param == null) {
            throw new CommException(this.errorType, errorNull.getCode());
        }
        // The match is by class only, with no numeric conversion: a Long asked for as
        // Integer.class gives the type error.
        if (type.isInstance(param)) {
            return type.cast(param);
        }
        throw new CommException(this.errorType, errorType.getCode());
    }

    private final void report(final int code) {
        // A fresh thread per report lets the caller return its status at once while onReport runs
        // elsewhere.
        new ReportThread(code, this.listener).start();
    }

    /**
     * Parses the stored SDK config and requires both URLs and all four CA certificates. The first
     * missing item throws with its own sub-code, checked in the order written.
     */
    private final SdkSettings loadSdkConfig() throws CommException {
        final SdkSettings sdkSettings;
        // fail: parsing failed, IOException load failed
        try {
            sdkSettings = new SdkSettings(ConfigStorage.INSTANCE.readSdkConfig());
        } catch (final XmlPullParserException e) {
            throw new CommException(e, this.errorType, SdkErrorCode.SDK_CONFIG_PARSING_FAILED.getCode());
        } catch (final MalformedURLException e) {
            throw new CommException(e, this.errorType, SdkErrorCode.SDK_CONFIG_PARSING_FAILED.getCode());
        } catch (final IOException e) {
            throw new CommException(e, this.errorType, SdkErrorCode.SDK_CONFIG_IO_EXCEPTION.getCode());
        }

        // the basic URL must be set
        if (sdkSettings.getUrl() == null) {
            throw new CommException(this.errorType, SdkErrorCode.SDK_CONFIG_URL_IS_NULL.getCode());
        }

        // the secure URL must be set
        if (sdkSettings.getUrlSecure() == null) {
            throw new CommException(this.errorType, SdkErrorCode.SDK_CONFIG_SECURE_URL_IS_NULL.getCode());
        }
        if (sdkSettings.getCertificateSsmsCa() == null) {
            throw new CommException(this.errorType, SdkErrorCode.SDK_CONFIG_CERTIFICATE_CA_IS_NULL.getCode());
        }
        if (sdkSettings.getCertificateSsmsCaAsm() == null) {
            throw new CommException(this.errorType, SdkErrorCode.SDK_CONFIG_CERTIFICATE_CA_ASM_IS_NULL.getCode());
        }
        if (sdkSettings.getCertificateSsmsCaAsmCv() == null) {
            throw new CommException(this.errorType, SdkErrorCode.SDK_CONFIG_CERTIFICATE_CA_ASM_CV_IS_NULL.getCode());
        }
        if (sdkSettings.getCertificateSsmsCaCv() == null) {
            throw new CommException(this.errorType, SdkErrorCode.SDK_CONFIG_CERTIFICATE_CA_CV_IS_NULL.getCode());
        }
        return sdkSettings;
    }

    /**
     * Checks locale, then app version, then app name, and stops at the first failure with a report
     * and INVALID_PARAMETER. Fields are assigned only after every check passes, so a failed call
     * leaves earlier values unchanged.
     */
    public final AstStatus init(final String locale, final byte[] appVersion, final String appName) {
        if (locale == null) {
            report(SdkErrorCode.PARAM_LOCALE_IS_NULL.getCode());
            return AstStatus.INVALID_PARAMETER;
        }
        // Counts chars: "en" passes, while "eng" and "" fail.
        if (locale.length() != 2) {
            report(SdkErrorCode.PARAM_LOCALE_LENGTH.getCode());
            return AstStatus.INVALID_PARAMETER;
        }
        if (appVersion == null) {
            report(SdkErrorCode.PARAM_APP_VERSION_IS_NULL.getCode());
            return AstStatus.INVALID_PARAMETER;
        }
        if (appVersion.length != 6) {
            report(SdkErrorCode.PARAM_APP_VERSION_LENGTH.getCode());
            return AstStatus.INVALID_PARAMETER;
        }
        // Only null is rejected, so an empty name passes both this and the length check.
        if (appName == null) {
            report(SdkErrorCode.PARAM_APP_NAME_IS_EMPTY.getCode());
            return AstStatus.INVALID_PARAMETER;
        }
        try {
            // The limit is on UTF-8 bytes, not chars: 11 three-byte characters make 33 bytes and
            // are rejected though only 11 chars long.
            if (appName.getBytes("UTF-8").length > 32) {
                report(SdkErrorCode.PARAM_APP_NAME_TOO_LONG.getCode());
                return AstStatus.INVALID_PARAMETER;
            }
        } catch (final UnsupportedEncodingException e) {
            report(SdkErrorCode.UNSUPPORTED_STRING_ENCODING.getCode());
            return AstStatus.INVALID_PARAMETER;
        }

        this.appName = appName;
        this.locale = locale;
        this.appVersion = appVersion;
        return AstStatus.OK;
    }

    @Override
    public final ReentrantLock getLock() {
        return this.lock;
    }

    public final void setListener(final AstSdkListener listener) {
        this.listener = listener;
    }

    @Override
    public final void copyFrom(final CommSettings outerSettings) {
        this.appName = outerSettings.appName;
        this.appVersion = outerSettings.appVersion;
        this.authMode = outerSettings.authMode;
        this.deviceName = outerSettings.deviceName;
        this.osVersion = outerSettings.osVersion;
        this.deviceInfo = outerSettings.deviceInfo;
        this.retryCount = outerSettings.retryCount;
        this.retryInterval = outerSettings.retryInterval;
        this.listener = outerSettings.listener;
        this.locale = outerSettings.locale;
        this.sdkConfig = outerSettings.sdkConfig;
        this.serverBusyTimeout = outerSettings.serverBusyTimeout;
        this.useDeviceNameHardware = outerSettings.useDeviceNameHardware;
        this.useDeviceNameSoftware = outerSettings.useDeviceNameSoftware;
        this.allowedHostDevices = outerSettings.allowedHostDevices;
    }

    @Override
    public final void setLock(final ReentrantLock lock) {
        this.lock = lock;
    }

    @Override
    public final String getLocale() {
        return this.locale;
    }

    @Override
    public final byte[] getAppVersion() {
        return this.appVersion;
    }

    @Override
    public final String getAppName() {
        return this.appName;
    }

    @Override
    public final String getOsVersion() {
        return this.osVersion;
    }

    @Override
    public final boolean equals(final Object object) {
        // Covers every setting except allowedHostDevices; the listener is compared by identity and
        // appVersion by content. The string, enum, lock and object fields are dereferenced, so
        // both sides need init, loadConfigParameters, loadDeviceInfo and setLock to have filled
        // them.
        boolean ret = false;
        if (object instanceof CommSettings) {
            final CommSettings settings = (CommSettings) object;
            if (this.appName.equals(settings.appName) &&
                    Arrays.equals(this.appVersion, settings.appVersion) &&
                    this.authMode.equals(settings.authMode) &&
                    this.deviceName.equals(settings.deviceName) &&
                    this.osVersion.equals(settings.osVersion) &&
                    this.deviceInfo.equals(settings.deviceInfo) &&
                    this.retryCount == settings.retryCount &&
                    this.retryInterval == settings.retryInterval &&
                    this.deviceType == settings.deviceType &&
                    this.listener == settings.listener &&
                    this.locale.equals(settings.locale) &&
                    this.sdkConfig.equals(settings.sdkConfig) &&
                    this.serverBusyTimeout == settings.serverBusyTimeout &&
                    this.lock.equals(settings.lock) &&
                    this.errorType == settings.errorType &&
                    this.useDeviceNameHardware == settings.useDeviceNameHardware &&
                    this.useDeviceNameSoftware == settings.useDeviceNameSoftware) {
                ret = true;
            }
        }
        return ret;
    }

    @Override
    public final String getDeviceName() {
        return this.deviceName;
    }

    @Override
    public final Platform getDeviceInfo() {
        return this.deviceInfo;
    }

    @Override
    public final SdkSettings getSdkConfig() {
        return this.sdkConfig;
    }

    @Override
    public final int hashCode() {
        // Folds in the same fields as equals, so equal settings give equal hashes. Each step is
        // result = 31 * result + h, the first giving 31 * 17 + h = 527 + h.
        final int prime = 31;
        // use 17 as first object of result and 31 for multiplication between elements
        int result = 17;
        // Mixes in the fixed default type as well as the actual one. The device type, the error
        // source and the lock may be null, as the constructors and setLock leave them.
        result = prime * result + defaultDeviceType.hashCode();
        result = prime * result + this.appName.hashCode();
        result = prime * result + Arrays.hashCode(this.appVersion);
        result = prime * result + this.authMode.hashCode();
        result = prime * result + this.deviceName.hashCode();
        result = prime * result + this.osVersion.hashCode();
        result = prime * result + this.deviceInfo.hashCode();
        result = prime * result + this.retryCount;
        result = prime * result + this.retryInterval;
        result = prime * result + Objects.hashCode(this.deviceType);
        result = prime * result + this.listener.hashCode();
        result = prime * result + this.locale.hashCode();
        result = prime * result + this.sdkConfig.hashCode();
        result = prime * result + this.serverBusyTimeout;
        result = prime * result + Objects.hashCode(this.errorType);
        // Boolean hashes are 1231 for true and 1237 for false.
        result = prime * result + Boolean.valueOf(this.useDeviceNameHardware).hashCode();
        result = prime * result + Boolean.valueOf(this.useDeviceNameSoftware).hashCode();
        result = prime * result + Objects.hashCode(this.lock);
        return result;
    }

    @Override
    public final AuthMode getAuthMode() {
        return this.authMode;
    }

    @Override
    public final int getRetryCount() {
        return this.retryCount;
    }

    @Override
    public final int getRetryInterval() {
        return this.retryInterval;
    }

    @Override
    public final int getServerBusyTimeout() {
        return this.serverBusyTimeout;
    }

    @Override
    public final AstDeviceType getDeviceType() {
        return this.deviceType;
    }

    @Override
    public final boolean isUseDeviceName() {
        // Only VIRTUALDEVICE chooses the software flag; every other value chooses the hardware
        // flag.
        return this.deviceType == AstDeviceType.VIRTUALDEVICE ? this.useDeviceNameSoftware : this.useDeviceNameHardware;
    }

    /**
     * One-shot thread that delivers a single error code. It captures the listener when created, so
     * a later setListener does not redirect a report already started.
     */
    final class ReportThread extends Thread {

        private int            code;
        private AstSdkListener listener;

        public ReportThread(final int code, final AstSdkListener listener) {
            this.code = code;
            this.listener = listener;
        }

        // all cases will report Virtual Device
        @Override
        public final void run() {
            this.listener.onReport(defaultDeviceType, this.code);
        }
    }

    public final void loadConfigBundle() {
        // The value is cast to String without checks, so a value of another class throws
        // ClassCastException; null passes straight to setBasePath.
        final String configBundle = (String) this.listener.getAppConfigParameter(AstConfigParameter.CONFIG_BUNDLE);
        ConfigStorage.getInstance().setBasePath(configBundle);
    }

    /**
     * Reads seven parameters in a fixed order. The first missing or mistyped one stops the rest,
     * reports its sub-code and returns INVALID_PARAMETER; values read before it stay stored.
     * authMode is set only when all seven succeed.
     */
    public final AstStatus loadConfigParameters() {
        final String certificatePolicy;
        try {
            this.retryCount = getConfigParameter(Integer.class, AstConfigParameter.CONNECTION_RETRY_COUNTER,
                    SdkErrorCode.PARAM_CONNECTION_RETRY_COUNTER_IS_NULL, SdkErrorCode.PARAM_CONNECTION_RETRY_COUNTER_TYPE).intValue();
            this.retryInterval = getConfigParameter(Integer.class, AstConfigParameter.CONNECTION_RETRY_INTERVAL,
                    SdkErrorCode.PARAM_CONNECTION_RETRY_INTERVAL_IS_NULL, SdkErrorCode.PARAM_CONNECTION_RETRY_INTERVAL_TYPE).intValue();
            this.serverBusyTimeout = getConfigParameter(Integer.class, AstConfigParameter.SERVER_BUSY_TIMEOUT,
                    SdkErrorCode.PARAM_SERVER_BUSY_TIMEOUT_IS_NULL, SdkErrorCode.PARAM_SERVER_BUSY_TIMEOUT_TYPE).intValue();
            this.useDeviceNameHardware = getConfigParameter(Boolean.class, AstConfigParameter.USE_DEVICE_NAME_HARDWARE,
                    SdkErrorCode.PARAM_USE_DEVICE_NAME_HARDWARE_IS_NULL, SdkErrorCode.PARAM_USE_DEVICE_NAME_HARDWARE_TYPE).booleanValue();
            this.useDeviceNameSoftware = getConfigParameter(Boolean.class, AstConfigParameter.USE_DEVICE_NAME_SOFTWARE,
                    SdkErrorCode.PARAM_USE_DEVICE_NAME_SOFTWARE_IS_NULL, SdkErrorCode.PARAM_USE_DEVICE_NAME_SOFTWARE_TYPE).booleanValue();
            certificatePolicy = getConfigParameter(String.class, AstConfigParameter.CERTIFICATE_POLICY, SdkErrorCode.PARAM_CERTIFICATE_POLICY_IS_NULL,
                    SdkErrorCode.PARAM_CERTIFICATE_POLICY_TYPE);

            this.allowedHostDevices = getConfigParameter(String.class, AstConfigParameter.ALLOWED_HOST_DEVICES,
                    SdkErrorCode.PARAM_ALLOWED_HOST_DEVICES_IS_NULL, SdkErrorCode.PARAM_ALLOWED_HOST_DEVICES_TYPE);

        } catch (final CommException e) {
            report(e.subCode);
            return AstStatus.INVALID_PARAMETER;
        }

        // The match is exact and case-sensitive: only "software" and "hardware" pick a single
        // mode, and any other text such as "Hardware" or "both" falls to BOTH.
        if (certificatePolicy.equals("software")) {
            this.authMode = AuthMode.SOFTWARE;
        } else if (certificatePolicy.equals("hardware")) {
            this.authMode = AuthMode.HARDWARE;
        } else {
            this.authMode = AuthMode.BOTH;
        }

        return AstStatus.OK;
    }

    public final AstStatus loadDeviceInfo() {
        this.osVersion = Build.VERSION.RELEASE;
        // Cut by char count, not bytes, unlike the device name below.
        if (this.osVersion.length() > 32) {
            this.osVersion = this.osVersion.substring(0, 32);
        }

        final String deviceManufacturer = android.os.Build.MANUFACTURER;
        final String deviceModel = android.os.Build.MODEL;

        String localDeviceName;
        // When the model starts with the manufacturer, ignoring case, a colon is put after that
        // prefix instead of repeating the name. Manufacturer "ABC" with model "abc x1" gives "abc:
        // x1", capitalised below to "Abc: x1"; otherwise the result is "ABC: " plus the model.
        if (deviceModel.toLowerCase(Locale.ENGLISH).startsWith(deviceManufacturer.toLowerCase(Locale.ENGLISH))) {
            localDeviceName = deviceModel.substring(0, deviceManufacturer.length()) + ":" + deviceModel.substring(
                    deviceManufacturer.length(), deviceModel.length());
        } else {
            localDeviceName = deviceManufacturer + ": " + deviceModel;
        }
        if ((localDeviceName == null) || (localDeviceName.length() == 0)) {
            localDeviceName = "";
        } else {
            // Only the first char is upper-cased; the rest keeps its case.
            final char firstChar = localDeviceName.charAt(0);
            if (!Character.isUpperCase(firstChar)) {
                localDeviceName = Character.toUpperCase(firstChar) + localDeviceName.substring(1);
            }

            // shorten until it fits into 32 bytes
            while (localDeviceName.getBytes().length > 32) {
                // Drops one char per pass, measured in the platform default charset, not in UTF-8
                // as init measures the app name.
                localDeviceName = localDeviceName.substring(0, localDeviceName.length() - 1);
            }
        }

        this.deviceName = localDeviceName;

        this.deviceInfo = CommonUtils.currentPlatform();

        try {
            // Device name, OS version and platform stay set even if loading the config fails.
            this.sdkConfig = loadSdkConfig();
        } catch (final CommException e) {
            // Only this general code is reported; the specific sub-code inside the caught
            // exception is dropped.
            report(SdkErrorCode.ERROR_LOADING_SDK_CONFIG_FILE.getCode());
            return AstStatus.INTERNAL_ERROR;
        }

        return AstStatus.OK;
    }

    /**
     * Reports and returns an error if a required permission is missing.
     */
    public final AstStatus checkPermissions() {
        // Needs AppContext to hold a context, else getContext throws. With authMode still null,
        // neither Bluetooth check runs.
        final PackageManager pm = AppContext.INSTANCE.getContext().getPackageManager();
        final String packageName = AppContext.INSTANCE.getContext().getPackageName();

        AstStatus status = AstStatus.OK;

        // Bluetooth permissions are only checked when hardware authentication may be used
        if (this.authMode == AuthMode.BOTH || this.authMode == AuthMode.HARDWARE) {
            // A missing Bluetooth permission returns at once, so the storage permission is then
            // neither checked nor reported.
            if (pm.checkPermission("android.permission.BLUETOOTH", packageName) == PackageManager.PERMISSION_DENIED) {
                report(SdkErrorCode.ERROR_MISSING_BLUETOOTH_PERMISSION.getCode());
                return AstStatus.INTERNAL_ERROR;
            }
            if (pm.checkPermission("android.permission.BLUETOOTH_ADMIN", packageName) == PackageManager.PERMISSION_DENIED) {
                report(SdkErrorCode.ERROR_MISSING_BLUETOOTH_ADMIN_PERMISSION.getCode());
                return AstStatus.INTERNAL_ERROR;
            }
        }

        // WRITE_EXTERNAL_STORAGE PERMISSION
        if (pm.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE", packageName) == PackageManager.PERMISSION_DENIED) {
            report(SdkErrorCode.ERROR_MISSING_WRITE_EXTERNAL_STORAGE_PERMISSION.getCode());
            status = AstStatus.INTERNAL_ERROR;
        }

        return status;
    }

    /**
     * Returns the configured value of the field "allowedHostDevices".
     *
     * @return allowedHostDevices
     */
    public final String getAllowedHostDevices() {

        return this.allowedHostDevices;
    }

}
