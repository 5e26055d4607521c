/*
 * Timer task that, when fired, logs code 160, marks the session as having requested a disconnect,
 * and then sends the device disconnect.
 */
package unnamed;

import com.selrira.midapp.ast.sdk.comm.CommException;
import java.util.TimerTask;

final class RetryTask extends TimerTask
{
    private DeviceSession session;
    
    RetryTask(final DeviceSession aClient)
    {
        super();
        session = aClient;
    }
    
    @Override
    public final void run()
    {
        try
        {
            Logger.LOG.beginThreadBlock(session.logTag).appendCode(160).newLine();
            // The flag is set before the send, so it is already true while sendDisconnectDevice
            // runs. A CommException from the send is only printed, and the flag stays set.
            session.disconnectRequested = true;
            session.sendDisconnectDevice();
        }
        catch (CommException e)
        {
            e.printStackTrace();
        }
    }
}
