package unnamed;

/**
 * Reasons of a PIN_DIALOG (PIN_DIALOG_REASON); DeviceSession reads 1 as a transaction and 2 as
 * a wrong previous PIN.
 */
public enum PinDialogReason {
    TRANSACTION_REQUIRES_PIN(1),
    PREVIOUS_PIN_WRONG(2);

    /**
     * No constant has code 0, and nothing here maps a code back to a constant.
     */
    public final int code;

    PinDialogReason(int code) {
        this.code = code;
    }

    public final int getCode() {
        return code;
    }
}
