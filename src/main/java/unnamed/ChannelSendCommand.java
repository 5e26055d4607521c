/*
 * Passes a SecureChars channel and a string to the session bound as callback. An AppSdkSession
 * callback starts a login with both values. Any other callback is cast to DeviceSession and gets
 * only the channel. equals and hashCode both accept null fields.
 */
package unnamed;

import com.selrira.midapp.ast.sdk.comm.BaseTask;
import com.selrira.midapp.ast.sdk.comm.CommException;

public final class ChannelSendCommand extends BaseTask {
    private final SecureChars channel;
    private final String data;

    public ChannelSendCommand(SecureChars channel, String data) {
        this.channel = channel;
        this.data = data;
    }

    @Override
    public final void execute() throws CommException {
        // A callback that is neither AppSdkSession nor DeviceSession fails the cast in the else
        // branch with ClassCastException.
        if (callback instanceof AppSdkSession) {
            ((AppSdkSession) callback).startLogin(channel, data);
        } else {
            ((DeviceSession) callback).onCertificateAvailable(channel);
        }
    }

    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof ChannelSendCommand)) return false;
        return (channel == null
            ? ((ChannelSendCommand) o).channel == null
            : channel.equals(((ChannelSendCommand) o).channel)) && (
            data == null
                ? ((ChannelSendCommand) o).data == null
                : data.equals(((ChannelSendCommand) o).data)
        );
    }

    @Override
    public final int hashCode() {
        // Null-safe 17/31 hash that agrees with equals; with both fields null it gives 31 * (31 *
        // 17) = 16337.
        int result = 17;
        result = 31 * result + (channel == null ? 0 : channel.hashCode());
        result = 31 * result + (data == null ? 0 : data.hashCode());
        return result;
    }
}
