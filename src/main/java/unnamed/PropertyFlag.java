package unnamed;

/**
 * Property flags (PROPERTY_FLAGS), one bit each so they combine with OR as AstPropertyFlags does.
 */
public enum PropertyFlag {
    VALUE_ENCRYPTED(0x01),
    UNIQUE_TO_USER(0x02),
    CONFIDENTIAL(0x04);

    /**
     * For example, VALUE_ENCRYPTED | CONFIDENTIAL gives 0x05, so each value must stay a distinct
     * single bit.
     */
    private final int value;

    PropertyFlag(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }
}
