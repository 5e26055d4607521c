package unnamed;

/**
 * How the value of a TLV tag is decoded by TlvParser.
 */
public enum TlvType {
    INTEGER,
    OCTETSTRING,
    UTF8STRING,
    IA5STRING,
    /**
     * BOOLEAN: one byte, which TlvCodec.writeTlv writes as 1 or 0.
     */
    BOOLEAN
}
