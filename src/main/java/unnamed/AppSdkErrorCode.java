package unnamed;

/**
 * List of error codes which are being used in the app
 */
public enum AppSdkErrorCode {
    /**
     * No error occurred.
     */
    ERROR_NONE(0),

    /**
     * ASM message can not be processed.
     */
    ERROR_ASM_MESSAGE_UNSUPPORTED_COMMAND(1001),

    /**
     * Hashing the UDID failed.
     */
    ERROR_CRYPTO_UDID_HASHING_FAILED(1002),

    /**
     * Hashing the PIN failed.
     */
    ERROR_CRYPTO_PIN_HASHING_FAILED(1003),

    /**
     * Initialize CryptoGuard failed due to invalid key.
     */
    ERROR_CRYPTOGUARD_FAILED_INVALID_KEY(1008),

    /**
     * Initialize CryptoGuard failed due to unknown algorithm.
     */
    ERROR_CRYPTOGUARD_FAILED_NO_SUCH_ALGORITHM(1009),

    /**
     * Initialize CryptoGuard failed due to no such provider.
     */
    ERROR_CRYPTOGUARD_FAILED_NO_SUCH_PROVIDER(1010),

    /**
     * Initialize CryptoGuard failed due to no such padding.
     */
    ERROR_CRYPTOGUARD_FAILED_NO_SUCH_PADDING(1011),

    /**
     * Initialize CryptoGuard failed due to invalid key specification.
     */
    ERROR_CRYPTOGUARD_FAILED_INVALID_KEY_SPEC(1012),

    /**
     * Received unexpected command when app binding was started.
     */
    ERROR_UNEXPECTED_COMMAND_STATE_START_APP_BINDING(2000),

    /**
     * Received unexpected command when app startup was started.
     */
    ERROR_UNEXPECTED_COMMAND_STATE_START_APP_STARTUP(2001),

    /**
     * Received unexpected command when app reactivation was started.
     */
    ERROR_UNEXPECTED_COMMAND_STATE_START_APP_REACTIVATION(2002),

    /**
     * Received unexpected command in app startup state.
     */
    ERROR_UNEXPECTED_COMMAND_STATE_APP_STARTUP(2004),

    /**
     * Received unexpected command in app binding state.
     */
    ERROR_UNEXPECTED_COMMAND_STATE_APP_BINDING(2005),

    /**
     * Received unexpected command in app reactivation state.
     */
    ERROR_UNEXPECTED_COMMAND_STATE_APP_REACTIVATION(2006),

    /**
     * Received unexpected command in exchange capabilities state.
     */
    ERROR_UNEXPECTED_COMMAND_STATE_EXCHANGE_CAPABILITIES(2007),

    /**
     * Received unexpected command in set risks state.
     */
    ERROR_UNEXPECTED_COMMAND_STATE_SET_RISKS(2008),

    /**
     * Exchange capabilities returned an unexpected status.
     */
    ERROR_UNEXPECTED_COMMAND_STATUS_EXCHANGE_CAPABILITIES(2050),

    /**
     * App reactivation returned an unexpected status.
     */
    ERROR_UNEXPECTED_COMMAND_STATUS_APP_REACTIVATION(2051),

    /**
     * App binding returned an unexpected status.
     */
    ERROR_UNEXPECTED_COMMAND_STATUS_APP_BINDING(2052),

    /**
     * App startup returned an unexpected status.
     */
    ERROR_UNEXPECTED_COMMAND_STATUS_APP_STARTUP(2053),

    /**
     * Exchanged capabilities are inconsistent.
     */
    ERROR_EXCHANGE_CAPABILITIES_INCONSISTENT_CAPABILITIES(3001),

    /**
     * Failed to parse app binding TLV object.
     */
    ERROR_TLV_PARSER_APP_BINDING(3002),

    /**
     * Failed to parse exchange capabilities TLV object.
     */
    ERROR_TLV_PARSER_EXCHANGE_CAPABILITIES(3003),

    /**
     * Failed to parse app startup TLV object.
     */
    ERROR_TLV_PARSER_APP_STARTUP(3004),

    /**
     * Failed to parse alert TLV object.
     */
    ERROR_TLV_PARSER_ALERT(3005),

    /**
     * Failed to parse app reactivation TLV object.
     */
    ERROR_TLV_PARSER_REACTIVATION(3006),

    /**
     * Received invalid alert.
     */
    ERROR_MESSAGE_MODE_ALERT(3007),

    /**
     * Failed to create certificate request parameter for app binding.
     */
    ERROR_APP_BINDING_CREATE_CERTIFICATE_FAILED(4007),

    /**
     * Failed to parse app binding certificate.
     */
    ERROR_CHECK_APP_BINDING_CERTIFICATE_PARSING(4008),

    /**
     * Failed to read app binding certificate.
     */
    ERROR_CHECK_APP_BINDING_CERTIFICATE_READING(4009),

    /**
     * Wrong stored preference type of device name.
     */
    ERROR_DEVICE_NAME_WRONG_PREFERENCE_TYPE(5000);

    /**
     * Number of error code.
     */
    int code;

    /**
     * Constructor of enumeration to set the error code number.
     *
     * @param errorCode number of the error code
     */
    AppSdkErrorCode(int errorCode) {
        // Codes are grouped by area: 1xxx crypto, 2xxx state machine, 3xxx parsing, 4xxx binding
        // certificates, 5xxx preferences.
        this.code = errorCode;
    }

    /**
     * Get the error code number.
     *
     * @return get error code
     */
    public int getCode() {
        // The code is also package-visible as a field; this getter is the public access.
        return code;
    }
}
