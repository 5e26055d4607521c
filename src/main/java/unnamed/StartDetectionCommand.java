/*
 * Queued task that calls startDetection on the owning DeviceSession. All instances are equal and
 * hash to 17, so they count as a single command.
 */
package unnamed;

import com.selrira.midapp.ast.sdk.comm.BaseTask;
import com.selrira.midapp.ast.sdk.comm.CommException;

public final class StartDetectionCommand extends BaseTask
{
    @Override
    public final void execute() throws CommException
    {
        ((DeviceSession) callback).startDetection();
    }
    
    @Override
    public final boolean equals(final Object aObject)
    {
        return aObject instanceof StartDetectionCommand;
    }
    
    @Override
    public final int hashCode()
    {
        return 17;
    }
}
