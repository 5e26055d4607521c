package unnamed;

import com.selrira.midapp.ast.sdk.comm.BaseTask;
import com.selrira.midapp.ast.sdk.comm.CommException;

/**
 * A task passing two strings encoded as {@link SecureChars} to the device session.
 */
public final class DualDataEvent extends BaseTask {
  /**
   * The two strings.
   * 
   * @see #DualDataEvent(SecureChars, SecureChars)
   */
  private SecureChars first, second;

  /**
   * Instantiates a new task instance.
   * 
   * @param first The first string.
   * @param second The second string.
   */
  public DualDataEvent(final SecureChars first, final SecureChars second) {
    this.first = first;
    this.second = second;
  }

  /**
   * Unlike the DeviceSdkApi events, this dispatches to a DeviceSession and may propagate
   * CommException.
   */
  @Override
  public final void execute() throws CommException {
    ((DeviceSession) this.callback).unblockPin(this.first, this.second);
  }

  @Override
  public final boolean equals(final Object object) {
    boolean result = false;

    if (object instanceof DualDataEvent) {
      final DualDataEvent other = (DualDataEvent) object;
      // Null-tolerant, but hashCode uses 17 as its multiplier and throws on a null field. Equal
      // events with null fields therefore cannot be hashed.
      result =
          (this.second == null ? other.second == null : this.second.equals(other.second))
              && (this.first == null ? other.first == null : this.first.equals(other.first));
    }

    return result;
  }

  @Override
  public final int hashCode() {
    return (17 * 17 + this.first.hashCode()) * 17 + this.second.hashCode();
  }
}
