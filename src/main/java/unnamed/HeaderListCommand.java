/*
 * Sends a list of header strings to the DeviceSdkApi callback through notifyLoginBegin. equals and
 * hashCode use List semantics, so order and contents matter. The no-argument constructor supplies
 * an empty list.
 */
package unnamed;

import com.selrira.midapp.ast.sdk.comm.BaseTask;

import java.util.LinkedList;
import java.util.List;

public final class HeaderListCommand extends BaseTask {
    private final List<String> headerList;

    /**
     * Gives a non-null, empty list so that execute, equals, hashCode and toString work without
     * arguments.
     */
    public HeaderListCommand() {
        super();
        headerList = new LinkedList<>();
    }

    public HeaderListCommand(List<String> headerList) {
        super();
        // Keeps the caller's list reference; a null list makes equals, hashCode and toString throw
        // NullPointerException.
        this.headerList = headerList;
    }

    public final void execute() {
        ((DeviceSdkApi) callback).notifyLoginBegin(headerList);
    }

    public final boolean equals(Object o) {
        boolean equal;

        if (!(o instanceof HeaderListCommand)) equal = false;
        else {
            HeaderListCommand command = (HeaderListCommand) o;
            equal = headerList.equals(command.headerList);
        }
        return equal;
    }

    public final int hashCode() {
        return headerList.hashCode();
    }

    public final String toString() {
        // For ["a", "b"] the suffix is "< a b >", added after the inherited toString.
        StringBuilder sb = new StringBuilder("< ");
        for (String listElement : headerList) {
            sb.append(listElement).append(" ");
        }
        sb.append(">");
        return super.toString() + sb.toString();
    }
}
