/*
 * Sends a message text and its type to the DeviceSdkApi callback through notifyDisplayMessage.
 * toString reports only the encoded length of the message, never its text.
 */
package unnamed;

import com.selrira.midapp.ast.api.enums.AstMessageType;
import com.selrira.midapp.ast.sdk.comm.BaseTask;

public final class MessageCommand extends BaseTask {
    private String message;
    private AstMessageType messageType;

    public MessageCommand(String message, AstMessageType astMessageType) {
        this.message = message;
        messageType = astMessageType;
    }

    public final void execute() {
        ((DeviceSdkApi) callback).notifyDisplayMessage(message, messageType);
    }

    public final boolean equals(Object o) {
        if (!(o instanceof MessageCommand)) return false;
        // Both fields must be non-null in the receiver here; hashCode tolerates a null message but
        // not a null type.
        return message.equals(((MessageCommand) o).message) && messageType.equals(((MessageCommand) o).messageType);
    }

    public final int hashCode() {
        int hash = 17;
        hash = 31 * hash + (message == null ? 0 : message.hashCode());
        hash = 31 * hash + messageType.hashCode();
        return hash;
    }

    public final String toString() {
        String message = this.message;
        // Length is measured with String.getBytes in the platform default charset, so "héllo"
        // counts 6 bytes under UTF-8. A null message counts 0.
        int numBytes = message == null || message.getBytes() == null ? 0 : this.message.getBytes().length;
        return super.toString() + "(<" + numBytes + " bytes>)";
    }
}
