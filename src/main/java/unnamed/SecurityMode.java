package unnamed;

/**
 * Whether a packet carries a 16-byte MAC after its data; bit 0 of header byte 2.
 */
public enum SecurityMode {
    /**
     * NO: the packet ends with its data and no MAC follows.
     */
    NO,
    MAC
}
