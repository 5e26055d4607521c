package unnamed;

import com.selrira.midapp.ast.sdk.comm.BaseTask;

/**
 * A task without parameters that ends a transaction block on the SDK callback.
 */
public final class ResetEvent extends BaseTask {
  @Override
  public final void execute() {
    ((DeviceSdkApi) this.callback).endTransactionBlock();
  }

  /**
   * Every ResetEvent equals every other, so all instances share the constant hash 17.
   */
  @Override
  public final boolean equals(final Object object) {
    return object instanceof ResetEvent;
  }

  @Override
  public final int hashCode() {
    return 17;
  }
}
