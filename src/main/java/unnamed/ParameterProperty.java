package unnamed;

import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.comm.Task;

import java.io.UnsupportedEncodingException;
import java.nio.charset.UnsupportedCharsetException;

/**
 * Enum containing information on parameter property validation.
 * 
 * <p>
 * This enum can be used for validating a parameter. It can be checked, if the parameter is not null or empty
 * and its maximum length.
 * </p>
 * 
 */
public enum ParameterProperty {
  /** Properties of the Activation parameter pin. */
  Activation_Pin_Parameter_Properties(32, SdkErrorCode.ACTIVATION_PARAMETER_PIN_IS_EMPTY,
      SdkErrorCode.ACTIVATION_PARAMETER_PIN_IS_TOO_LONG, new StatusCommand(AstStatus.INVALID_PARAMETER),
      "UTF-8"),
  /** Properties of the Activation parameter userId. */
  Activation_UserId_Parameter_Properties(64, SdkErrorCode.ACTIVATION_PARAMETER_USERID_IS_EMPTY,
      SdkErrorCode.ACTIVATION_PARAMETER_USERID_IS_TOO_LONG, new StatusCommand(AstStatus.INVALID_PARAMETER),
      "UTF-8"),
  /** Properties of the Activation parameter activationCode. */
  Activation_ActivationCode_Parameter_Properties(32, SdkErrorCode.ACTIVATION_PARAMETER_ACTIVATIONCODE_IS_EMPTY,
      SdkErrorCode.ACTIVATION_PARAMETER_ACTIVATIONCODE_IS_TOO_LONG, new StatusCommand(
          AstStatus.INVALID_PARAMETER), "8859_1"),
  /** Properties of the Login parameter pin. */
  Login_Pin_Parameter_Properties(32, SdkErrorCode.LOGIN_PARAMETER_PIN_IS_EMPTY,
      SdkErrorCode.LOGIN_PARAMETER_PIN_IS_TOO_LONG, new FullStatusCommand(AstStatus.INVALID_PARAMETER, null,
          null, 0, 0), "UTF-8"),
  /** Properties of the Login parameter userId. */
  Login_UserId_Parameter_Properties(64, SdkErrorCode.LOGIN_PARAMETER_USERID_IS_EMPTY,
      SdkErrorCode.LOGIN_PARAMETER_USERID_IS_TOO_LONG, new FullStatusCommand(AstStatus.INVALID_PARAMETER,
          null, null, 0, 0), "UTF-8"),
  /** Properties of the ChangePin parameter pin. */
  ChangePin_Pin_Parameter_Properties(32, SdkErrorCode.CHANGEPIN_PARAMETER_CURRENT_PIN_EMPTY,
      SdkErrorCode.CHANGEPIN_PARAMETER_CURRENT_PIN_TOO_LONG, new StatusCodeCommand(
          AstStatus.INVALID_PARAMETER, 0), "UTF-8"),
  /** Properties of the ChangePin parameter newPin. */
  ChangePin_NewPin_Parameter_Properties(32, SdkErrorCode.CHANGEPIN_PARAMETER_NEW_PIN_EMPTY,
      SdkErrorCode.CHANGEPIN_PARAMETER_NEW_PIN_TOO_LONG, new StatusCodeCommand(AstStatus.INVALID_PARAMETER,
          0), "UTF-8"),
  /** Properties of the ReActivation parameter pin. */
  ReActivation_Pin_Parameter_Properties(32, SdkErrorCode.REACTIVATION_PARAMETER_PIN_IS_EMPTY,
      SdkErrorCode.REACTIVATION_PARAMETER_PIN_IS_TOO_LONG, new StatusResetCommand(
          AstStatus.INVALID_PARAMETER), "UTF-8"),
  /** Properties of the ReActivation parameter activationCode. */
  ReActivation_ActivationCode_Parameter_Properties(32,
      SdkErrorCode.REACTIVATION_PARAMETER_ACTIVATIONCODE_IS_EMPTY,
      SdkErrorCode.REACTIVATION_PARAMETER_ACTIVATIONCODE_IS_TOO_LONG, new StatusResetCommand(
          AstStatus.INVALID_PARAMETER), "8859_1"),
  /** Properties of the ReActivation parameter userId. */
  ReActivation_UserId_Parameter_Properties(64, SdkErrorCode.REACTIVATION_PARAMETER_USERID_IS_EMPTY,
      SdkErrorCode.REACTIVATION_PARAMETER_USERID_IS_TOO_LONG, new StatusResetCommand(
          AstStatus.INVALID_PARAMETER), "UTF-8"),
  /** Properties of the PinRequired parameter pin. */
  PinRequired_Pin_Parameter_Properties(32, SdkErrorCode.PINREQUIRED_PARAMETER_PIN_IS_EMPTY,
      SdkErrorCode.PINREQUIRED_PARAMETER_PIN_IS_TOO_LONG, new StatusCodeEventCommand(
          AstStatus.INVALID_PARAMETER, 0), "UTF-8"),
  /** Properties of the HardwareTransaction parameter displayData. */
  HardwareTransaction_DisplayData_Parameter_Properties(256,
      SdkErrorCode.TRANSACTION_PARAMETER_DISPLAY_DATA_IS_EMPTY,
      SdkErrorCode.TRANSACTION_PARAMETER_DISPLAY_DATA_IS_TOO_LONG, new StatusEvent(
          AstStatus.INVALID_PARAMETER), "UTF-8"),
  /** Properties of the SoftwareTransaction parameter displayData. */
  SoftwareTransaction_DisplayData_Parameter_Properties(Integer.MAX_VALUE,
      SdkErrorCode.TRANSACTION_PARAMETER_DISPLAY_DATA_IS_EMPTY,
      SdkErrorCode.TRANSACTION_PARAMETER_DISPLAY_DATA_IS_TOO_LONG, new StatusEvent(
          AstStatus.INVALID_PARAMETER), "UTF-8"),
  /** Properties of the GetProperty parameter propertyKey. */
  GetProperty_PropertyKey_Parameter_Properties(32, SdkErrorCode.GETPROPERTY_PARAMETER_PROPERTYKEY_IS_EMPTY,
      SdkErrorCode.GETPROPERTY_PARAMETER_PROPERTYKEY_IS_TOO_LONG, new PropertyCommand(
          AstStatus.INVALID_PARAMETER, null, null, 0), "8859_1"),
  /** Properties of the SetProperty parameter propertyKey. */
  SetProperty_PropertyKey_Parameter_Properties(32, SdkErrorCode.SETPROPERTY_PARAMETER_PROPERTYKEY_IS_EMPTY,
      SdkErrorCode.SETPROPERTY_PARAMETER_PROPERTYKEY_IS_TOO_LONG, new StatusIntPairEvent(
          AstStatus.INVALID_PARAMETER, -1, -1), "8859_1"),
  /** Properties of the SetProperty parameter deviceName. */
  SetProperty_DeviceName_Parameter_Properties(64, SdkErrorCode.SETPROPERTY_PARAMETER_DEVICENAME_IS_EMPTY,
      SdkErrorCode.SETPROPERTY_PARAMETER_DEVICENAME_IS_TOO_LONG, new StatusIntPairEvent(
          AstStatus.INVALID_PARAMETER, -1, -1), "UTF-8"),
  /** Properties of the SetProperty parameter propertyData. */
  SetProperty_PropertyData_Parameter_Properties(1024,
      SdkErrorCode.SETPROPERTY_PARAMETER_PROPERTY_DATA_EMPTY,
      SdkErrorCode.SETPROPERTY_PARAMETER_PROPERTY_DATA_IS_TOO_LONG, new StatusIntPairEvent(
          AstStatus.INVALID_PARAMETER, -1, -1), "UTF-8"),
  /** Properties of the DoTransportPin parameter Pin. */
  DoTransportPin_Pin(32, SdkErrorCode.TRANSPORTPIN_PARAMETER_PIN_IS_EMPTY,
      SdkErrorCode.TRANSPORTPIN_PARAMETER_PIN_IS_TOO_LONG,
      new StatusNotifyEvent(AstStatus.INVALID_PARAMETER), "8859_1"),
  /** Properties of the DoTransportPin parameter Puk. */
  DoTransportPin_Puk(32, SdkErrorCode.TRANSPORTPIN_PARAMETER_PUK_IS_EMPTY,
      SdkErrorCode.TRANSPORTPIN_PARAMETER_PUK_IS_TOO_LONG,
      new StatusNotifyEvent(AstStatus.INVALID_PARAMETER), "8859_1"),
  /** Properties of the DoPinUnblock parameter Pin. */
  DoPinUnblock_Pin(32, SdkErrorCode.PINUNBLOCK_PARAMETER_PIN_IS_EMPTY,
      SdkErrorCode.PINUNBLOCK_PARAMETER_PIN_IS_TOO_LONG, new StatusCountCommand(AstStatus.INVALID_PARAMETER,
          -1), "8859_1"),
  /** Properties of the DoPinUnblock parameter Puk. */
  DoPinUnblock_Puk(32, SdkErrorCode.PINUNBLOCK_PARAMETER_PUK_IS_EMPTY,
      SdkErrorCode.PINUNBLOCK_PARAMETER_PUK_IS_TOO_LONG, new StatusCountCommand(AstStatus.INVALID_PARAMETER,
          -1), "8859_1");

