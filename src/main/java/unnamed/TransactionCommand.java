/*
 * A task that, when run, casts the inherited callback to DeviceSession and passes it a
 * confirmation and the transaction message text.
 */
package unnamed;

import com.selrira.midapp.ast.api.enums.AstConfirmation;
import com.selrira.midapp.ast.sdk.comm.BaseTask;
import com.selrira.midapp.ast.sdk.comm.CommException;

public final class TransactionCommand extends BaseTask {

    private AstConfirmation confirmation;

    private String message;

    public TransactionCommand(AstConfirmation confirmation, String message) {
        this.confirmation = confirmation;
        this.message = message;
    }

    @Override
    public void execute() throws CommException {
        ((DeviceSession)callback).handleTransactionConfirmation(confirmation, message);
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof TransactionCommand) {
            TransactionCommand command = (TransactionCommand)object;
            // Both fields are dereferenced on this side, so equals and hashCode need a non-null
            // confirmation and message.
            return confirmation.equals(command.confirmation)
                && message.equals(command.message);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = 17;
        hash = 31 * hash + confirmation.hashCode();
        hash = 31 * hash + message.hashCode();
        return hash;
    }

    @Override
    public String toString() {
        // Only the class name is printed, so the message text stays out of any output.
        return getClass().getSimpleName();
    }
}
