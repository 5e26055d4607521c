/*
 * Task that makes its BidRequesterProtocol callback request a bid. Every instance equals every
 * other and hashes to 17, so all poll commands count as one.
 */
package unnamed;

import com.selrira.midapp.ast.sdk.comm.BaseTask;
import com.selrira.midapp.ast.sdk.comm.CommException;

public final class PollCommand extends BaseTask
{
    @Override
    public final void execute() throws CommException
    {
        ((BidRequesterProtocol) callback).requestBid();
    }

    @Override
    public final boolean equals(Object aObject)
    {
        return aObject instanceof PollCommand;
    }

    @Override
    public final int hashCode()
    {
        return 17;
    }
}
