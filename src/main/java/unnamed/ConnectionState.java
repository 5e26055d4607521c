package unnamed;

/**
 * States of the Bluetooth link held by BluetoothDeviceConnection.
 */
public enum ConnectionState {
    UNINITIALIZED,
    CONNECTING,
    CONNECTED,
    UNCONNECTED,
    FINAL_STATE
}
