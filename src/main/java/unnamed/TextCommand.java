/*
 * Task that asks its BluetoothDeviceConnection callback to connect using the stored string;
 * equality and hashing depend on that string alone.
 */
package unnamed;

import com.selrira.midapp.ast.sdk.comm.BaseTask;
import com.selrira.midapp.ast.sdk.comm.CommException;

public final class TextCommand extends BaseTask {
    private final String value;

    public TextCommand(String v) {
        value = v;
    }

    @Override public final void execute() throws CommException {
        ((BluetoothDeviceConnection) callback).connect(value);
    }

    @Override public final boolean equals(Object o) {
        if (!(o instanceof TextCommand)) {
            return false;
        }
        TextCommand other = (TextCommand) o;
        return value.equals(other.value);
    }

    @Override public final int hashCode() {
        // Adds 527 to the string's hash, e.g. "a" (hash 97) gives 624.
        return value.hashCode() + 527;
    }

    @Override public final String toString() {
        return super.toString() + "(" + value + ")";
    }
}
