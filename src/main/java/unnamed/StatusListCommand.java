/*
 * Sends a status together with a list of header strings to the DeviceSdkApi callback through
 * notifyHwDevicesDetected. equals and hashCode use List semantics for the list. toString alone
 * tolerates a null list.
 */
package unnamed;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.comm.BaseTask;

import java.util.List;

public final class StatusListCommand extends BaseTask {
    private final AstStatus status;
    private final List<String> headerList;

    public StatusListCommand(AstStatus status, List<String> headerList) {
        super();
        this.status = status;
        // Keeps the caller's list reference; later changes to it show up in execute, equals and
        // hashCode.
        this.headerList = headerList;
    }

    public final void execute() {
        ((DeviceSdkApi) callback).notifyHwDevicesDetected(status, headerList);
    }

    public final boolean equals(Object o) {
        boolean equal = false;

        if (o instanceof StatusListCommand) {
            StatusListCommand command = (StatusListCommand) o;
            // Both status and headerList must be non-null in the receiver, or this throws.
            equal = status.equals(command.status) && headerList.equals(command.headerList);
        }
        return equal;
    }

    public final int hashCode() {
        // Starts from status hash + 527 and folds in the list hash with factor 31.
        int hashCode = status.hashCode() + 17 * 31;
        return 31 * hashCode + headerList.hashCode();
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder(super.toString());
        sb.append("(").append(status).append(", ");
        // A null list prints as "null", and ["a", "b"] prints as "<a><b>", giving e.g.
        // "<super>(OK, <a><b>)".
        if (headerList != null) {
            for (String header : headerList) {
                sb.append("<").append(header).append(">");
            }
        } else sb.append("null");
        sb.append(")");
        return sb.toString();
    }
}
