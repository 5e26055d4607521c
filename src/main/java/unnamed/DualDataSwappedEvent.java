package unnamed;

import com.selrira.midapp.ast.sdk.comm.BaseTask;
import com.selrira.midapp.ast.sdk.comm.CommException;

/**
 * A task passing two SecureChars data items to the device session for a PIN unblock.
 */
public final class DualDataSwappedEvent extends BaseTask {
  /**
   * The first string.
   * 
   * @see #DualDataSwappedEvent(SecureChars,SecureChars)
   */
  private SecureChars first;

  /**
   * The second string.
   * 
   * @see #DualDataSwappedEvent(SecureChars,SecureChars)
   */
  private SecureChars second;

  /**
   * Instantiates a new task instance.
   * 
   * @param first The first string.
   * @param second The second string.
   */
  public DualDataSwappedEvent(final SecureChars first, final SecureChars second) {
    this.first = first;
    this.second = second;
  }

  /**
   * The arguments are forwarded in stored order, first then second, to onUnblockPin.
   */
  @Override
  public final void execute() throws CommException {
    ((DeviceSession) this.callback).onUnblockPin(this.first, this.second);
  }

  @Override
  public final boolean equals(final Object object) {
    boolean result = false;

    if (object instanceof DualDataSwappedEvent) {
      final DualDataSwappedEvent other = (DualDataSwappedEvent) object;
      // A null field is matched only by a null field, yet hashCode throws NullPointerException for
      // null fields.
      result =
          (this.first == null ? other.first == null : this.first.equals(other.first))
              && (this.second == null ? other.second == null : this.second.equals(other.second));
    }

    return result;
  }

  @Override
  public final int hashCode() {
    return (17 * 31 + this.first.hashCode()) * 31 + this.second.hashCode();
  }
}
