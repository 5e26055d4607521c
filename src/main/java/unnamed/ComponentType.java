package unnamed;

/**
 * Component types used for native connection.
 */
public enum ComponentType {

    /**
     * App SDK software.
     */
    APP_SDK_SW(0),
    
    /**
     * Client software.
     */
    CLIENT_SW(1),

    /**
     * Bid requester software.
     */
    BID_REQUESTER_SW(2),

    /**
     * App SDK hardware.
     */
    APP_SDK_HW(3),

    /**
     * Client hardware.
     */
    CLIENT_HW(4),

    /**
     * Bid requester hardware.
     */
    BID_REQUESTER_HW(5),

    /**
     * AST channel.
     */
    AST_CHANNEL(6);
    
    /**
     * Constructor for component type enum.
     * 
     * @param c
     *            code of the enum element
     */
    ComponentType(int c) {
        // The code is the value passed to the native initialization call, for example CLIENT_SW
        // passes 1.
        this.code = c;
    }
    
    /**
     * The code for the enumeration element.
     */
    public int code;
}
