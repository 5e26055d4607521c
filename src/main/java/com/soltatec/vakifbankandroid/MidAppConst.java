/*
 * Holds the app's shared constants and nothing else: the preferences file name, the AppState and
 * AppTask enums, string keys for preferences and Bundles with their defaults, screen names,
 * numeric error, status and message codes, and tables for rendering display markup. Every
 * primitive and String here is a compile-time constant, so javac copies its value into each class
 * that reads it, and changing a value needs a rebuild of all those classes. The five display
 * arrays each hold 16 entries, so one index from 0 to 15 selects a matching entry in each.
 */
package com.soltatec.vakifbankandroid;

/**
 * Constants definition class.
 */
public class MidAppConst {

    /**
     * The name under which the app's preferences are stored; changing it makes earlier saved
     * settings unreachable under the new name.
     */
    public static final String PREFERENCES_NAME = "selrira_ast_demoapp";

    /**
     * Enum order is declaration order, so inserting or moving a constant changes ordinal() and
     * compareTo results for all constants after it.
     */
    public static enum AppState {
        OK, START, APP_DISPLAY_MESSAGE, HARDWARE_DISPLAY_MESSAGE, ACTIVATING, ACTIVATING_HARDWARE, APP_REGISTRATION_HARDWARE,
        ACTIVATE, ACTIVATE_HARDWARE, ACTIVATE_HARDWARE_FINISHED, ACTIVATE_SOFTWARE_FINISHED , SOFTWARE_PIN_UNBLOCK_FINISHED, SET_PIN_PUK, SET_PIN_PUK_FINISHED,
        SOFTWARE_DEVICE_NAME_FINISHED, DEVICE_NAME_FAILED, HARDWARE_DEVICE_NAME_FINISHED,
        CONNECTING, CONNECTION_LOST, LOGGING_OFF, LOGGED_IN, LOGIN, CHANGING_PIN,
        SOFTWARE_PIN_CHANGE_BEGIN, SOFTWARE_PIN_CHANGED, SOFTWARE_PIN_CHANGE_FAILED,
        HARDWARE_PIN_CHANGE_BEGIN, HARDWARE_PIN_CHANGED, HARDWARE_PIN_CHANGE_FAILED, UNBLOCK_PIN,
        UPDATE_AVAILABLE, UPDATE, UPDATE_NECESSARY, SENDING_TRANSACTION,
        ERROR, ALERT, CHANGING_DEVICE_NAME, LOADING_DEVICE_NAME, APP_CONFIG_FAILED
    }

    /**
     * Preference keys; each one pairs with a CFG_DEF_* default below, for example
     * CFG_PLAY_NOTIFICATION with CFG_DEF_PLAY_NOTIFICATION, and CFG_STATE with CFG_DEF_STATE.
     */
    public final static String CFG_VERSION = "VERSION", CFG_PLAY_NOTIFICATION = "PLAY_NOTIFICATION", CFG_STATE = "STATE", CFG_USERID = "USERID", CFG_CONFIG_BUNDLE = "CONFIG_BUNDLE";

