/*
 * A stateless task that calls requestSetProperty on the DeviceSession held by the inherited
 * callback; every instance equals every other and all share hash 17.
 */
package unnamed;

import com.selrira.midapp.ast.sdk.comm.BaseTask;

public final class SetPropertyRequest extends BaseTask
{
    @Override
    public void execute() {
        ((DeviceSession) callback).requestSetProperty();
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof SetPropertyRequest;
    }

    @Override
    public int hashCode() {
        int hash = 17;
        return hash;
    }
}
