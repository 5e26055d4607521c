package com.selrira.midapp.ast.api;

import com.selrira.midapp.ast.api.enums.AstDeviceType;

/**
 * Update component returned by AstSdk.registerUpdate. Its results arrive at the AstUpdateListener
 * given there.
 */
public interface AstUpdate {
    /**
     * Opens the info URL of the update information reported for the device.
     */
    void doOpenInfoUrl(AstDeviceType deviceType);

    /**
     * Starts the update reported for the device.
     */
    void doStartUpdate(AstDeviceType deviceType);
}
