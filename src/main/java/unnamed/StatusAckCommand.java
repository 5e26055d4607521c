/*
 * Sends a single status to the DeviceSdkApi callback through notifyPropertyWrite; equality and
 * hash come from the status alone.
 */
package unnamed;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.comm.BaseTask;

public final class StatusAckCommand extends BaseTask {
    private AstStatus status;

    public StatusAckCommand(AstStatus status) {
        super();
        this.status = status;
    }

    public final void execute() {
        ((DeviceSdkApi) callback).notifyPropertyWrite(status);
    }

    public final boolean equals(Object o) {
        boolean equal;

        if (!(o instanceof StatusAckCommand)) equal = false;
        else {
            StatusAckCommand command = (StatusAckCommand) o;
            // A null status in the receiver throws NullPointerException.
            equal = status.equals(command.status);
        }
        return equal;
    }

    public final int hashCode() {
        // Returns the status hash unchanged, which agrees with equals; a null status throws.
        return status.hashCode();
    }
}
