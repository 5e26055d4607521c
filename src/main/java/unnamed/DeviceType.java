package unnamed;

/**
 * Device types sent as DEVICE_TYPE (this build's number).
 */
public enum DeviceType {
    VIRTUAL_DEVICE(1);

    public final int code;

    DeviceType(int code) {
        this.code = code;
    }

    public final int getCode() {
        return code;
    }
}
