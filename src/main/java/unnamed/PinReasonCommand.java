/*
 * Sends a device type and a PIN reason to the DeviceSdkApi callback through
 * notifyPinRequiredBegin. equals and hashCode need both fields non-null.
 */
package unnamed;

import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.api.enums.AstPinReason;
import com.selrira.midapp.ast.sdk.comm.BaseTask;

public final class PinReasonCommand extends BaseTask {
    private AstDeviceType deviceType;
    private AstPinReason pinReason;

    public PinReasonCommand(AstDeviceType deviceType, AstPinReason pinReason) {
        super();
        this.deviceType = deviceType;
        this.pinReason = pinReason;
    }

    public final void execute() {
        ((DeviceSdkApi) callback).notifyPinRequiredBegin(deviceType, pinReason);
    }

    public final boolean equals(Object o) {
        if (!(o instanceof PinReasonCommand)) return false;
        // Throws NullPointerException if either field of the receiver is null.
        return deviceType.equals(((PinReasonCommand) o).deviceType) &&
            pinReason.equals(((PinReasonCommand) o).pinReason);
    }

    public final int hashCode() {
        // Result is 31 * (527 + deviceType hash) + pinReason hash, so swapping which values are
        // involved changes the hash.
        int hashCode = 17 * 31;
        return 31 * (hashCode + deviceType.hashCode()) + pinReason.hashCode();
    }

    public final String toString() {
        // Prints only the class name, so instances with different fields look the same in logs.
        return getClass().getSimpleName();
    }
}
