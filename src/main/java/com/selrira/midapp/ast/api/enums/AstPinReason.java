/*
 * Maps integer codes 0 to 2 to the reasons a PIN is requested; find scans values() and returns
 * null for any other code.
 */
package com.selrira.midapp.ast.api.enums;

public enum AstPinReason {
	TRANSPORT_PIN(0),
	TRANSACTION(1),
	PREVIOUS_PIN_WRONG(2);

	AstPinReason(int key) {
		this.key = key;
	}

    static public AstPinReason find(int key) {
        for (final AstPinReason ast : AstPinReason.values()) {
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
