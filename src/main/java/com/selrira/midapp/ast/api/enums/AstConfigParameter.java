/*
 * Pairs each configuration parameter constant with the string key used to name it, and resolves
 * such keys back to constants.
 */
package com.selrira.midapp.ast.api.enums;

public enum AstConfigParameter {

    WHITELIST("whitelist"),

    CONFIG_BUNDLE("configBundle"),

    USER_CREDENTIALS_PATH("userCredentialsPath"),

    CERTIFICATE_POLICY("certificatePolicy"),

    SERVER_BUSY_TIMEOUT("serverBusyTimeout"),

    CONNECTION_RETRY_COUNTER("connectionRetryCounter"),

    CONNECTION_RETRY_INTERVAL("connectionRetryInterval"),

    WEB_VIEW_ERROR_PAGE("webViewErrorPage"),

    USE_DEVICE_NAME_SOFTWARE("useDeviceNameSoftware"),

    USE_DEVICE_NAME_HARDWARE("useDeviceNameHardware"),

    /**
     * Unlike the other keys this one begins with an uppercase letter, and find must be given it
     * exactly that way.
     */
    WEB_VIEW_BASIC_AUTH("WebViewBasicAuth"),

    ALLOWED_HOST_DEVICES("allowedHostDevicesAndroid");


    /**
     * Uses equals, so matching is case-sensitive: "WebViewBasicAuth" matches but
     * "webViewBasicAuth" does not; a null or unknown key yields null.
     */
    static public AstConfigParameter find(final String key) {
        for (final AstConfigParameter ast : AstConfigParameter.values()) {
            if (ast.getKey().equals(key)) {
                return ast;
            }
        }
        return null;
    }


    AstConfigParameter(final String key) {
        this.key = key;
    }

    public final String getKey() {
        return key;
    }

    String key;

}
