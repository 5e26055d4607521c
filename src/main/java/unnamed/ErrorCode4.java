package unnamed;

/**
 * Error codes of the AST channel (NativeChannel), this build's numbers.
 */
public enum ErrorCode4 {
    TRUSTED_CERTS_PEM_READ_ERROR(1001);

    public final int code;

    ErrorCode4(int code) {
        this.code = code;
    }

    public final int getCode() {
        return code;
    }
}
