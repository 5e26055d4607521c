/*
 * Holds two ints for a DeviceSdkApi report: execute passes value to notifyReport. Both ints take
 * part in equals, hashCode and toString, so two commands with the same value but different codes
 * are distinct.
 */
package unnamed;

import com.selrira.midapp.ast.sdk.comm.BaseTask;

public final class CodeValueCommand extends BaseTask {
    private int code;
    private int value;

    public CodeValueCommand(int code, int value) {
        this.code = code;
        this.value = value;
    }

    @Override
    public final void execute() {
        DeviceSdkApi callback = ((DeviceSdkApi) this.callback);
        int code = this.code;
        callback.notifyReport(this.value);
    }

    @Override
    public final boolean equals(Object o) {
        boolean equal = false;
        if (o instanceof CodeValueCommand) {
            CodeValueCommand command = (CodeValueCommand) o;
            equal = code == command.code && value == command.value;
        }
        return equal;
    }

    @Override
    public final int hashCode() {
        // Same as 31 * (31 * 17 + code) + value; code 1 and value 2 give 31 * 528 + 2 = 16370.
        return 31 * (code + 527) + value;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName());
        // Prints e.g. "CodeValueCommand(1, 2)".
        sb.append("(").append(code).append(", ").append(value).append(")");
        return sb.toString();
    }
}
