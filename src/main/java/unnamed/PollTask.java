/*
 * Timer task that, each time the timer fires, logs code 141 and queues a new PollCommand on the
 * session's keepAlive queue.
 */
package unnamed;

import java.util.TimerTask;

final class PollTask extends TimerTask
{
    private DeviceSession session;
    
    PollTask(final DeviceSession aClient)
    {
        super();
        this.session = aClient;
    }
    
    @Override
    public final void run()
    {
        // Any exception is logged as code 142 and swallowed, because an exception escaping run
        // would cancel the java.util.Timer and stop later polls.
        try
        {
            Logger.LOG.beginThreadBlock(session.logTag).appendCode(141).newLine();
            session.keepAlive.addTask(new PollCommand());
        }
        catch (final Exception e)
        {
            Logger.LOG.beginThreadBlock(session.logTag).appendCode(142).newLine();
        }
    }
}
