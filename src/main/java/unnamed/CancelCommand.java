/*
 * Task with no fields that calls finishPinChange on the DeviceSdkApi callback; every instance
 * equals every other and hashes to 17.
 */
package unnamed;

import com.selrira.midapp.ast.sdk.comm.BaseTask;

public final class CancelCommand extends BaseTask {
    public final void execute() {
        ((DeviceSdkApi) callback).finishPinChange();
    }

    public final boolean equals(Object o) {
        return o instanceof CancelCommand;
    }

    public final int hashCode() {
        return 17;
    }
}