    /**
     * Bundle keys; some share their text with other keys, such as BUNDLE_USERID and CFG_USERID,
     * which are both "USERID", so in the same Bundle or preferences object they address the same
     * entry.
     */
    public final static String BUNDLE_QUEUE_TYPE = "QUEUE_TYPE", BUNDLE_QUEUE_PRIORITY = "QUEUE_PRIORITY", BUNDLE_PROPERTY_TTL = "PROPERTY_TTL", BUNDLE_PROPERTY_FLAGS = "PROPERTY_FLAGS", BUNDLE_USERID_LIST = "USERID_LIST", BUNDLE_WHITELIST = "WHITELIST", BUNDLE_ACTIVATION_NUMBER = "ACTIVATION_NUMBER", BUNDLE_DEVICE_NAME = "DEVICE_NAME", BUNDLE_PIN = "PIN", BUNDLE_NEW_PIN = "NEW_PIN", BUNDLE_PIN_REENTER = "PIN_REENTER", BUNDLE_NEW_PIN_REENTER = "NEW_PIN_REENTER", BUNDLE_PUK = "PUK", BUNDLE_PUK_REENTER = "PUK_REENTER", BUNDLE_STATUS = "STATUS", BUNDLE_ERROR = "ERROR", BUNDLE_DEVICE = "DEVICE", BUNDLE_USERID = "USERID", BUNDLE_INFO_URL = "INFO_URL", BUNDLE_REASON = "REASON", BUNDLE_LOGIN_OTP = "LOGIN_OTP", BUNDLE_TIMEOUT = "TIMEOUT", BUNDLE_WEB_URL = "WEB_URL", BUNDLE_CERTIFICATE = "CERTIFICATE", BUNDLE_URL = "URL", BUNDLE_DISPLAY_DATA = "DISPLAY_DATA", BUNDLE_MESSAGE_TYPE = "MESSAGE_TYPE", BUNDLE_CURRENT_PIN = "CURRENT_PIN", BUNDLE_UPDATE_TYPE = "UPDATE_TYPE", BUNDLE_UPDATE_URL = "UPDATE_URL";
    /**
     * Further Bundle keys; only the string value matters, so two constants with equal text read
     * and write the same entry.
     */
    public final static String BUNDLE_HARDWARE_VERSION = "HARDWARE_VERSION", BUNDLE_CONNECTION_STATE = "CONNECTION_STATE", BUNDLE_AVAILABLE_DEVICES = "AVAILABLE_DEVICES", BUNDLE_RETRY_COUNTER = "RETRY_COUNTER", BUNDLE_RETRY_DELAY = "RETRY_DELAY", BUNDLE_ERROR_EVENT_ID = "ERROR_EVENT_ID", BUNDLE_CONFIRMATION_TYPE = "CONFIRMATION_TYPE", BUNDLE_EXPIRES_IN_SECONDS = "EXPIRES_IN_SECONDS";
    public final static String BUNDLE_AST_PROPERTY_KEY = "AST_PROPERTY_KEY", BUNDLE_AST_PROPERTY_DATA = "AST_PROPERTY_DATA", BUNDLE_CONFIG = "CONFIG", BUNDLE_SUBSYSTEM = "SUBSYSTEM", BUNDLE_AST_CONTEXT_TYPE = "AST_CONTEXT_TYPE", BUNDLE_AST_CHECK_PIN_REASON = "AST_CHECK_PIN_REASON";

    public final static boolean CFG_DEF_PLAY_NOTIFICATION = true;
    /**
     * CFG_DEF_STATE is empty, so a stored state that is turned back into an AppState with valueOf
     * would throw IllegalArgumentException unless the empty default is handled first.
     */
    public final static String CFG_DEF_STATE = "", CFG_DEF_VERSION = "0", CFG_DEF_USERID = "", CFG_DEF_ACTIVATION_NUMBER = "", CFG_DEF_PIN = "", CFG_DEF_PIN_REENTER = "", CFG_DEF_CONFIG_BUNDLE = "";
    /**
     * The trailing space is part of the default name, so comparing it with a trimmed string gives
     * no match.
     */
    public final static String CFG_DEF_HARDWARE_DEVICE_NAME = "mIDentity Air+ ", CFG_DEF_ACTIVATION_HARDWARE_NUMBER = "";

    /**
     * Screen names are plain strings, not class references, so renaming an activity class does not
     * update them.
     */
    public final static String ACTIVITY_NAME_START_ACTIVITY = "RalriRixAndroid", ACTIVITY_NAME_ENTER_PIN_ACTIVITY = "EnterPinActivity", ACTIVITY_NAME_TRANSACTION_ACTIVITY = "TransactionActivity", ACTIVITY_NAME_REACTIVATE_ACTIVITY = "ReactivateActivity", ACTIVITY_NAME_CHANGE_PIN_ACTIVITY = "ChangePinActivity", ACTIVITY_NAME_CONFIG_ACTIVITY = "ConfigActivity", ACTIVITY_NAME_DEVICE_NAME_ACTIVITY = "DeviceNameActivity";
    public final static String ACTIVITY_NAME_MESSAGE_SIGN_ACTIVITY = "MessageSignActivity", ACTIVITY_NAME_QR_LOGIN_ACTIVITY = "QrLoginActivity";
    public final static String ACTIVITY_NAME_WEB_VIEW_ACTIVITY = "WebViewActivity", ACTIVITY_NAME_LOGIN_ACTIVITY = "LoginActivity", ACTIVITY_NAME_DISPLAY_MESSAGE_ACTIVITY = "DisplayMessageActivity", ACTIVITY_NAME_ABOUT_ACTIVITY = "AboutActivity", ACTIVITY_NAME_UPDATE_ACTIVITY = "UpdateActivity", ACTIVITY_NAME_LICENCE_ACTIVITY = "LicenceActivity", ACTIVITY_NAME_BLOCKED_DEVICE_ACTIVITY = "BlockedDeviceActivity", ACTIVITY_NAME_MID_APP_WEB_VIEW = "MidAppWebView", ACTIVITY_NAME_MAINTENANCE_ACTIVITY = "MaintenanceActivity", ACTIVITY_NAME_PIN_BLOCKED_ACTIVITY = "PinBlockedActivity";


