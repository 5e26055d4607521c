package unnamed;

/**
 * Reasons of an ACTIVATIONCODE_DIALOG (ACTIVATION_DIALOG_REASON), this build's numbers.
 */
public enum AuthResult {
    /**
     * Numbers are set explicitly, so reordering the constants doesn't change a code.
     */
    OK(0),
    REGISTER_APP(1),
    PREVIOUS_CREDENTIALS_WRONG(2),
    MISMATCHED_USER(3);

    public final int code;

    AuthResult(int code) {
        this.code = code;
    }

    public final int getCode() {
        return code;
    }
}
