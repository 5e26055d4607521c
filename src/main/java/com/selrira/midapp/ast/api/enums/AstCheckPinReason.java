/*
 * Pairs each constant with a fixed integer code; find scans values() in order and returns null for
 * any code not listed, such as 3.
 */
package com.selrira.midapp.ast.api.enums;

public enum AstCheckPinReason {

    SC_INVALID(0),
    SC_NEED_PUK_PIN(1),
    SC_NEED_PIN(2),
    SC_OK(15),
    SC_BLOCKED(16);

    AstCheckPinReason(int key) {
        this.key = key;
    }

    public static AstCheckPinReason find(int key) {
        for (final AstCheckPinReason ast : AstCheckPinReason.values()) {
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
