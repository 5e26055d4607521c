/*
 * Queues a RefKey command for the session set as this task's inherited callback, and delivers it
 * when executed. An AppSdkSession gets it through handleNativeMessage; any other callback is
 * treated as a DeviceSession and gets onDirection. Equality and hashing depend only on the wrapped
 * command.
 */
package unnamed;

import com.selrira.midapp.ast.sdk.comm.BaseTask;
import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.RefKey;

public final class CommandTask extends BaseTask
{

    private final RefKey command;

    public CommandTask( RefKey command )
    {
        this.command = command;
    }

    @Override
    public final void execute() throws CommException
    {
        // The else branch casts without a check, so it relies on every non-AppSdkSession callback
        // being a DeviceSession.
        if( callback instanceof AppSdkSession )
        {
            ( (AppSdkSession)callback ).handleNativeMessage( command );
        }
        else
        {
            ( (DeviceSession)callback ).onDirection( command );
        }
    }

    /**
     * Two tasks are equal when their commands are equal. A null or any non-CommandTask argument
     * fails the instanceof test and yields false.
     */
    public final boolean equals( Object object )
    {
        final boolean result;
        if( !( object instanceof CommandTask ) )
        {
            result = false;
        }
        else
        {
            CommandTask other = (CommandTask)object;
            result = command.equals( other.command );
        }
        return result;
    }

    /**
     * Built from the command's hash alone, so tasks that equals treats as equal hash alike.
     */
    public final int hashCode()
    {
        return 527 + command.hashCode();
    }

    public final String toString()
    {
        return super.toString() + "(" + command + ")";

    }

}