    /**
     * Menu, login and HARDWARE/SOFTWARE values use different numbering (MENU_SOFTWARE is 1 but
     * SOFTWARE is 0), so these ints cannot be used in place of one another.
     */
    public final static int MENU_DEFAULT = 0, MENU_SOFTWARE = 1, MENU_HARDWARE = 2;
    public final static String IDLE_WEB_VIEW = "WebView", IDLE_MESSAGE_SIGN = "MessageSign", IDLE_QR_LOGIN = "QrLogin";
    public final static int LOGGED_OUT = 0, LOGGED_IN_SOFTWARE = 1, LOGGED_IN_HARDWARE = 2;

    public final static int ID_DLG_CONNECTING = 1;

    public final static String SMARTPHONE = "SMARTPHONE", TABLET = "TABLET";

    /**
     * Input-check error codes run from 100 to 118, one per failed check.
     */
    public static final int EC_START = 100;
    public static final int EC_NO_PIN = 101;
    public static final int EC_NO_USERID = 102;
    public static final int EC_NO_NEW_PIN = 103;
    public static final int EC_NO_ACTIVATION_NUMBER = 104;
    public static final int EC_NO_PIN_REENTER = 105;
    public static final int EC_PINS_DO_NOT_MATCH = 106;
    public static final int EC_PINS_DIGITS = 107;
    public static final int EC_PIN_MIN_LENGTH = 108;
    public static final int EC_NEW_PIN_MIN_LENGTH = 109;
    public static final int EC_READ_CONFIG = 110;
    public static final int EC_NO_DEVICE_NAME = 111;
    public static final int EC_DEVICE_NAME_LENGTH = 112;
    public static final int EC_DEVICE_NAME_INVALID_PARAMETER = 113;
    public static final int EC_DEVICE_NAME_NOT_UNIQUE = 114;
    public static final int EC_WRONG_QR_CODE_FORMAT = 115;
    public static final int EC_NO_PUK = 116;
    public static final int EC_NO_PUK_REENTER = 117;
    public static final int EC_PUKS_DO_NOT_MATCH = 118;
    /**
     * The wrong-PIN and wrong-PUK codes sit outside the 100-118 block.
     */
    public static final int EC_WRONG_PIN = 2025;
    public static final int EC_WRONG_PUK = 2026;

    /**
     * Device name length bounds: a 2-character name is below the minimum of 3, and a 65-character
     * name is above the maximum of 64.
     */
    public static final int MIN_LENGTH_DEVICE_NAME = 3;
    public static final int MAX_LENGTH_DEVICE_NAME = 64;

    /**
     * Status codes go up in steps of 100, from 1000 to 1600.
     */
    public static final int EC_STATUS_LOGIN = 1000;
    public static final int EC_STATUS_PIN_REQUIRED = 1100;
    public static final int EC_STATUS_PIN_CHANGE = 1200;
    public static final int EC_STATUS_PIN_CHANGE_END = 1300;
    public static final int EC_STATUS_ACTIVATION = 1400;
    public static final int EC_STATUS_PIN_UNBLOCK = 1500;
    public static final int EC_UPDATE_WRONG_URL = 1600;

    /**
     * These small ERROR_* values reuse numbers also taken by MESSAGE_*, MSG_* and other groups
     * (ERROR_RESTART_APP and MSG_ERROR are both 1), so the int alone does not show which family it
     * belongs to.
     */
    public static final int ERROR_RESTART_APP = 1;
    public static final int ERROR_LOGIN_FAILED = 2;
    public static final int ERROR_RE_ACTIVATION_FAILED = 3;
    public static final int ERROR_PIN_CHANGE_FAILED = 4;
    public static final int ERROR_WEB_VIEW_URL_BLOCKED = 5;
    public static final int ERROR_DEVICE_NAME_FAILED = 6;
    public static final int ERROR_PIN_REQUIRED_FAILED = 7;
    public static final int ERROR_RESTART_ACTIVATION = 8;
    public static final int ERROR_USER_LOCKED = 9;
    public static final int ERROR_HARDWARE_PIN_BLOCKED = 10;
    public static final int ERROR_HARDWARE_CONNECTION_LOST = 11;
    public static final int ERROR_ACTIVATION_FAILED_USER_ID_ALREADY_EXISTS = 12;
    public static final int ERROR_MAINTENANCE_URL_WRONG = 14;