  /** The maximum length of the parameter. */
  private int maxLength;

  /** The error that is reported if the parameter is empty. */
  private SdkErrorCode emptyError;

  /** The error that is reported if the parameter is too long. */
  private SdkErrorCode tooLongError;

  /** The task submitted to the model when the validation fails. */
  private Task handler;

  /** The encoding. */
  private String encoding;

  /**
   * Constructor of the enum
   * 
   * @param maxLength, The maximum length of the parameter.
   * @param emptyError, The error that is reported if the parameter is empty.
   * @param tooLongError, The error that is reported if the parameter is too long.
   * @param handler, The task submitted when the validation fails.
   * @param encoding, The encoding of the parameter.
   */
  ParameterProperty(final int maxLength, final SdkErrorCode emptyError, final SdkErrorCode tooLongError,
      final Task handler, final String encoding) {

    // The return value is discarded; only the side effects of the call, if any, remain.
    CommonUtils.classSimpleName(ParameterProperty.class);
    this.maxLength = maxLength;
    this.emptyError = emptyError;
    this.tooLongError = tooLongError;
    // One handler task per constant is shared across every failed validation of that parameter.
    // Each failure resubmits the same instance.
    this.handler = handler;
    this.encoding = encoding;

  }

  /**
   * Checks if the SecureChars value is valid and sets the proper error status to the model if false is
   * returned.
   * 
   * <p>
   * If the SecureChars is invalid (null or has a length of 0), or its encoded to long, or its encoding is
   * not IA5, it submits a corresponding error.
   * </p>
   * 
   * @param value
   *          The SecureChars value to be checked.
   * @param model
   *          The model in which the error state should be shown.
   * @return true if no error occurred while validating.
   */

