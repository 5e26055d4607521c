/*
 * Maps integer codes 0, 1 and 2 to confirmation outcomes; find scans values() linearly and returns
 * null for any other code.
 */
package com.selrira.midapp.ast.api.enums;

public enum AstConfirmation {
    OK(0),
    CANCEL(1),
    TIMEOUT(2);

    AstConfirmation(int key) {
        this.key = key;
    }

    static public AstConfirmation find(int key) {
        for (final AstConfirmation ast : AstConfirmation.values()) {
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
