/*
 * Task with no fields that calls endHardwareDisplay on the DeviceSdkApi callback; all instances
 * are equal and hash to 17.
 */
package unnamed;

import com.selrira.midapp.ast.sdk.comm.BaseTask;

public final class FinishCommand extends BaseTask {
    public final void execute() {
        ((DeviceSdkApi) callback).endHardwareDisplay();
    }

    public final boolean equals(Object o) {
        return o instanceof FinishCommand;
    }

    public final int hashCode() {
        return 17;
    }
}
