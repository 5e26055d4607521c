package unnamed;

/**
 * The commands of the AST protocol, with the two-byte command code written into header bytes 4
 * and 5, whether their data part is encrypted (the header flag) and whether they carry a MAC.
 * <p>
 * The vendor's command codes are not in the code: these are this build's own, grouped as links
 * with the SSMS (0x00xx to 0x002x) and between client and device (0x003x). The six messages of
 * the device's secure session with the SSMS are encrypted, as VirtualDeviceHandler sends them;
 * the app binding and startup messages, the bid and the device's SSMS messages carry a MAC.
 * Messages between client and device carry none by default: DeviceSession adds one for the
 * hardware token itself.
 */
public enum MessageType {
    /**
     * The groups leave gaps: 0x0009 to 0x000F, 0x0013 to 0x001F and 0x002B to 0x002F have no
     * command, so fromCode returns null for them.
     */
    EXCHANGE_CAPABILITIES(0x0001, false, SecurityMode.NO),
    DISCONNECT(0x0002, false, SecurityMode.NO),
    ALERT(0x0003, false, SecurityMode.NO),
    RESET(0x0004, false, SecurityMode.NO),
    POLL(0x0005, false, SecurityMode.NO),
    CLIENT_IDLE(0x0006, false, SecurityMode.NO),
    GIVE_DIRECTION(0x0007, false, SecurityMode.NO),
    CLIENT_BID(0x0008, false, SecurityMode.MAC),
    APP_STARTUP(0x0010, false, SecurityMode.MAC),
    APP_BINDING(0x0011, false, SecurityMode.MAC),
    APP_REACTIVATION(0x0012, false, SecurityMode.MAC),
    DEVICE_HELLO(0x0020, true, SecurityMode.MAC),
    SERVER_HELLO(0x0021, true, SecurityMode.MAC),
    DEVICE_SIGNATURE(0x0022, true, SecurityMode.MAC),
    TRANSACTION(0x0023, true, SecurityMode.MAC),
    /**
     * TRANSACTION_ACKNOWLEDGEMENT sits in the SSMS range but is neither encrypted nor MAC'd,
     * unlike the codes around it.
     */
    TRANSACTION_ACKNOWLEDGEMENT(0x0024, false, SecurityMode.NO),
    VERIFY_PIN(0x0025, true, SecurityMode.MAC),
    REGISTER_PIN(0x0026, true, SecurityMode.MAC),
    /**
     * PROXY_SERVER carries a MAC without encryption.
     */
    PROXY_SERVER(0x0027, false, SecurityMode.MAC),
    DISPLAY_MESSAGE(0x0028, false, SecurityMode.NO),
    GET_PROPERTY(0x0029, false, SecurityMode.NO),
    SET_PROPERTY(0x002A, false, SecurityMode.NO),
    START_DEVICE_HELLO(0x0030, false, SecurityMode.NO),
    GET_LOGIN_OTP(0x0031, false, SecurityMode.NO),
    REVERSE_BUFFER(0x0032, false, SecurityMode.NO),
    GET_CERTIFICATE(0x0033, false, SecurityMode.NO),
    EXCHANGE_PROPERTIES(0x0034, false, SecurityMode.NO),
    DEVICE_RESET(0x0035, false, SecurityMode.NO),
    CHECK_PIN(0x0036, false, SecurityMode.NO),
    CHANGE_PIN(0x0037, false, SecurityMode.NO),
    HANDLE_TRANSPORT_PIN(0x0038, false, SecurityMode.NO),
    LOAD_CERTIFICATE_CHAIN_LINK(0x0039, false, SecurityMode.NO),
    PIN_DIALOG(0x003A, false, SecurityMode.NO),
    DISPLAY_TRANSACTION_DIALOG(0x003B, false, SecurityMode.NO),
    DISPLAY_MESSAGE_DIALOG(0x003C, false, SecurityMode.NO),
    DISPLAY_MESSAGE_ACKNOWLEDGEMENT(0x003D, false, SecurityMode.NO),
    ACTIVATIONCODE_DIALOG(0x003E, false, SecurityMode.NO),
    PROXY_DEVICE(0x003F, false, SecurityMode.NO);

    /**
     * The code fills two header bytes, so it must stay within 0x0000 to 0xFFFF.
     */
    private final int code;
    private final boolean flag;
    private final SecurityMode securityMode;

    MessageType(int code, boolean flag, SecurityMode securityMode) {
        this.code = code;
        this.flag = flag;
        this.securityMode = securityMode;
    }

    public final int getCode() {
        return code;
    }

    /**
     * True when the data part of this command is encrypted.
     */
    public final boolean isFlag() {
        return flag;
    }

    public final SecurityMode getSecurityMode() {
        return securityMode;
    }

    /**
     * Returns null for a code no command has.
     */
    public static MessageType fromCode(int code) {
        // This is a linear scan over all constants; if two codes were ever equal, the one declared
        // first would win.
        for (MessageType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return null;
    }
}
