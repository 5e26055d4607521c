package unnamed;

import com.selrira.midapp.ast.api.enums.AstCheckPinReason;
import com.selrira.midapp.ast.sdk.comm.BaseTask;

/**
 * A task representing a PIN check signal.
 */
public final class PinCheckReasonEvent extends BaseTask {

  /** The reason for checking the PIN. */
  private AstCheckPinReason reason;

  /**
   * Constructor for PinCheckReasonEvent.
   * 
   * @param reason The given reason.
   */
  public PinCheckReasonEvent(final AstCheckPinReason reason) {
    this.reason = reason;
  }

  @Override
  public final void execute() {
    ((DeviceSdkApi) this.callback).checkPin(this.reason);
  }

  @Override
  public final boolean equals(final Object object) {
    boolean result = false;

    if (object instanceof PinCheckReasonEvent) {
      final PinCheckReasonEvent other = (PinCheckReasonEvent) object;
      // Enum constants are singletons, so reference comparison is enough. A null reason compares
      // equal, but hashCode throws on it.
      result = this.reason == other.reason;
    }

    return result;
  }

  @Override
  public final int hashCode() {
    // With a reason hash of h, this returns 527 + h.
    return 17 * 31 + this.reason.hashCode();
  }

  @Override
  public final String toString() {
    return this.getClass().getSimpleName() + "(" + this.reason + ")";
  }
}
