package unnamed;

import com.selrira.midapp.ast.sdk.comm.BaseTask;

/**
 * A task without parameters that requests an exit from the SDK callback.
 */
public final class NoArgEvent extends BaseTask {
  /**
   * Only valid when the callback is a DeviceSdkApi. The event carries no state, so all instances
   * are equal.
   */
  @Override
  public final void execute() {
    ((DeviceSdkApi) this.callback).confirmExit();
  }

  @Override
  public final boolean equals(final Object object) {
    return object instanceof NoArgEvent;
  }

  @Override
  public final int hashCode() {
    // A constant hash is consistent because all instances are equal.
    return 17;
  }

  @Override
  public final String toString() {
    return this.getClass().getSimpleName();
  }
}
