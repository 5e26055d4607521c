/*
 * Vendor request commands sent to the device, each paired with the numeric request code that
 * getCode returns.
 */
package unnamed;

public enum VendorRequest {
    VR_GET_SERIAL_NUMBER(0x00),
    VR_GET_PRODUCT_ID(0x2C),
    VR_GET_CHALLENGE(0x5B),
    VR_SET_PARAMETER(0x5D),
    VR_GET_PARAMETER(0x5E),
    VR_GET_PARAMETER_LENGTH(0x5F),
    VR_CHECK_BATTERY(0x77);

    private int code;

    VendorRequest(int code)
    {
        this.code = code;
    }

    public final int getCode() {
        return code;
    }
}