    /**
     * SDK exception codes fall in the 200s, apart from the 100s input-check codes.
     */
    public static final int EC_SDK_EXCEPTION_INIT = 200;
    public static final int EC_SDK_EXCEPTION_ACTIVATION = 201;
    public static final int EC_SDK_EXCEPTION_ACTIVATION_PIN = 202;
    public static final int EC_SDK_EXCEPTION_LOGIN = 203;
    public static final int EC_SDK_EXCEPTION_TRANSACTION = 204;
    public static final int EC_SDK_EXCEPTION_CHANGE_PIN = 206;
    public static final int EC_SDK_EXCEPTION_ENTER_PIN = 207;
    public static final int EC_SDK_NO_WEBVIEW = 208;
    public static final int EC_SDK_EXCEPTION_ACTIVATION_HARDWARE = 209;
    public static final int EC_SDK_EXCEPTION_TRANSPORT_PIN = 210;

    /**
     * Subsystem ids are paired with BUNDLE_SUBSYSTEM; the app uses 0 and the SDK uses 3.
     */
    public static final int SUBSYSTEM_APP = 0, SUBSYSTEM_SDK = 3;

    /**
     * SUCCESS and MSG_SUCCESS are both 0, so a zero result compares equal to either one.
     */
    public static final int SUCCESS = 0;
    public static final int MSG_SUCCESS = 0, MSG_ERROR = 1, MSG_ALERT = 2;

    /**
     * As with AppState, the order of declaration sets ordinal(), so reordering changes any logic
     * based on ordinals.
     */
    public static enum AppTask {
        ACTIVATE_HARDWARE, APP_REGISTRATION_HARDWARE, LOGIN, UPDATE, WEB_VIEW, MESSAGE_SIGN, QR_LOGIN, DEVICE_NAME, ENTER_PIN, TRANSACTION, DEFAULT_PAGE, LAST_VIEW, CHANGE_PIN, INFO, SETTINGS, LICENCE
    }

    /**
     * Debug defaults that stand beside the empty CFG_DEF_* values; the PIN and its re-entry are
     * equal, so a match check on these debug values passes.
     */
    public static final String DEBUG_CFG_DEF_USERID = "vs",
            DEBUG_CFG_DEF_PIN = "123456",
            DEBUG_CFG_DEF_PIN_REENTER = "123456",
            DEBUG_CFG_DEF_ACTIVATION_NUMBER = "37057938",
            DEBUG_CFG_DEF_ACTIVATION_HARDWARE_NUMBER = "37057938";

    public static final boolean DEBUG_CFG_DEF_PLAY_NOTIFICATION = true;
    public static final long CONNECTING_DIALOG_DELAY = 1000;
    /**
     * The counter's first delay is half its repeat period: 500 against 1000.
     */
    public static final long TRANSACTION_COUNTER_DELAY = 500, TRANSACTION_COUNTER_SCHEDULE = 1000;
    /**
     * Keys for reading a scan result and its type, and for passing the scan modes.
     */
    public static final String SCAN_RESULT = "SCAN_RESULT", SCAN_RESULT_TYPE = "SCAN_RESULT_TYPE", SCAN_MODES = "SCAN_MODES";

