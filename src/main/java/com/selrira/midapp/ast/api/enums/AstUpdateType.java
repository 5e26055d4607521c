/*
 * Distinguishes the two targets an update can have, the client or the firmware.
 */
package com.selrira.midapp.ast.api.enums;

public enum AstUpdateType {
    CLIENT,

    FIRMWARE
}
