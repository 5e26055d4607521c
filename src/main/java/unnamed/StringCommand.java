/*
 * Task carrying one string whose action depends on the callback. A BluetoothDeviceConnection sends
 * it as text, a VirtualDeviceHandler saves it as a preference, and any other callback leaves the
 * task doing nothing.
 */
package unnamed;

import com.selrira.midapp.ast.sdk.comm.BaseTask;
import com.selrira.midapp.ast.sdk.comm.CommException;

public final class StringCommand extends BaseTask {
    private String value;

    public StringCommand(String v) {
        value = v;
    }

    @Override public final void execute() throws CommException {
        if (callback instanceof BluetoothDeviceConnection) {
            ((BluetoothDeviceConnection) callback).sendText(value);
        } else if (callback instanceof VirtualDeviceHandler) {
            ((VirtualDeviceHandler) callback).savePreference(value);
        }
    }

    /**
     * Two null values count as equal; otherwise the values are compared with String.equals.
     */
    @Override public final boolean equals(Object other) {
        if (other instanceof StringCommand) {
            StringCommand that = (StringCommand) other;
            if (value == null) {
                return that.value == null;
            }
            return value.equals(that.value);
        }
        return false;
    }

    @Override public final int hashCode() {
        return value.hashCode();
    }
}
