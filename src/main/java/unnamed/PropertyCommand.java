/*
 * Sends a status, raw bytes, a property type and an int to the DeviceSdkApi callback in one
 * notifyPropertyData call. equals covers all four fields, comparing the bytes by content and the
 * type by identity.
 */
package unnamed;

import com.selrira.midapp.ast.api.enums.AstPropertyType;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.comm.BaseTask;

import java.util.Arrays;

public final class PropertyCommand extends BaseTask {
    private AstStatus status;
    private byte[] data;
    private AstPropertyType propertyType;
    private int value;

    public PropertyCommand(AstStatus status, byte[] data, AstPropertyType propertyType, int value) {
        super();
        this.status = status;
        this.data = data;
        this.propertyType = propertyType;
        // The byte array reference is stored as given, not copied.
        this.value = value;
    }

    public final void execute() {
        ((DeviceSdkApi) callback).notifyPropertyData(status, data, propertyType, value);
    }

    public final boolean equals(Object o) {
        boolean equal = false;
        if (o instanceof PropertyCommand) {
            PropertyCommand command = (PropertyCommand) o;
            // Cheap int and identity checks run first. status.equals runs last and throws only
            // when every earlier check has passed and status is null.
            equal = value == command.value &&
                propertyType == command.propertyType &&
                Arrays.equals(data, command.data) &&
                status.equals(command.status);
        }
        return equal;
    }

    public final int hashCode() {
        int hashCode = 17;
        hashCode = 31 * hashCode + value;
        // Multiplies by 31 * 31 = 961 instead of 31; with value 0 this step gives 961 * 527 plus
        // the type hash. A null propertyType throws here, although equals accepts two nulls.
        hashCode = 31 * 31 * hashCode + propertyType.hashCode();
        hashCode = 31 * hashCode + Arrays.hashCode(data);
        hashCode = 31 * hashCode + status.hashCode();
        return hashCode;
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName());
        // Shows only the status, e.g. "PropertyCommand(OK)".
        sb.append("(").append(status).append(")");
        return sb.toString();
    }
}
