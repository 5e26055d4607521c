/*
 * Ends the session the task is delivered to: an app SDK session is terminated, a device session is
 * disconnected, and any other callback type makes execute throw a RuntimeException.
 */
package unnamed;

import com.selrira.midapp.ast.sdk.comm.BaseTask;
import com.selrira.midapp.ast.sdk.comm.CommException;

/**
 * Delegates a task that finishes the app SDK session or
 * disconnects the device session.
 */
public final class FinishAction extends BaseTask {

    @Override
    public void execute() throws CommException {
        if (callback instanceof AppSdkSession) {
            ((AppSdkSession) callback).terminate();
        } else if (callback instanceof DeviceSession) {
            ((DeviceSession) callback).disconnect();
        } else {
            throw new RuntimeException("Unsupported destinaition");
        }        
    }

    @Override
    public boolean equals(Object obj) {
        // The task holds no data, so every FinishAction equals every other and hashCode returns a
        // constant to match.
        return (obj instanceof FinishAction);
    }

    @Override
    public int hashCode() {
        return 17;
    }
}
