package unnamed;

/**
 * Errors of the packet codec (ProtocolCodec, PacketHeader, TlvParser). Each is written to the log
 * when it is raised; the CodecException or EncodingException thrown with it carries the message.
 */
public enum CodecErrorCode {
    INPUTSTREAM_IS_NULL,
    CRYPTOGUARD_NOT_INITIALIZED,
    INVALID_COUNTER,
    MISSING_SESSIONKEY_DECRYPTOR,
    GENERAL_SECURITY_EXCEPTION,
    MISSING_SIGNATURE,
    INVALID_MAC_SIGNATURE,
    INVALID_DECRYPTED_CONTENT,
    INVALID_PARAMETER,
    WRONG_VERSION,
    IO_DATAPART,
    WRONG_LENGTH_ENC_SESSIONKEY,
    INVALID_DESTINATION,
    INVALID_SOURCE,
    WRITE_SESSIONKEY,
    WRITE_SIGNATURE,
    WRITE_DATAPART,
    EOF_SETUP_TRANSFERDATA,
    IO_SETUP_TRANSFERDATA,
    BUFFER_TOO_SMALL,
    TIMEOUT,
    PARSE_IOEXCEPTION,
    UNEXPECTED_EOF,
    IO_SESSIONKEY,
    IO_SIGNATURE,
    IO_TLV,
    EOF_TLV,
    IO_TLV_FIRSTBLOCK,
    TLV_INVALID_LENGTH,
    TLV_BOOLEAN_LENGTH,
    IO_TLV_VALUE,
    LENGTH_CAPABILITIES,
    IO_HEADER,
    INVALID_COMMANDSTATUS;

    /**
     * Writes this error's name to the log.
     */
    public final void report() {
        Logger.LOG.beginThreadBlock(CommonUtils.classSimpleName(CodecErrorCode.class)).appendEnum(this).newLine();
    }
}
