/*
 * Keys naming pieces of device and host information; the constants carry no extra values.
 */
package com.selrira.midapp.ast.api.enums;

public enum AstInformationKey {
    LOCAL_KS_DEVICE_NAME,
    DEVICE_SERIAL_NUMBER,
    DEVICE_FIRMWARE_VERSION,
    DEVICE_BLUETOOTH_VERSION,
    DEVICE_PRODUCT_ID,
    DEVICE_HARDWARE_VERSION,

    UNSUPPORTED_HOST_DEVICE;
}
