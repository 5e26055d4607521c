/*
 * Exposes property flag values as int constants: NONE is zero, and three more are read from
 * PropertyFlag when the class initializes, so they are not compile-time constants.
 */
package com.selrira.midapp.ast.api.enums;

import unnamed.PropertyFlag;

public final class AstPropertyFlags {

    public static final int NONE = 0;


    public static final int VALUE_ENCRYPTED = PropertyFlag.VALUE_ENCRYPTED.getValue();


    public static final int CONFIDENTIAL = PropertyFlag.CONFIDENTIAL.getValue();


    public static final int UNIQUE_TO_USER = PropertyFlag.UNIQUE_TO_USER.getValue();

}
