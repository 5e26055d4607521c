/*
 * Lists device kinds; isHardware returns true for every argument except VIRTUALDEVICE, null
 * included.
 */
package com.selrira.midapp.ast.api.enums;

public enum AstDeviceType {
    MIDENTITY,
    VIRTUALDEVICE;


    public static boolean isHardware(AstDeviceType deviceType) {
        return !(deviceType == VIRTUALDEVICE);
    }
}
