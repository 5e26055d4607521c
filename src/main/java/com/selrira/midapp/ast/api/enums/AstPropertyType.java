/*
 * Maps integer codes 0 to 4 to property value types; findPropertyType scans values() linearly and
 * returns null for an unknown code, for example 5.
 */
package com.selrira.midapp.ast.api.enums;

public enum AstPropertyType {

    OCTETSTRING(0),

    INTEGER(1),

    BOOLEAN(2),

    UTF8STRING(3),


    DATE(4);


    public static AstPropertyType findPropertyType(int key) {
        for (final AstPropertyType ast : AstPropertyType.values()) {
            if (ast.getKey() == key) {
                return ast;
            }
        }
        return null;
    }


    public final int getKey() {
        return key;
    }


    AstPropertyType(int key) {
        this.key = key;
    }


    int key;

}
