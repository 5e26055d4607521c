package unnamed;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.comm.BaseTask;

/**
 * A task passing a status to the SDK callback at the end of a transaction.
 */
public final class StatusEvent extends BaseTask {
  /**
   * The device status.
   * 
   * @see #StatusEvent(AstStatus)
   */
  private AstStatus status;

  /**
   * Instantiates a new status event.
   * 
   * @param status The given status.
   */
  public StatusEvent(final AstStatus status) {
    this.status = status;
  }

  @Override
  public final void execute() {
    ((DeviceSdkApi) this.callback).notifyTransactionEnd(this.status);
  }

  @Override
  public final boolean equals(final Object object) {
    // Throws NullPointerException if this status is null. A null status on the other event simply
    // yields false.
    return object instanceof StatusEvent ? this.status.equals(((StatusEvent) object).status) : false;
  }

  @Override
  public final int hashCode() {
    return 17 * 31 + this.status.hashCode();
  }

  /**
   * The status is left out of the output, unlike in StatusNotifyEvent.
   */
  @Override
  public final String toString() {
    return this.getClass().getSimpleName();
  }
}
