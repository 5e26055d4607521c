package unnamed;

/**
 * Kinds of DISPLAY_MESSAGE_DIALOG (MESSAGE_TYPE), in the order of AstMessageType.
 */
public enum MessageKind {
    INFORMATION(0),
    WARNING(1),
    ERROR(2),
    DISPLAYED_ON_HARDWARE(3);

    public final int code;

    MessageKind(int code) {
        this.code = code;
    }

    public final int getCode() {
        return code;
    }

    /**
     * Returns null for a code no constant has.
     */
    public static MessageKind fromCode(int code) {
        // The first constant whose code matches is returned, so each code must stay unique.
        for (MessageKind value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        return null;
    }
}
