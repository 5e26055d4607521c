package unnamed;

/** 
 *  Error codes used to identify an error.
 */
public enum ErrorCode {

    /** Signature verification failed. */
    ERROR_SIGNATURE_VERIFICATION_FAILED(1006),

    /** Unsupported string encoding. */
    ERROR_UNSUPPORTED_STRING_ENCODING(1007),

    /** Negative retry count or retry interval. */
    ERROR_NEGATIVE_RETRY_CONNECT_SETTINGS(2010),

    /** Reading the SDK configuration failed. */
    READ_SDK_CONFIG_FAILED(3001),

    /** The message has an unsupported destination. */
    ERROR_WRONG_DESTINATION(3002),

    /** The message cannot be parsed. */
    ERROR_MESSAGE_PARSING_EXCEPTION(3003),

    /** Unchecked exception. */
    ERROR_UNCHECKED_EXCEPTION(9001);
    
    /**
     * Constructor for error code enumeration.
     * 
     * @param c
     *            code to define
     */
    private ErrorCode(int c) {
        // These numeric codes are what callers receive through getCode and pass into
        // CommException.
        this.code = c;
    }

    /**
     * The error code value.
     */
    private int code;

    /**
     * Return the code of the specific element.
     * 
     * @return value of the code
     */
    public int getCode() {
        return code;
    }
}
