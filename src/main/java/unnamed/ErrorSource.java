package unnamed;

/**
 * The SDK part an error comes from: the first number of a CommException and the sub-system
 * reported through AstSdkListener.onAlert. The numbers are this build's own; where the app's
 * SdkErrors table shows which sub-system a group of codes belongs to (Bluetooth codes under 5,
 * libcurl results under 10, "busy" under 7, API parameter codes under 3, the native signature
 * check under 17), the same number is used here.
 */
public enum ErrorSource {
    ROUTER(1),
    VIRTUAL_DEVICE(2),
    SDK_API_MODEL(3),
    APP_SDK_MODEL(4),
    HARDWARE_DEVICE(5),
    CLIENT_MODEL(6),
    NATIVE_NB4(7),
    NATIVE_NB1(8),
    NATIVE_NB2(9),
    NATIVE_NB3(10),
    NATIVE_NB5(11),
    NATIVE_NB11(12),
    BID_REQUESTER(13),
    WEBVIEW_MODEL(14),
    NATIVE_SSMS_MODEL(17);

    public final int code;

    ErrorSource(int code) {
        this.code = code;
    }

    public final int getCode() {
        return code;
    }
}
