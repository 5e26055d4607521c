package unnamed;

/**
 * Error codes of BidRequesterProtocol, sent with ErrorSource.BID_REQUESTER (this build's numbers).
 */
public enum BidRequesterErrorCode {
    /**
     * These numbers are separate from AppSdkErrorCode: ERROR_TLV_PARSER_ALERT is 3001 here but
     * 3005 there. The error source tells which table a number belongs to.
     */
    ERROR_ASM_MESSAGE_UNSUPPORTED_COMMAND(1001),
    ERROR_KEEP_ALIVE_INTERRUPTED(2001),
    ERROR_TLV_PARSER_ALERT(3001),
    ERROR_UNEXPECTED_COMMAND_STATUS_CLIENT_BID(4001);

    public final int code;

    BidRequesterErrorCode(int code) {
        this.code = code;
    }

    public final int getCode() {
        return code;
    }
}
