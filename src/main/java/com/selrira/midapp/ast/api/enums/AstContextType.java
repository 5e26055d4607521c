/*
 * Named context kinds; the constants carry no values beyond name and ordinal.
 */
package com.selrira.midapp.ast.api.enums;

public enum AstContextType {
    MIDENTITY_MINI,
    MIDENTITY_AIR,
    MIDENTITY_AIR_PLUS,

    VIRTUAL_DEVICE,

    SSMS,

    SYSTEM

}
