/*
 * A task that, when run, casts the inherited callback to DeviceSession and passes it a property's
 * name, raw byte value, type, owner, position and id. equals and hashCode use all six fields, and
 * the byte value is compared by content rather than by array identity.
 */
package unnamed;

import com.selrira.midapp.ast.api.enums.AstPropertyOwner;
import com.selrira.midapp.ast.api.enums.AstPropertyType;
import com.selrira.midapp.ast.sdk.comm.BaseTask;
import com.selrira.midapp.ast.sdk.comm.CommException;

import java.util.Arrays;

public final class SetPropertyValueCommand extends BaseTask
{
    private String name;

    private AstPropertyType type;

    private AstPropertyOwner owner;

    private byte[] value;

    private int position;

    private int id;

    public SetPropertyValueCommand(final String name, final byte[] value, final AstPropertyType type,
                                     final AstPropertyOwner owner, final int position, final int id)
    {
        this.name = name;
        this.value = value;
        this.type = type;
        this.position = position;
        this.id = id;
        this.owner = owner;
    }

    @Override
    public void execute() throws CommException {
        ((DeviceSession) callback).setProperty(name, value, type, owner, position, id);
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof SetPropertyValueCommand) {
            SetPropertyValueCommand command = (SetPropertyValueCommand) object;
            // The int and enum identity checks run first and the name is compared last with
            // equals, so name must be non-null on this side; Arrays.equals also treats two null
            // values as equal.
            return id == command.id
                && position == command.position
                && owner == command.owner
                && type == command.type
                && Arrays.equals(value, command.value)
                && name.equals(command.name);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = 17;
        // Multiplier 17 over the same six fields as equals, so equal commands hash equally; owner,
        // type and name must be non-null here, while Arrays.hashCode gives 0 for a null value.
        hash = 17 * hash + id;
        hash = 17 * hash + position;
        hash = 17 * hash + owner.hashCode();
        hash = 17 * hash + type.hashCode();
        hash = 17 * hash + Arrays.hashCode(value);
        hash = 17 * hash + name.hashCode();
        return hash;
    }
}
