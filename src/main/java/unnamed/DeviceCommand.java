/*
 * Runs a battery check by casting the task's callback to a Bluetooth device connection; every
 * instance of this task counts as equal to every other.
 */
package unnamed;

import com.selrira.midapp.ast.sdk.comm.BaseTask;
import com.selrira.midapp.ast.sdk.comm.CommException;

public final class DeviceCommand extends BaseTask {
    @Override
    public final void execute() throws CommException {
        ((BluetoothDeviceConnection) callback).checkBattery();
    }

    @Override
    public final boolean equals(Object o) {
        // Equality depends only on type, so any two battery-check tasks match, and the constant
        // hash code keeps that consistent.
        return o instanceof DeviceCommand;
    }

    @Override
    public final int hashCode() {
        return 17;
    }
}
