package unnamed;

import com.selrira.midapp.ast.sdk.comm.BaseTask;

/**
 * A task passing a single integer value to the SDK callback.
 */
public final class IntValueEvent extends BaseTask {

  private final int value;

  /**
   * Constructor.
   * 
   * @param value
   *          The given int value.
   */
  public IntValueEvent(final int value) {
    this.value = value;
  }

  /**
   * Only valid when the callback is a DeviceSdkApi; any other callback type fails the cast.
   */
  @Override
  public final void execute() {
    ((DeviceSdkApi) this.callback).beginTransactionBlock(this.value);
  }

  @Override
  public final boolean equals(final Object object) {
    boolean result = false;

    if (object instanceof IntValueEvent) {
      final IntValueEvent other = (IntValueEvent) object;
      result = this.value == other.value;
    }

    return result;
  }

  @Override
  public final int hashCode() {
    // The value itself is the hash, so equal values always hash alike.
    return this.value;
  }

  @Override
  public final String toString() {
    return super.toString() + "(" + this.value + ")";
  }
}
