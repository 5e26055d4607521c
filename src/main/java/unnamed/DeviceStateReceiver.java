package unnamed;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes the Bluetooth device broadcasts for a BluetoothDeviceConnection: a supported device found
 * by discovery is added to the found devices, a device link coming up wakes a connect waiting for
 * it, and the connected device's link going down marks the connection lost.
 */
public class DeviceStateReceiver extends BroadcastReceiver {

    private final BluetoothDeviceConnection connection;

    public DeviceStateReceiver(BluetoothDeviceConnection connection) {
        this.connection = connection;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (device == null) {
            return;
        }
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            if (BluetoothDeviceConnection.isSupportedDevice(device)) {
                connection.discoveredDevices.add(device.getName());
            }
        } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            try {
                connection.connectLock.lock();
                connection.connectCondition.signal();
            } finally {
                connection.connectLock.unlock();
            }
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            if (device.equals(connection.connectedDevice)) {
                connection.onDisconnected();
            }
        }
    }
}
