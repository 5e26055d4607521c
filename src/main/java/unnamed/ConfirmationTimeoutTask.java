/*
 * Runs on a timer for one session: it logs under the session's tag, then picks its action from the
 * session's current state, and logs a second code if that action throws.
 */
package unnamed;

import com.selrira.midapp.ast.api.enums.AstConfirmation;

import java.util.TimerTask;

// Answers a pending transaction or PIN confirmation with TIMEOUT when the timer fires.
final class ConfirmationTimeoutTask extends TimerTask {

    private DeviceSdkApi session;

    ConfirmationTimeoutTask (DeviceSdkApi session) {
        this.session = session;
    }

    @Override
    public final void run() {
        try {
            Logger.LOG
                    .beginThreadBlock(session.logTag)
                    .appendCode(282)
                    .newLine();
            if (session.state == CommandState.TRANSACTION_BEGIN) {
                session.confirmTransaction(AstConfirmation.TIMEOUT, "TIMEOUT");
            } else if (session.state == CommandState.WAIT_FOR_DO_PIN_REQUIRED) {
                session.confirmPin(AstConfirmation.TIMEOUT, new SecureChars("Timeout".toCharArray()));
            } else {
                // Any state other than these two waiting states goes to the session's error
                // handling.
                session.handleErrorState();
            }
        } catch (Exception e) {
            // Exceptions are logged rather than rethrown, since one escaping run would stop the
            // Timer thread and cancel its later tasks.
            Logger.LOG
                    .beginThreadBlock(session.logTag)
                    .appendCode(283)
                    .newLine();
        }
    }

}
