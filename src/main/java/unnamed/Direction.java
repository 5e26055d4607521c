package unnamed;

/**
 * Whether a packet asks (REQUEST) or answers (RESPONSE); bit 1 of header byte 2.
 */
public enum Direction {
    REQUEST,
    RESPONSE
}
