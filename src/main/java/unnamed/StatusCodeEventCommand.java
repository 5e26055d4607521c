/*
 * Sends a status and an int code to the DeviceSdkApi callback through notifyPinRequiredEnd. equals
 * and hashCode follow the same pattern as the other status-and-code tasks.
 */
package unnamed;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.comm.BaseTask;

public final class StatusCodeEventCommand extends BaseTask {
    private AstStatus status;
    private int code;

    public StatusCodeEventCommand(AstStatus status, int code) {
        super();
        this.status = status;
        this.code = code;
    }

    public final void execute() {
        ((DeviceSdkApi) callback).notifyPinRequiredEnd(status, code);
    }

    public final boolean equals(Object o) {
        if (!(o instanceof StatusCodeEventCommand)) return false;
        // status must be non-null in the receiver; the code is compared as a plain int.
        return status.equals(((StatusCodeEventCommand) o).status) &&
            code == ((StatusCodeEventCommand) o).code;
    }

    public final int hashCode() {
        // 31 * (status hash + 527) + code; a null status throws.
        return (31 * (status.hashCode() + 527)) + code;
    }

    public final String toString() {
        // Prints code before status, e.g. "<super>(3, OK)", the reverse of the constructor order.
        return super.toString() + "(" + code + ", " + status + ")";
    }
}
