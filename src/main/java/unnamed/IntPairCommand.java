/*
 * Sends two ints to the DeviceSdkApi callback through notifyAlert; equality and hash depend on
 * both values in order.
 */
package unnamed;

import com.selrira.midapp.ast.sdk.comm.BaseTask;

public final class IntPairCommand extends BaseTask {
    private int firstValue;
    private int secondValue;

    public IntPairCommand(int value1, int value2) {
        super();
        firstValue = value1;
        secondValue = value2;
    }

    public final void execute() {
        ((DeviceSdkApi) callback).notifyAlert(firstValue, secondValue);
    }

    public final boolean equals(Object o) {
        if (!(o instanceof IntPairCommand)) return false;
        return firstValue == ((IntPairCommand) o).firstValue && secondValue == ((IntPairCommand) o).secondValue;
    }

    public final int hashCode() {
        // Same as 31 * (31 * 17 + firstValue) + secondValue; the pair (1, 2) gives 16370, and (2,
        // 1) gives 16400.
        return (31 * (firstValue + 527)) + secondValue;
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName());
        // Prints e.g. "IntPairCommand(1, 2)".
        sb.append("(").append(firstValue).append(", ").append(secondValue).append(")");
        return sb.toString();
    }
}
