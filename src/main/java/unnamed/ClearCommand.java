/*
 * Task with no fields that calls beginHardwareDisplay on the DeviceSdkApi callback; all instances
 * are equal and hash to 17.
 */
package unnamed;

import com.selrira.midapp.ast.sdk.comm.BaseTask;

public final class ClearCommand extends BaseTask {
    public final void execute() {
        ((DeviceSdkApi) callback).beginHardwareDisplay();
    }

    public final boolean equals(Object o) {
        return o instanceof ClearCommand;
    }

    public final int hashCode() {
        return 17;
    }
}
