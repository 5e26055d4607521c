/*
 * Sends a connection state to the DeviceSdkApi callback through notifyServerConnection. equals
 * compares the state by identity, and hashCode requires it to be non-null.
 */
package unnamed;

import com.selrira.midapp.ast.api.enums.AstConnectionState;
import com.selrira.midapp.ast.sdk.comm.BaseTask;

public final class ConnectionCommand extends BaseTask {
    private AstConnectionState connectionState;

    public ConnectionCommand(AstConnectionState astConnectionState) {
        super();
        connectionState = astConnectionState;
    }

    public final void execute() {
        ((DeviceSdkApi) callback).notifyServerConnection(connectionState);
    }

    public final boolean equals(Object o) {
        boolean equal = false;

        if (o instanceof ConnectionCommand) {
            ConnectionCommand command = (ConnectionCommand) o;
            // == compares identity, so only the same state instance counts as equal; two nulls are
            // also equal here.
            equal = connectionState == command.connectionState;
        }
        return equal;
    }

    public final int hashCode() {
        // Throws NullPointerException for a null state even though equals accepts it; otherwise
        // the state's hash plus 527.
        return connectionState.hashCode() + 17 * 31;
    }
}
