/*
 * Bundles a status, two strings and two ints, and on execute hands them in one notifyLoginEnd call
 * to the DeviceSdkApi callback. equals and hashCode cover all five fields. The strings may be
 * null, but status must not be.
 */
package unnamed;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.comm.BaseTask;
import com.selrira.midapp.ast.sdk.comm.CommException;

public final class FullStatusCommand extends BaseTask {
    private AstStatus status;
    private String value;
    private String name;
    private int firstNumber;
    private int secondNumber;

    /**
     * Arguments arrive as name then value, and execute forwards them in that same order.
     */
    public FullStatusCommand(AstStatus status, String name, String value, int firstNumber, int secondNumber) {
        super();
        this.status = status;
        this.name = name;
        this.value = value;
        this.firstNumber = firstNumber;
        this.secondNumber = secondNumber;
    }

    public final void execute() throws CommException {
        ((DeviceSdkApi) callback).notifyLoginEnd(status, name, value, firstNumber, secondNumber);
    }

    public final boolean equals(Object o) {
        boolean equal = false;

        if (o instanceof FullStatusCommand) {
            FullStatusCommand command = (FullStatusCommand) o;
            // status is dereferenced directly, so a null status throws; the string fields are
            // compared null-safely.
            equal = status.equals(command.status) && (
                value == null ? command.value == null : value.equals(command.value)
            ) && (
                name == null ? command.name == null : name.equals(command.name)
            ) && firstNumber == command.firstNumber &&
                secondNumber == command.secondNumber;
        }
        return equal;
    }

    public final int hashCode() {
        // Starts from status hash + 527, then folds in name, value, firstNumber and secondNumber
        // with factor 31; null strings add 0 and overflow wraps silently.
        int hashCode = status.hashCode() + 17 * 31;
        hashCode = 31 * hashCode + (name == null ? 0 : name.hashCode());
        hashCode = 31 * hashCode + (value == null ? 0 : value.hashCode());
        hashCode = 31 * hashCode + firstNumber;
        return 31 * hashCode + secondNumber;
    }

    public final String toString() {
        // Field order differs from the constructor: value is printed last, e.g. "<super>(OK, n, 1,
        // 2, v)".
        StringBuilder sb = new StringBuilder(super.toString()).append("(");
        sb.append(status);
        sb.append(", ").append(name);
        sb.append(", ").append(firstNumber);
        sb.append(", ").append(secondNumber);
        sb.append(", ").append(value);
        sb.append(")");
        return sb.toString();
    }
}
