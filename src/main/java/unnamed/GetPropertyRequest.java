/*
 * A stateless task that calls requestGetProperty on the DeviceSession held by the inherited
 * callback; every instance equals every other and all share hash 17.
 */
package unnamed;

import com.selrira.midapp.ast.sdk.comm.BaseTask;

public final class GetPropertyRequest extends BaseTask
{

    @Override
    public void execute() {
        ((DeviceSession) callback).requestGetProperty();
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof GetPropertyRequest;
    }

    @Override
    public int hashCode() {
        int hash = 17;
        return hash;
    }
}
