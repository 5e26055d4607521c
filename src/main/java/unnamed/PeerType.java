package unnamed;

/**
 * Keys of the capability records exchanged in CAPABILITIES (this build's numbers).
 */
public enum PeerType {
    AST(1),
    AST_DEVICE(2);

    /**
     * Changing a number changes the key sent on the wire for that record.
     */
    public final int code;

    PeerType(int code) {
        this.code = code;
    }

    public final int getCode() {
        return code;
    }
}
