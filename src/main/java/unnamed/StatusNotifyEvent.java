package unnamed;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.comm.BaseTask;

/**
 * A task instance representing a notification of a device status.
 */
public final class StatusNotifyEvent extends BaseTask {

  /** The device status. */
  private AstStatus status;

  /**
   * Constructor.
   * 
   * @param status The given device status.
   */
  public StatusNotifyEvent(final AstStatus status) {
    this.status = status;
  }

  @Override
  public final void execute() {
    ((DeviceSdkApi) this.callback).notifyPinChangeDone(this.status);
  }

  @Override
  public final boolean equals(final Object object) {
    // An identity check suffices for enum constants. hashCode throws NullPointerException on a
    // null status.
    return object instanceof StatusNotifyEvent ? this.status == ((StatusNotifyEvent) object).status : false;
  }

  @Override
  public final int hashCode() {
    return this.status.hashCode();
  }

  @Override
  public final String toString() {
    return this.getClass().getSimpleName() + "(" + this.status + ")";
  }
}
