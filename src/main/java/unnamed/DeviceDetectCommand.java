/*
 * Queued task that passes its detection text to the owning DeviceSession's onDeviceDetect when
 * run; commands with equal text compare equal and hash alike.
 */
package unnamed;

import com.selrira.midapp.ast.sdk.comm.BaseTask;
import com.selrira.midapp.ast.sdk.comm.CommException;

public final class DeviceDetectCommand extends BaseTask
{
    private final String text;
    
    public DeviceDetectCommand(final String aText)
    {
        this.text = aText;
    }
    
    @Override
    public final void execute() throws CommException {
        ((DeviceSession) callback).onDeviceDetect(text);
    }
    
    @Override
    public final boolean equals(final Object aObject)
    {
        if (!(aObject instanceof DeviceDetectCommand))
        {
            return false;
        }
        final DeviceDetectCommand other = (DeviceDetectCommand) aObject;
        return this.text.equals(other.text);
    }
    
    @Override
    public final int hashCode()
    {
        // The hash is 31 × 17 plus the text's hash. A null text makes both this method and equals
        // throw a NullPointerException.
        return 527 + this.text.hashCode();
    }
}
