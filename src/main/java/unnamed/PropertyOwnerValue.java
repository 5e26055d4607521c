package unnamed;

/**
 * Property owners as the protocol codes them (PROPERTY_OWNER); the numbers are those of
 * AstPropertyOwner.
 */
public enum PropertyOwnerValue {
    OWNER_DEVICE(0),
    OWNER_USER(1),
    OWNER_GROUP(2);

    /**
     * The codes run from 0 to 2. Unlike PropertyTypeValue, this enum has no fromCode.
     */
    public final int code;

    PropertyOwnerValue(int code) {
        this.code = code;
    }

    public final int getCode() {
        return code;
    }
}
