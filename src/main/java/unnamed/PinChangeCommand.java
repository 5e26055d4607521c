/*
 * A task that, when run, casts the inherited callback to DeviceSession and passes it a
 * confirmation and three SecureChars values for a PIN change.
 */
package unnamed;

import com.selrira.midapp.ast.api.enums.AstConfirmation;
import com.selrira.midapp.ast.sdk.comm.BaseTask;
import com.selrira.midapp.ast.sdk.comm.CommException;

public final class PinChangeCommand extends BaseTask {

    private AstConfirmation confirmation;

    private SecureChars first;

    private SecureChars third;

    private SecureChars second;

    /**
     * Arguments are taken as first, third, second and handed to handleChangePinConfirmation in
     * that same order, so swapping two SecureChars arguments here swaps them in the device call
     * too.
     */
    public PinChangeCommand(AstConfirmation confirmation, SecureChars first, SecureChars third, SecureChars second) {
        this.confirmation = confirmation;
        this.first = first;
        this.third = third;
        this.second = second;
    }

    @Override
    public void execute() throws CommException {
        ((DeviceSession)callback).handleChangePinConfirmation(confirmation, first, third, second);
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof PinChangeCommand) {
            PinChangeCommand command = (PinChangeCommand)object;
            // confirmation must be non-null. The three SecureChars fields may each be null and
            // only match null. hashCode combines fields in a different order, which still agrees
            // with equals.
            return confirmation.equals(command.confirmation)
                && (first == null ? command.first == null : first.equals(command.first))
                && (third == null ? command.third == null : third.equals(command.third))
                && (second == null ? command.second == null : second.equals(command.second));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // A null SecureChars field adds 0, in line with equals, which treats two nulls as equal.
        // Example start: 31 * 17 = 527 plus the confirmation's hash, and each later step
        // multiplies by 31 again.
        int hash = 17;
        hash = 31 * hash + confirmation.hashCode();
        hash = 31 * hash + (first == null ? 0 : first.hashCode());
        hash = 31 * hash + (second == null ? 0 : second.hashCode());
        hash = 31 * hash + (third == null ? 0 : third.hashCode());
        return hash;
    }
}
