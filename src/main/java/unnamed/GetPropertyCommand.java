/*
 * Queued task that asks the owning DeviceSession for a named property of a given owner. Equality
 * and the hash use both values, so two commands for the same name and owner are interchangeable.
 */
package unnamed;

import com.selrira.midapp.ast.api.enums.AstPropertyOwner;
import com.selrira.midapp.ast.sdk.comm.BaseTask;
import com.selrira.midapp.ast.sdk.comm.CommException;

public final class GetPropertyCommand extends BaseTask
{
    private String name;
    private AstPropertyOwner owner;
    
    public GetPropertyCommand(final String aName, final AstPropertyOwner aOwner)
    {
        this.name = aName;
        this.owner = aOwner;
    }
    
    @Override
    public final void execute() throws CommException
    {
        ((DeviceSession) callback).getProperty(name, owner);
    }
    
    @Override
    public final boolean equals(final Object aObject)
    {
        if (!(aObject instanceof GetPropertyCommand))
        {
            return false;
        }
        final GetPropertyCommand other = (GetPropertyCommand) aObject;
        return this.name.equals(other.name)
                && this.owner == other.owner;
    }
    
    @Override
    public final int hashCode()
    {
        // The result is 17 × (17 × 17 + name hash) + owner hash. A null name or owner throws here,
        // while equals compares owners by identity and so accepts a null owner.
        int hash = 17;
        hash = hash * 17 + this.name.hashCode();
        return 17 * hash + this.owner.hashCode();
    }
}
