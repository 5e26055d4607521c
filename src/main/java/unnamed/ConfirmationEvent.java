package unnamed;

import com.selrira.midapp.ast.api.enums.AstConfirmationType;
import com.selrira.midapp.ast.sdk.comm.BaseTask;

/**
 * A task passing a text and a confirmation type to the SDK callback.
 */
public final class ConfirmationEvent extends BaseTask {
  /**
   * The text passed to the callback.
   * 
   * @see #ConfirmationEvent(String, AstConfirmationType)
   */
  private final String text;

  /**
   * The confirmation type.
   * 
   * @see #ConfirmationEvent(String, AstConfirmationType)
   */
  private final AstConfirmationType confirmationType;

  /**
   * Instantiates a new confirmationEvent task.
   * 
   * @param text The text to pass.
   * @param confirmationType The confirmation type.
   */
  public ConfirmationEvent(final String text, final AstConfirmationType confirmationType) {
    this.text = text;
    this.confirmationType = confirmationType;
  }

  @Override
  public final void execute() {
    ((DeviceSdkApi) this.callback).notifyTransactionBegin(this.text, this.confirmationType);
  }

  @Override
  public final boolean equals(final Object object) {
    boolean result = false;

    if (object instanceof ConfirmationEvent) {
      final ConfirmationEvent other = (ConfirmationEvent) object;
      // A null text matches only a null text, but a null confirmation type throws
      // NullPointerException here and in hashCode.
      result = (this.text != null ? this.text.equals(other.text) : other.text == null)
          && this.confirmationType.equals(other.confirmationType);
    }

    return result;
  }

  @Override
  public final int hashCode() {
    // A null text hashes as 1 rather than 0. The value only needs to agree with equals, which it
    // does for equal texts.
    return (17 * 31 + (this.text != null ? this.text.hashCode() : 1)) * 31 + this.confirmationType.hashCode();
  }

  /**
   * Delegates to BaseTask, so neither the text nor the type appears in the output.
   */
  @Override
  public final String toString() {
    return super.toString();
  }
}
