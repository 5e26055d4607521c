/*
 * Maps integer codes 0 to 3 to confirmation types; find returns null for any code outside that
 * range.
 */
package com.selrira.midapp.ast.api.enums;

public enum AstConfirmationType {
    /**
     * Deprecated, but find(0) still resolves to this constant rather than null.
     */
    @Deprecated
    NO_CONFIRMATION(0),
    CONFIRMATION_REQUIRED(1),
    SPLIT_CONFIRMATION(2),
    HARDWARE_CONFIRMATION(3);

    AstConfirmationType(int key) {
        this.key = key;
    }

    static public AstConfirmationType find(int key) {
        for (final AstConfirmationType ast : AstConfirmationType.values()) {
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
