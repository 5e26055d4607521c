package unnamed;

/**
 * Told by a ByteChannel when its link to the device is lost.
 */
public interface TransportListener {
    /**
     * Has no argument, so each listener must know which channel it serves.
     */
    void onDisconnected();
}
