package unnamed;

/**
 * States of AppSdkSession, the software token's session with the SSMS.
 */
public enum SessionState {
    /**
     * Declared first, so it has ordinal 0 and sorts lowest.
     */
    UNINITIALIZED,
    AWAIT_LOGIN,
    AWAIT_APP_STARTUP,
    AWAIT_APP_REACTIVATION,
    AWAIT_APP_BINDING,
    AWAIT_ACTIVATION,
    AWAIT_DISCONNECT,
    AWAIT_ALERT,
    EXCHANGE_IN_ACTIVATION,
    EXCHANGE_IN_LOGIN,
    EXCHANGE_IN_REACTIVATION,
    RISKS_IN_ACTIVATION,
    RISKS_IN_LOGIN,
    FINAL_STATE
}
