/*
 * Task that makes a BluetoothDeviceConnection callback run discover; all instances are equal and
 * share one constant hash code.
 */
package unnamed;

import com.selrira.midapp.ast.sdk.comm.BaseTask;

public final class NoArgCommand extends BaseTask {
    @Override public final void execute() {
        ((BluetoothDeviceConnection) callback).discover();
    }

    @Override public final boolean equals(Object o) {
        return o instanceof NoArgCommand;
    }

    @Override public final int hashCode() {
        return 17;
    }
}
