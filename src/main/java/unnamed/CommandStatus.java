package unnamed;

/**
 * The status byte of a packet header (byte 6). OK is 0; the other numbers are this build's own,
 * the vendor's are not in the code.
 */
public enum CommandStatus {
    OK(0x00),
    USER_CANCEL(0x01),
    USER_CONFIRMATION_TIMEOUT(0x02),
    INVALID_PIN(0x03),
    INVALID_NEW_PIN_FORMAT(0x04),
    NEGATIVE_STATUS(0x05),
    TEXT_TOO_LONG(0x06),
    INVALID_KEY_LENGTH(0x07),
    PROPERTY_READ_ONLY(0x08),
    PROPERTY_NOT_EXISTS(0x09),
    NOT_UNIQUE(0x0A),
    NO_CERTIFICATE_FOUND(0x0B),
    UNKNOWN_VERSION(0x10),
    UNKNOWN_CLIENT_TYPE(0x11),
    UPDATE_AVAILABLE(0x12),
    UPDATE_NECESSARY(0x13),
    WRONG_CREDENTIALS(0x14),
    TEMPORARY_LOCKED(0x15),
    UNMAPPED_CERTIFICATE(0x16),
    APP_REGISTERED(0x17),
    INVALID_ACTIVATION_CODE(0x18),
    ACTIVATION_CODE_EXPIRED(0x19),
    ACTIVATION_SUCCESSFUL(0x1A);

    private final int code;

    CommandStatus(int code) {
        this.code = code;
    }

    public final int getCode() {
        return code;
    }

    /**
     * Returns null for a status byte no constant has.
     */
    public static CommandStatus fromCode(byte code) {
        for (CommandStatus status : values()) {
            if (status.code == (code & 0xFF)) {
                return status;
            }
        }
        return null;
    }
}
