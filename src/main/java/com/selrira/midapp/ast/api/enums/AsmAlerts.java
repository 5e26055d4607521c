package com.selrira.midapp.ast.api.enums;

/**
 * Alerts raised by the session protocols when a packet cannot be taken or sent. The keys are this
 * build's own; they are kept apart from the other error code ranges of the SDK.
 */
public enum AsmAlerts {
    /**
     * Keys run from 7001 to 7011 in declaration order, without gaps; use getKey for the number,
     * not ordinal().
     */
    PARSE_ERROR_MISSING_MAC(7001),
    PARSE_ERROR_UNSUPPORTED_COMMAND(7002),
    PARSE_ERROR_DUPLICATE_MESSAGE(7003),
    PARSE_ERROR_DECRYPT_DATA(7004),
    PARSE_ERROR_WRONG_DESTINATION(7005),
    PARSE_ERROR_UNSUPPORTED_STATUS(7006),
    PARSE_ERROR_MISSING_ENCRYPTION(7007),
    PARSE_ERROR_INVALID_PROTOCOL_VERSION(7008),
    ERROR_SSMS_MODEL_NOT_EXIST(7009),
    ENCODE_ERROR_MESSAGE_PACKING(7010),
    GENERAL_UNCAUGHT_EXCEPTION(7011);

    AsmAlerts(int key) {
        this.key = key;
    }

    public final int getKey() {
        return key;
    }

    int key;
}
