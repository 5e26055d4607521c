/*
 * Task with no fields that calls completePendingRequest on the DeviceSdkApi callback; all
 * instances are equal and hash to 17.
 */
package unnamed;

import com.selrira.midapp.ast.sdk.comm.BaseTask;

public final class ConnectionResetCommand extends BaseTask {
    public final void execute() {
        ((DeviceSdkApi) callback).completePendingRequest();
    }

    public final boolean equals(Object o) {
        return o instanceof ConnectionResetCommand;
    }

    public final int hashCode() {
        return 17;
    }
}
