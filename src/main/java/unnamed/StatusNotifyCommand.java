/*
 * Sends a status to the DeviceSdkApi callback through notifyHwDeviceConnected; equality and hash
 * depend on that status alone.
 */
package unnamed;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.comm.BaseTask;

public final class StatusNotifyCommand extends BaseTask {
    private AstStatus status;

    public StatusNotifyCommand(AstStatus status) {
        super();
        this.status = status;
    }

    public final void execute() {
        ((DeviceSdkApi) callback).notifyHwDeviceConnected(status);
    }

    public final boolean equals(Object o) {
        boolean equal;

        if (!(o instanceof StatusNotifyCommand)) equal = false;
        else {
            StatusNotifyCommand command = (StatusNotifyCommand) o;
            // A null status in the receiver throws NullPointerException; the argument's status may
            // be null.
            equal = status.equals(command.status);
        }
        return equal;
    }

    public final int hashCode() {
        // Status hash plus 527, matching equals, which also compares only the status.
        return status.hashCode() + 17 * 31;
    }

    public final String toString() {
        // Appends the status, e.g. "<super>(OK)".
        return super.toString() + "(" + status + ")";
    }
}
