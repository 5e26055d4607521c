package com.selrira.midapp.ast.sdk.comm;

import com.selrira.midapp.ast.api.enums.AstDeviceType;

import java.util.concurrent.locks.ReentrantLock;

import unnamed.Platform;
import unnamed.SdkSettings;

/**
 * Read access to the settings shared by SDK components, plus the lock that guards them.
 */
public interface SdkConfig {

    ReentrantLock getLock();

    void setLock(ReentrantLock lock);

    String getLocale();

    byte[] getAppVersion();

    String getAppName();

    String getOsVersion();

    String getDeviceName();

    Platform getDeviceInfo();

    SdkSettings getSdkConfig();

    /**
     * Takes the loaded values from another instance; device type, error source and lock stay as
     * they are.
     */
    void copyFrom(CommSettings copyFrom);

    enum AuthMode {
        SOFTWARE, HARDWARE, BOTH;
    }

    AuthMode getAuthMode();

    int getRetryCount();

    int getRetryInterval();

    /**
     * Returns the configured value for timeout while waiting for answer from a busy server
     */
    int getServerBusyTimeout();

    /**
     * Returns the type of the device to be used by this SDK instance
     */
    AstDeviceType getDeviceType();

    /**
     * Returns device name usage configuration settings for current device type.
     */
    boolean isUseDeviceName();

}
