/*
 * Sends a context type, an information key and raw bytes to the DeviceSdkApi callback through
 * notifyInformation. equals compares all three fields, with the bytes compared by content, but the
 * hash depends on the bytes alone.
 */
package unnamed;

import com.selrira.midapp.ast.api.enums.AstContextType;
import com.selrira.midapp.ast.api.enums.AstInformationKey;
import com.selrira.midapp.ast.sdk.comm.BaseTask;

import java.util.Arrays;

public final class InformationCommand extends BaseTask {
    private final AstContextType contextType;
    private final AstInformationKey informationKey;
    private final byte[] data;

    public InformationCommand(AstContextType contextType, AstInformationKey informationKey, byte[] data) {
        super();
        this.contextType = contextType;
        this.informationKey = informationKey;
        // Stores the caller's array reference, so later changes to that array change what execute
        // delivers and how equals compares.
        this.data = data;
    }

    public final void execute() {
        ((DeviceSdkApi) callback).notifyInformation(contextType, informationKey, data);
    }

    public final boolean equals(Object o) {
        boolean equal = false;

        if (o instanceof InformationCommand) {
            InformationCommand command = (InformationCommand) o;
            // contextType and informationKey must be non-null or this throws; the byte arrays may
            // both be null and still match.
            equal = contextType.equals(command.contextType) &&
                informationKey.equals(command.informationKey) &&
                Arrays.equals(data, command.data);
        }
        return equal;
    }

    public final int hashCode() {
        // only the data contributes to the hash
        contextType.hashCode();
        informationKey.hashCode();
        return Arrays.hashCode(data);
    }
}