  public final boolean validateBytes(final SecureChars value, final DeviceSdkApi model) {

    // Stays false on every failure path; only the final branch sets it true.
    boolean result = false;

    try {
      // A null SecureChars, null chars and zero chars are all treated alike as empty. On each
      // failure path the handler is submitted before the error code.
      if (value == null || value.getChars() == null || value.getChars().length == 0) {
        model.addTask(this.handler);
        // The error is tagged with the model's type code so the receiver can tell which model
        // reported it.
        model.addTask(new CodeValueCommand(model.errorSource().getCode(), this.emptyError.code));

      }

      else if (value.encode2(this.encoding).length > this.maxLength) {
        model.addTask(this.handler);
        model.addTask(new CodeValueCommand(model.errorSource().getCode(), this.tooLongError.code));
      }

      else {
        // Checks if the value contains any unsupported chars
        boolean isIA5 = true;

        // Only 8859_1 parameters are restricted to chars 0..127. UTF-8 parameters skip this check.
        if (this.encoding.equals("8859_1")) {

          for (final char character : value.getChars()) {
            // Chars 128..255 encode in 8859_1 and pass the length check, but are still rejected
            // here.
            if (character > 127) {
              isIA5 = false;
              break;
            }

          }

        }

        if (!isIA5) {
          model.addTask(this.handler);
          model.addTask(new CodeValueCommand(model.errorSource().getCode(),
              SdkErrorCode.STRING_IS_NOT_IA5_ENCODED.code));
        }
        else {
          result = true;
        }
      }

    } catch (final UnsupportedCharsetException e) {

      model.addTask(this.handler);
      model.addTask(new CodeValueCommand(model.errorSource().getCode(),
          SdkErrorCode.UNSUPPORTED_SECURE_STRING_ENCODING.code));

    }

    return result;
  }

  /**
   * Checks if the given String is valid and sets the proper error status to the model if false is returned.
   * 
   * <p>
   * If the String is invalid (null or has a length of 0), or its UTF-8 encoding is too long, or it is not
   * IA5, it submits a corresponding error.
   * </p>
   * 
   * @param value, The String to be checked.
   * @param model, The model in which the error state should be shown.
   * @return true if no error occurred while validating.
   */
  public final boolean validateString(final String value, final DeviceSdkApi model) {

    boolean result = false;

    try {
      // Unlike validateBytes, an empty String needs only this single length test.
      if (value == null || value.length() == 0) {

        model.addTask(this.handler);
        model.addTask(new CodeValueCommand(model.errorSource().getCode(), this.emptyError.code));

      }

      else if (value.getBytes("UTF-8").length > this.maxLength) {
        model.addTask(this.handler);
        model.addTask(new CodeValueCommand(model.errorSource().getCode(), this.tooLongError.code));
      }

      else {
        // Checks if the String contains any unsupported chars
        boolean isIA5 = true;

        // The stored encoding is used only to choose whether the 0..127 check applies.
        if (this.encoding.equals("8859_1")) {

          for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) > 127) {
              isIA5 = false;
              break;
            }
          }

        }

        if (!isIA5) {
          model.addTask(this.handler);
          model.addTask(new CodeValueCommand(model.errorSource().getCode(),
              SdkErrorCode.STRING_IS_NOT_IA5_ENCODED.code));
        }
        else {
          result = true;
        }
      }

    } catch (final UnsupportedEncodingException e) {

      model.addTask(this.handler);
      model.addTask(new CodeValueCommand(model.errorSource().getCode(),
          SdkErrorCode.UNSUPPORTED_STRING_ENCODING.code));

    }

    return result;
  }

}
