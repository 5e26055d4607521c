/*
 * A task that, when run, casts the inherited callback to DeviceSession and hands it a confirmation
 * and the PIN data as SecureChars.
 */
package unnamed;

import com.selrira.midapp.ast.api.enums.AstConfirmation;
import com.selrira.midapp.ast.sdk.comm.BaseTask;
import com.selrira.midapp.ast.sdk.comm.CommException;

public final class ConfirmPinCommand extends BaseTask {

    private AstConfirmation confirmation;

    private SecureChars data;

    public ConfirmPinCommand(AstConfirmation confirmation, SecureChars data) {
        this.confirmation = confirmation;
        this.data = data;
    }

    @Override
    public void execute() throws CommException {
        ((DeviceSession)callback).handlePinConfirmation(confirmation, data);
    }

    @Override
    public boolean equals(Object object) {
        // Two commands are equal when their confirmation and data are equal under their own
        // equals; both are dereferenced on this side, so they must be non-null here.
        if (object instanceof ConfirmPinCommand) {
            ConfirmPinCommand command = (ConfirmPinCommand)object;
            return confirmation.equals(command.confirmation)
                && data.equals(command.data);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = 17;
        // Uses the same two fields as equals, so equal commands hash equally; a null data adds 0.
        hash = 31 * hash + confirmation.hashCode();
        hash = 31 * hash + (data == null ? 0 : data.hashCode());
        return hash;
    }

    /**
     * Only the class name is printed, so the SecureChars never appears in the output.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
