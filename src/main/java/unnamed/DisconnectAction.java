package unnamed;

import com.selrira.midapp.ast.sdk.comm.BaseTask;

/**
 * Delegates a task that disconnects the native connection.
 */
public final class DisconnectAction extends BaseTask {

    /**
     * The callback must be a NativeConnection, otherwise a ClassCastException is thrown.
     */
    @Override
    public void execute() {
        ((NativeConnection) callback).disconnect();
    }
}
