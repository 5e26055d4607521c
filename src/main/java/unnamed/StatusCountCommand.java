/*
 * Sends a status and a counter to the DeviceSdkApi callback through notifyPinChangeStatus. equals
 * compares the status by identity and the count as an int.
 */
package unnamed;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.comm.BaseTask;

public final class StatusCountCommand extends BaseTask {
    //status field to transport status
    private AstStatus status;
    //count field to transport counter
    private int count;

    public StatusCountCommand(AstStatus status, int count) {
        super();
        this.status = status;
        this.count = count;
    }

    public final void execute() {
        ((DeviceSdkApi) callback).notifyPinChangeStatus(status, count);
    }

    public final boolean equals(Object o) {
        boolean equal = false;

        if (o instanceof StatusCountCommand) {
            StatusCountCommand command = (StatusCountCommand) o;
            // With == two null statuses count as equal, but hashCode would throw for them.
            equal = status == command.status && count == command.count;
        }
        return equal;
    }

    public final int hashCode() {
        // Uses factor 17: 17 * (status hash + 289) + count, so a status hash of 0 and count 2 give
        // 4915.
        return 17 * (status.hashCode() + 289) + count;
    }

    public final String toString() {
        // Prints with inner spaces, e.g. "<super>( OK, 2 )".
        return super.toString() + "( " + status + ", " + count + " )";
    }
}
