/*
 * Task that asks a BluetoothDeviceConnection callback to read the listed information keys. Two
 * tasks are equal when their key lists are equal element by element in order, and the hash follows
 * the list, so identical requests compare and hash alike.
 */
package unnamed;

import com.selrira.midapp.ast.api.enums.AstInformationKey;
import com.selrira.midapp.ast.sdk.comm.BaseTask;
import com.selrira.midapp.ast.sdk.comm.CommException;

import java.util.ArrayList;

public final class InformationKeysCommand extends BaseTask {
    private final ArrayList<AstInformationKey> keys;

    public InformationKeysCommand(ArrayList<AstInformationKey> k) {
        keys = k;
    }

    /**
     * The callback held by the base task must be a BluetoothDeviceConnection, or the cast throws
     * ClassCastException.
     */
    @Override public final void execute() throws CommException {
        ((BluetoothDeviceConnection) callback).readInformation(keys);
    }

    @Override public final boolean equals(Object o) {
        if (!(o instanceof InformationKeysCommand)) {
            return false;
        }
        InformationKeysCommand other = (InformationKeysCommand) o;
        return keys.equals(other.keys);
    }

    @Override public final int hashCode() {
        return keys.hashCode();
    }

    /**
     * Produces the base text, then the keys in angle brackets, each followed by a space, e.g. "<A
     * B >".
     */
    @Override public final String toString() {
        StringBuilder sb = new StringBuilder(super.toString()).append("<");
        for (AstInformationKey k : keys) {
            sb.append(k).append(" ");
        }
        return sb.append(">").toString();
    }
}
