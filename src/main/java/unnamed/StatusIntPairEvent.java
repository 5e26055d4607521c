package unnamed;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.comm.BaseTask;

/**
 * A task passing a status and two int values to the SDK callback.
 */
public final class StatusIntPairEvent extends BaseTask {

  // The device status code.
  private AstStatus status;

  /** The given int values. */
  private int firstValue, secondValue;

  /**
   * Constructor.
   * 
   * @param status
   *          The device status.
   * @param firstValue
   *          The given first int value.
   * @param secondValue
   *          The given second int value.
   */
  public StatusIntPairEvent(final AstStatus status, final int firstValue, final int secondValue) {
    this.status = status;
    this.firstValue = firstValue;
    this.secondValue = secondValue;
  }

  /**
   * Only valid when the callback set on this task is a DeviceSdkApi; any other callback type fails
   * the cast with a ClassCastException.
   */
  @Override
  public final void execute() {
    ((DeviceSdkApi) this.callback).notifyPropertyStatus(this.status, this.firstValue, this.secondValue);
  }

  @Override
  public final boolean equals(final Object object) {
    boolean result = false;

    if (object instanceof StatusIntPairEvent) {
      final StatusIntPairEvent other = (StatusIntPairEvent) object;
      result = this.status == other.status && this.firstValue == other.firstValue
          && this.secondValue == other.secondValue;
    }

    return result;
  }

  @Override
  public final int hashCode() {
    // Throws NullPointerException on a null status. With status hash 0 and values 1 and 2, this
    // gives ((527 * 31) + 1) * 31 + 2 = 506480.
    return ((17 * 31 + this.status.hashCode()) * 31 + this.firstValue) * 31 + this.secondValue;
  }

  /**
   * Only the status is printed, so two events differing only in their int values print alike.
   */
  @Override
  public final String toString() {
    return this.getClass().getSimpleName() + "(" + this.status + ")";
  }
}