    /**
     * Message ids from 1 to 44 across these three declarations are all distinct, so any of them
     * can serve as a case label in one switch.
     */
    public static final int MESSAGE_ACTIVATION_BEGIN = 1, MESSAGE_ACTIVATION_END = 2, MESSAGE_LOGIN_BEGIN = 3, MESSAGE_LOGIN_END = 4, MESSAGE_TRANSACTION_BEGIN = 5, MESSAGE_TRANSACTION_END = 6, MESSAGE_SERVER_CONNECTION = 7, MESSAGE_DEVICE_CONNECTION = 8, MESSAGE_PIN_CHANGE_BEGIN = 9, MESSAGE_PIN_CHANGE_END = 10, MESSAGE_TRANSACTION_HARDWARE_BEGIN = 11, MESSAGE_TRANSACTION_HARDWARE_END = 12, MESSAGE_DISPLAY_MESSAGE = 13;
    public static final int MESSAGE_REACTIVATION_END = 14, MESSAGE_PIN_REQUIRED_BEGIN = 15, MESSAGE_PIN_REQUIRED_END = 16, MESSAGE_PROXY_AUTHENTICATION_BEGIN = 17, MESSAGE_PROXY_AUTHENTICATION_END = 18, MESSAGE_URL_BLOCKED = 19, MESSAGE_CERTIFICATE = 20, MESSAGE_EXIT = 21;
    public static final int MESSAGE_ON_PROPERTY_AVAILABLE = 22, MESSAGE_GET_PROPERTY_BEGIN = 23, MESSAGE_GET_PROPERTY_END = 24, MESSAGE_SET_PROPERTY_BEGIN = 25, MESSAGE_SET_PROPERTY_END = 26, MESSAGE_ON_HARDWARE_VERSION_AVAILABLE = 27, MESSAGE_ON_UPDATE_BEGIN = 28, MESSAGE_ON_UPDATE_INFORMATION_AVAILABLE = 29, MESSAGE_ON_OPEN_INFO_URL_END = 30, MESSAGE_ON_REPORT = 31, MESSAGE_APP_EXIT = 32, MESSAGE_ON_TRANSPORT_PIN_BEGIN = 33, MESSAGE_ON_TRANSPORT_PIN_END = 34, MESSAGE_PIN_UNBLOCK_BEGIN = 35, MESSAGE_PIN_UNBLOCK_END = 36, MESSAGE_TRANSACTION_BLOCK_BEGIN = 37, MESSAGE_TRANSACTION_BLOCK_END = 38, MESSAGE_ON_DETECT_HW_DEVICES_END = 39, MESSAGE_ON_DEACTIVATE_END = 40, MESSAGE_ON_CONNECT_HW_DEVICE_END = 41, MESSAGE_ON_DISCONNECT_HW_DEVICE_END = 42, MESSAGE_ON_INFO_HARDWARE_DISPLAY_MESSAGE_BEGIN = 43, MESSAGE_ON_INFO_HARDWARE_DISPLAY_MESSAGE_END = 44;
    /**
     * Queue types 1 to 3; each is paired with BUNDLE_QUEUE_TYPE.
     */
    public static final int MESSAGE_QUEUE_TYPE_PIN_REQUIRED = 1, MESSAGE_QUEUE_TYPE_TRANSACTION = 2, MESSAGE_QUEUE_TYPE_DISPLAY_MESSAGE = 3;
    /**
     * Within each pair, the hardware priority is one less than the software one: 1/2, 3/4 and
     * 9/10.
     */
    public static final int MESSAGE_PRIORITY_HARDWARE_TRANSACTION = 1, MESSAGE_PRIORITY_SOFTWARE_TRANSACTION = 2, MESSAGE_PRIORITY_HARDWARE_DISPLAY_MESSAGE = 3, MESSAGE_PRIORITY_SOFTWARE_DISPLAY_MESSAGE = 4, MESSAGE_PRIORITY_HARDWARE_PIN_CHANGE = 9, MESSAGE_PRIORITY_SOFTWARE_PIN_CHANGE = 10;

    /**
     * The push-notification tag ends with a colon, so it serves as a prefix joined to further
     * text.
     */
    public static final String PROPERTY_KEY_DEVICE_NAME = "KS.DeviceName", PROPERTY_KEY_PUSH_NOTIFICATION = "KS.pushNotificationToken", PROPERTY_KEY_PUSH_NOTIFICATION_TAG = "GCM:", PROPERTY_KEY_QR_CODE = "KS.qrcodeNonce";
    public static final String PROPERTY_KEY_DEVICE_SERIAL_NUMBER = "DEVICE_SERIAL_NUMBER", PROPERTY_KEY_DEVICE_HARDWARE_VERSION = "DEVICE_HARDWARE_VERSION", PROPERTY_KEY_CONTEXT_VIRTUAL_DEVICE = "VIRTUAL_DEVICE";
    public static final int HARDWARE = 1, SOFTWARE = 0;
    public static final int VIBRATION_DURATION = 500;

