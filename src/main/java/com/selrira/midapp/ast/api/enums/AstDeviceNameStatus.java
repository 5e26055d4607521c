/*
 * Maps integer codes 0 to 3 to device-name statuses, two about the server and two about the local
 * cache; find returns null for any other code.
 */
package com.selrira.midapp.ast.api.enums;

public enum AstDeviceNameStatus {
    SET_ON_SERVER(0),
    NOT_SET_ON_SERVER(1),
    LOCALLY_CACHED(2),
    NOT_LOCALLY_CACHED(3);

    AstDeviceNameStatus(int key) {
        this.key = key;
    }

    static public AstDeviceNameStatus find(int key) {
        for (final AstDeviceNameStatus ast : AstDeviceNameStatus.values()) {
            if (ast.getKey() == key) {
                return ast;
            }
        }
        return null;
    }

    public final int getKey() {
        return key;
    }

    int key;
}
