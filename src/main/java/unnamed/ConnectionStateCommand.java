/*
 * Reports a device connection state to one of two callback kinds: a DeviceSdkApi gets
 * notifyDeviceConnection, anything else is treated as a DeviceSession and gets onDeviceConnection.
 */
package unnamed;

import com.selrira.midapp.ast.api.enums.AstConnectionState;
import com.selrira.midapp.ast.sdk.comm.BaseTask;

public final class ConnectionStateCommand extends BaseTask {
    private AstConnectionState connectionState;

    public ConnectionStateCommand(AstConnectionState connectionState) {
        this.connectionState = connectionState;
    }

    public final void execute() {
        // Any callback outside these two types fails the cast in the else branch.
        if (callback instanceof DeviceSdkApi) {
            ((DeviceSdkApi) callback).notifyDeviceConnection(connectionState);
        } else ((DeviceSession) callback).onDeviceConnection(connectionState);
    }

    public final boolean equals(Object o) {
        if (!(o instanceof ConnectionStateCommand)) return false;
        // connectionState must be non-null here and in hashCode, or NullPointerException is
        // thrown.
        return connectionState.equals(((ConnectionStateCommand) o).connectionState);
    }

    public final int hashCode() {
        return connectionState.hashCode() + 17 * 31;
    }

    public final String toString() {
        // Prints e.g. "ConnectionStateCommand(<state>)", using the state's own toString.
        return getClass().getSimpleName() + "(" + connectionState + ")";
    }
}
