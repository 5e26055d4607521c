package unnamed;

/**
 * Error codes of the AST channel (NativeChannel), this build's numbers.
 */
public enum ChannelErrorCode {
    TRUSTED_CERTS_PEM_READ_ERROR(1001);

    public final int code;

    ChannelErrorCode(int code) {
        this.code = code;
    }

    public final int getCode() {
        return code;
    }
}
