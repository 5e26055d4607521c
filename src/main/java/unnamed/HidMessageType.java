/*
 * Two HID message kinds; cloneValues returns a fresh copy of values().
 */
package unnamed;

public enum HidMessageType {
    HID_MESSAGE_TYPE_VENDOR_REQUEST, HID_MESSAGE_TYPE_ASM;

    public static HidMessageType[] cloneValues() {
        return values().clone();
    }
}
