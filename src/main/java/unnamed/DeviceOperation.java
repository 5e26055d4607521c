package unnamed;

/**
 * What a RefKey asks a session to do when it ends: exit, make way for an update, or raise an
 * alert (page size and index then carry the sub-system and the error code).
 */
public enum DeviceOperation {
    DO_EXIT,
    DO_UPDATE,
    ALERT
}
