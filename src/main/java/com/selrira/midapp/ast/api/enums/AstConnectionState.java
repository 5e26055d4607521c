/*
 * Maps integer connection-state codes to constants; the keys have gaps, so codes 1 and 3 fall
 * through find's linear scan and return null.
 */
package com.selrira.midapp.ast.api.enums;

public enum AstConnectionState {
    CONNECTED(0),
    DISCONNECTED(2),
    CONNECTION_LOST(4),
    RECONNECTED(5);

    AstConnectionState(int key) {
        this.key = key;
    }

    static public AstConnectionState find(int key) {
        for (final AstConnectionState ast : AstConnectionState.values()) {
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
