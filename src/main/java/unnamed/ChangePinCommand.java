/*
 * A task that, when run, casts the inherited callback to DeviceSession and asks it to begin a PIN
 * change.
 */
package unnamed;

import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.sdk.comm.BaseTask;

public final class ChangePinCommand extends BaseTask
{
    private AstDeviceType deviceType;

    public ChangePinCommand(final AstDeviceType deviceType)
    {
        this.deviceType = deviceType;
    }

    @Override
    public void execute() {
        ((DeviceSession) callback).requestPinChange();
    }
}