    /**
     * final fixes only the array reference; its elements can still be assigned, and such a write
     * is seen by every reader in the process.
     */
    public final static String[] FONT_FAMILY = {"arial.ttf", "agency fb.TTF", "baskerville old.TTF", "bell mt.TTF", "bodoni mt.TTF", "book antiqua.TTF", "calibri.ttf", "cambria.ttc", "centaur.TTF", "copperplate gothic mager.TTF", "courier new.ttf", "high tower text.TTF", "perpetua.TTF", "times new roman.ttf", "trebuchet ms.ttf", "verdana.ttf"};
    /**
     * The doubled backslash gives a literal backslash, so DISPLAY_NEW_LINE is the three characters
     * backslash, n, semicolon, not a newline; the line-break, font, size and colour markers have
     * no closing semicolon, unlike the others.
     */
    public final static String DISPLAY_NEW_LINE = "\\n;", DISPLAY_LINE_BREAK = "\\v", DISPLAY_FONT_FAMILY = "\\f", DISPLAY_FONT_SIZE = "\\s", DISPLAY_FONT_COLOR = "\\c", DISPLAY_BACKGROUND_COLOR = "\\C", DISPLAY_BOLD = "\\b;", DISPLAY_ITALIC = "\\i;", DISPLAY_BACKSLASH = "\\;";

    /**
     * Font size per index; for example index 1 gives 10 and index 2 gives 11, and all other
     * entries are 12.
     */
    public final static int[] DISPLAY_FONT_SIZES = {12, 10, 11, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12};
    /**
     * Index 0 gives 1, and any index k from 1 to 15 gives 2k; for example index 3 gives 6 and
     * index 15 gives 30.
     */
    public final static int[] DISPLAY_LINE_BREAKS = {1, 2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 22, 24, 26, 28, 30};
    /**
     * Android ARGB colour ints whose leading FF byte makes each colour opaque; hex literals above
     * 0x7FFFFFFF are stored as negative ints, which is expected.
     */
    public final static int[] DISPLAY_FONT_COLORS = {0xFF000000, 0xFF420000, 0xFF600000, 0xFF790000, 0xFF8B0000, 0xFF27529C, 0xFF384C80, 0xFF263357, 0xFF132F32, 0xFF336179, 0xFF466075, 0xFF1C2640, 0xFF878B8F, 0xFF696F75, 0xFF3B3F42, 0xFFFFFFFF};
    public final static int[] DISPLAY_BACKGROUND_COLORS = {0xFFFFFFFF, 0xFF83A4D9, 0xFF77BDD9, 0xFF04BFBF, 0xFFCEECF2, 0xFFEFEFEF, 0xFFDEDEDE, 0xFFCCCCCC, 0xFFBDCCCC, 0xFFA9CF54, 0xFF95CA6A, 0xFFF4F044, 0xFFF7D767, 0xFFE6BD4D, 0xFFE99F53, 0xFF000000};

    /**
     * Compile-time boolean switches; javac can drop branches guarded by them, so flipping one
     * needs a full rebuild.
     */
    public static final boolean TEST_HARDWARE = true;
    public static final boolean CONFIG_BUNDLES = true;

    /**
     * Activity result code 10 lies above Activity.RESULT_FIRST_USER, so it does not clash with
     * RESULT_OK or RESULT_CANCELED.
     */
    public final static int RESULT_CHANGE_VIEW = 10;
    /**
     * Length limits for the PIN, PUK, username and activation code, given by name in bytes.
     */
    public final static int MAX_LENGTH_PIN_BYTES = 32, MAX_LENGTH_PUK_BYTES = 32, MAX_LENGTH_USERNAME_BYTES = 64, MAX_LENGTH_ACTIVATIONCODE_BYTES = 32;

    /**
     * More screen names, kept in the same plain-string form as the earlier ACTIVITY_NAME_*
     * constants.
     */
    public final static String ACTIVITY_NAME_ACTIVATE_ACTIVITY = "ActivateActivity", ACTIVITY_NAME_ACTIVATE_HARDWARE_ACTIVITY = "ActivateHardwareActivity", ACTIVITY_NAME_ACTIVATE_PIN_ACTIVITY = "ActivatePinActivity", ACTIVITY_NAME_ACTIVATE_PUK_ACTIVITY = "ActivatePukActivity", ACTIVITY_NAME_HARDWARE_CONNECT_ACTIVITY = "HardwareConnectActivity", ACTIVITY_NAME_RICH_CLIENT_ACTIVITY = "RichClientActivity";
}
