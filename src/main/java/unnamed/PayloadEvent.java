package unnamed;

import com.selrira.midapp.ast.sdk.comm.BaseTask;

/**
 * A task passing an update status payload to the SDK callback.
 */
public final class PayloadEvent extends BaseTask {

  /** The payload object. */
  private UpdateStatusKey payload;

  /**
   * Constructor.
   * 
   * @param payload The given payload object.
   */
  public PayloadEvent(final UpdateStatusKey payload) {
    this.payload = payload;
  }

  /**
   * The payload is passed on as the same reference; the callback receives the object held here.
   */
  @Override
  public final void execute() {
    ((DeviceSdkApi) this.callback).notifyDataAvailable(this.payload);
  }

  @Override
  public final boolean equals(final Object object) {
    boolean result = false;

    if (object instanceof PayloadEvent) {
      final PayloadEvent other = (PayloadEvent) object;
      // A null payload throws NullPointerException here, in hashCode, and in toString.
      result = this.payload.equals(other.payload);
    }

    return result;
  }

  @Override
  public final int hashCode() {
    return 17 * 31 + this.payload.hashCode();
  }

  @Override
  public final String toString() {
    // Only the update type of the payload is printed.
    return super.toString() + "(" + this.payload.updateType + ")";
  }
}
