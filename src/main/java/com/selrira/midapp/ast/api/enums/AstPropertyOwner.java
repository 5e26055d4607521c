/*
 * Maps integer owner codes to who a property belongs to, device 0, user 1, group 2;
 * findPropertyOwner returns null for any other code.
 */
package com.selrira.midapp.ast.api.enums;

public enum AstPropertyOwner {

    OWNER_DEVICE(0),

    OWNER_USER(1),


    OWNER_GROUP(2);


    public static AstPropertyOwner findPropertyOwner(int key) {
        for (final AstPropertyOwner ast : AstPropertyOwner.values()) {
            if (ast.getKey() == key) {
                return ast;
            }
        }
        return null;
    }


    public final int getKey() {
        return key;
    }


    AstPropertyOwner(int key) {
        this.key = key;
    }


    int key;

}
