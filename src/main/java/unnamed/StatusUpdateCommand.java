/*
 * Sends a status to the DeviceSdkApi callback through notifyPropertyEnd; equality and hash depend
 * on that status alone.
 */
package unnamed;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.comm.BaseTask;

public final class StatusUpdateCommand extends BaseTask {
    private AstStatus status;

    public StatusUpdateCommand(AstStatus status) {
        super();
        this.status = status;
    }

    public final void execute() {
        ((DeviceSdkApi) callback).notifyPropertyEnd(status);
    }

    public final boolean equals(Object o) {
        boolean equal;

        if (!(o instanceof StatusUpdateCommand)) equal = false;
        else {
            StatusUpdateCommand command = (StatusUpdateCommand) o;
            // A null status in the receiver throws NullPointerException.
            equal = status.equals(command.status);
        }
        return equal;
    }

    public final int hashCode() {
        // The plain status hash with no offset, which agrees with equals; a null status throws.
        return status.hashCode();
    }
}
