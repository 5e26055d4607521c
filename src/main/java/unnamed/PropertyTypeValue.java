package unnamed;

/**
 * Property value types as the protocol codes them (PROPERTY_TYPE); the numbers are those of
 * AstPropertyType.
 */
public enum PropertyTypeValue {
    OCTETSTRING(0),
    INTEGER(1),
    BOOLEAN(2),
    UTF8STRING(3),
    DATE(4);

    /**
     * The codes run from 0 to 4 without gaps. A new type needs an unused code, since fromCode
     * returns the first match.
     */
    public final int code;

    PropertyTypeValue(int code) {
        this.code = code;
    }

    public final int getCode() {
        return code;
    }

    /**
     * Returns null for a code no constant has.
     */
    public static PropertyTypeValue fromCode(int code) {
        for (PropertyTypeValue value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        return null;
    }
}
