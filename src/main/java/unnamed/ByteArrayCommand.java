/*
 * Wraps a byte array in a task whose execute hands that array to the inherited callback, cast to
 * DeviceSdkApi, through notifyCertificate; the constructor keeps the caller's reference without
 * copying.
 */
package unnamed;

import java.util.Arrays;

import com.selrira.midapp.ast.sdk.comm.BaseTask;

public final class ByteArrayCommand extends BaseTask {
    private byte[] data;

    public ByteArrayCommand(byte[] data) {
        super();
        this.data = data;
    }

    public final void execute() {
        ((DeviceSdkApi) callback).notifyCertificate(data);
    }

    public final boolean equals(Object o) {
        if (!(o instanceof ByteArrayCommand)) return false;
        return Arrays.equals(data, ((ByteArrayCommand) o).data);
    }

    public final int hashCode() {
        // Content hash plus 527, so arrays that Arrays.equals treats as equal hash alike; a null
        // array gives 0 + 527 = 527.
        return Arrays.hashCode(data) + 17 * 31;
    }

    public final String toString() {
        return super.toString();
    }
}
