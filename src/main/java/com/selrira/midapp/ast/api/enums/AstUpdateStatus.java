/*
 * Outcomes an update request can report: one success value, a cancellation, and several
 * invalid-input kinds.
 */
package com.selrira.midapp.ast.api.enums;

public enum AstUpdateStatus {

    OK,

    CANCELLED,

    INVALID_PARAMETER,


    INVALID_DEVICE,


    INVALID_STATE,

    INVALID_UPDATER,
}
