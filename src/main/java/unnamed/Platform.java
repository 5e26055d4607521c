package unnamed;

/**
 * The client platform sent as CLIENT_TYPE (this build's numbers).
 */
public enum Platform {
    ANDROID_ARM(1),
    ANDROID_X86(2);

    /**
     * The codes start at 1; no platform is coded as 0.
     */
    public final int code;

    Platform(int code) {
        this.code = code;
    }

    public final int getCode() {
        return code;
    }
}
