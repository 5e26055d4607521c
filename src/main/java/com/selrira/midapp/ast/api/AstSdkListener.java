package com.selrira.midapp.ast.api;

import com.selrira.midapp.ast.api.enums.AstCheckPinReason;
import com.selrira.midapp.ast.api.enums.AstConfigParameter;
import com.selrira.midapp.ast.api.enums.AstConfirmationType;
import com.selrira.midapp.ast.api.enums.AstConnectionState;
import com.selrira.midapp.ast.api.enums.AstContextType;
import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.api.enums.AstInformationKey;
import com.selrira.midapp.ast.api.enums.AstMessageType;
import com.selrira.midapp.ast.api.enums.AstPinReason;
import com.selrira.midapp.ast.api.enums.AstPropertyType;
import com.selrira.midapp.ast.api.enums.AstStatus;

import java.util.List;

/**
 * This interface has to be implemented by the client and registered to AST.
 * Each function would get called under specific conditions. All strings are provided as unicode and in the local
 * language.
 */

public interface AstSdkListener {

    /******************************************************************************
     * Implemented by ClientApp
     ******************************************************************************/

    /**
     * Closes the application after the caller executed cleanup actions.
     *
     * @param specifier Specifies the caller (APP, AST or both?). By default this method is called by the
     *                  exit(specifier) with the respective parameter.
     */
    void appExit(int specifier);

    /**
     * Configuration parameters are provided by the client to solve different application settings
     * Each parameter need a unique name/key and a unique value/data. This values are provided as
     * XML document to AST.
     *
     * @param key Parameter key / name
     * @return the parameter value or null if not defined by the client.
     */
    Object getAppConfigParameter(AstConfigParameter key);

    /**
     * Called to indicate if a HW device is (dis)connected via USB or mobile app connected to the OPTcard background service
     *
     * @param deviceType   The device the action should be executed on
     * @param deviceStatus the status of the device
     */
    void onDeviceConnection(AstDeviceType deviceType, AstConnectionState deviceStatus);

    /**
     * Called to indicate if the server reachable by the client.
     *
     * @param deviceType   The device the action should be executed on
     * @param deviceStatus the connection state of the server
     */
    void onServerConnection(AstDeviceType deviceType, AstConnectionState deviceStatus);

    /**
     * Called to indicate that a error has occurred.
     *
     * @param deviceType    The device the error occurred on
     * @param reasonCode    Message generator - see error codes
     */
    void onReport(AstDeviceType deviceType, int reasonCode);

    /**
     * Asks the client to activate the device. The client would open the GUI with additional information and would call
     * doActivation method function to upload the data.
     * (AstSdk.doActivation)
     *
     * @param deviceType The device the action should be executed on
     */
    void onActivationBegin(AstDeviceType deviceType);

    /**
     * Indicates the activation progress to the client.
     *  @param deviceType The device the action should be executed on
     * @param Status     Status of the operation.
     */
    void onActivationEnd(AstDeviceType deviceType, AstStatus Status);

    /**
     * This function would get filled with the AST system or user certificate as binary data.The first certificate is
     * the system certificate and the second is the user certificate.
     *
     * @param deviceType The device the action should be executed on
     * @param certData   system or user certificate as binary data
     */
    void onCertificateDataAvailable(AstDeviceType deviceType, byte[] certData);

    /**
     * Login uses this function to ask which user should be used for the login.
     * Each userId have to be used to select a certificate for authentication or encryption.
     * The first certificate is the system certificate and the second certificate is the first user certificate. <br>
     * If the response is empty, only the empty "" userId is available. <br>
     * If the response is null, the user does not want to log in. <br>
     * If only one userId is stored in the device, an empty userId would provoke this function.<br>
     * After receiving the userId the client have to proceed the login. (AstSdk.doLogin)
     *
     * @param deviceType The device the action should be executed on
     * @param userIdList User list for login selection
     */
    void onLoginBegin(AstDeviceType deviceType, List<String> userIdList);

    /**
     * Called to indicate the login progress, or provide error
     *
     * @param deviceType    The device the action should be executed on
     * @param Status        Status of the operation.
     * @param userId        User id for this login attempt
     * @param strUserName   Full user name as String (if logged in Status is OK)
     * @param PinTries      Number of PIN tries
     * @param mPinTriesMax  Maximum number of PIN tries
     */
    void onLoginEnd(AstDeviceType deviceType, AstStatus Status, String userId, String strUserName,
                    int PinTries, int mPinTriesMax);

    /**
     * Called to indicate the logout progress, or provide error
     *
     * @param Status      Status of the operation.
     */
    void onDeactivateEnd(AstStatus Status, List<String> mUsers);

    /**
     * Called to indicate the re-activation progress, or provide error
     *
     * @param Status      Status of the operation.
     */
    void onReActivationEnd(AstStatus Status);

    /**
     * Called for each supported hardware device detected -
     *
     * @param Status          Global status (AstStatus.OK indicates that all devices could be evaluated)
     * @param mDevices        list of detected devices (may be empty)
     */
    void onDetectHwDevicesEnd(AstStatus Status, List<String> mDevices);

    /**
     * Called when the attempt to connect to a hardware device has ended
     *
     * @param Status          Status of the operation.
     */
    void onConnectHwDeviceEnd(AstStatus Status);

    /**
     * Called when the attempt to disconnect the hardware device has ended
     *
     * @param Status          Status of the operation.
     */
    void onDisconnectHwDeviceEnd(AstStatus Status);

    /**
     * Called to indicate the start of a pin required process.
     * On AstSdk.doPinRequired the client have to provide the entered pin.
     * If it is a new PIN, the PIN has to be provided two times. The AST would provoke this screen, delete the PIN, and call again the
     * onPinRequiredBegin function.
     *
     * @param deviceType    The device the action should be executed on
     * @param PinReason     Reason for the PIN request.
     */
    void onPinRequiredBegin(AstDeviceType deviceType, AstPinReason PinReason);

    /**
     * Called to indicate the end of the pin required process.
     *
     * @param deviceType    The device the action should be executed on
     * @param Status        Status of the operation.
     * @param PinTryLeft    Number of PIN trials left.
     */
    void onPinRequiredEnd(AstDeviceType deviceType, AstStatus Status, int PinTryLeft);

    /**
     * Called to indicate the start of a PIN change.
     *
     * @param deviceType    The device the action should be executed on
     * @param Status        Status of the operation.
     */
    void onPinChangeBegin(AstDeviceType deviceType, AstStatus Status);

    /**
     * Called to indicate the end of the PIN change, or provide error
     *
     * @param deviceType    The device the action should be executed on
     * @param Status        Status of the operation.
     * @param faultyPinAttempts Number of wrong PIN attempts.
     */
    void onPinChangeEnd(AstDeviceType deviceType, AstStatus Status, int faultyPinAttempts);

    /**
     * Called to indicate the beginning of a PUK check
     */
    void onPinUnblockBegin();

    /**
     * Called to indicate the end of the PUK check
     *
     * @param Status     Status of the operation.
     * @param PinTryLeft Number of PUK trials left.
     */
    void onPinUnblockEnd(AstStatus Status, int PinTryLeft);

    /**
     * Called to indicate the start of a transaction.
     * On AstSdk.doTransaction the client provide the user with the necessary controls to allow confirming the
     * transaction that is translated into data available as objects accessible through AstSdk. The client has to
     * proceed the doPinRequired

     * @param deviceType    The device the action should be executed on
     * @param mTransactionTitle    Title for the transaction window.
     * @param strIcon      Icon for the transaction window.
     */
    void onTransactionBegin(AstDeviceType deviceType, String mTransactionTitle, AstConfirmationType strIcon);

    /**
     * Called by the device  after receiving a PIN to indicate the transaction progress, or provide error
     *
     * @param deviceType    The device the action should be executed on
     * @param Status        Status of the operation.
     */
    void onTransactionEnd(AstDeviceType deviceType, AstStatus Status);

    /**
     * Called to open/close the PINBLOCK transaction dialog.
     *
     * @param deviceType    The device the action should be executed on
     * @param Blocking       "true", if a PINBLOCK transaction with alternative PIN encoding is detected/not detected.
     */
    void onTransactionBlockBegin(AstDeviceType deviceType, int Blocking);
    /**
     * Closes the dialog opened by onTransactionBlockBegin for the same device type.
     */
    void onTransactionBlockEnd(AstDeviceType deviceType);

    /**
     * Called to indicate the beginning of a get property.
     *
     * @param deviceType The device the action should be executed on
     * @param Status     Status of the operation.
     */
    void onGetPropertyBegin(AstDeviceType deviceType, AstStatus Status);

    /**
     * Called by the device to get the property by the customer. Provide the property data, name, type and indicate the end of the data.
     *  @param deviceType  The device the action should be executed on
     * @param Status      Status of the operation.
     * @param readValue   Property value read
     * @param propertyType Property data type PropertyType
     * @param offset      Defines the read offset (already read bytes)
     * @param length      Defines the read length (bytes to read)
     */
    void onGetPropertyEnd(AstDeviceType deviceType, AstStatus Status, byte[] readValue, AstPropertyType propertyType, int offset, int length);

    /**
     * Called to indicate the beginning of a set property.
     *
     * @param deviceType The device the action should be executed on
     * @param Status     Status of the operation.
     */
    void onSetPropertyBegin(AstDeviceType deviceType, AstStatus Status);

    /**
     * Called by the device to set the property. Provide the new property data and indicate the end of the data.
     *
     * @param deviceType The device the action should be executed on
     * @param Status     Status of the operation.
     * @param offset     Defines the read offset (already read bytes)
     * @param length     Defines the read length (bytes to read)
     */
    void onSetPropertyEnd(AstDeviceType deviceType, AstStatus Status, int offset, int length);

    /**
     * Called to indicate an event raised by the smartcard
     *
     * @param deviceType The device the action should be executed on
     * @param Alarm      Alarm type or value.
     * @param reserved   Static value 0
     */
    void onAlert(AstDeviceType deviceType, int Alarm, int reserved);

    /**
     * Provide data to be displayed at smartcard
     *  @param deviceType    The device the action should be executed on
     * @param message         data to be displayed in UTF8
     * @param msgType Message type can be static or scrollable
     */
    void onDisplayMessage(AstDeviceType deviceType, String message, AstMessageType msgType);

    /**
     * a subtype something is not supported by the card reader, so the client would show only a hint to the user.
     *
     * @param contextType context of the information.
     * @param type        key of the information.
     * @param value       value of the information.
     */
    void onInformationAvailable(AstContextType contextType, AstInformationKey type, Object value);

    /**
     * a "FINALIZE_ACTIVATION" requires to introduce the card from the card reader
     */
    void onInfoHardwareTransactionBegin();
    /**
     * Ends the hardware transaction hint started by onInfoHardwareTransactionBegin. The hint may
     * be taken down once this arrives.
     */
    void onInfoHardwareTransactionEnd();

    /**
     * a "FINALIZE_ACTIVATION" requires to introduce the card from the card reader
     */
    void onInfoHardwareDisplayMessageBegin();
    /**
     * Ends the hardware display message hint started by onInfoHardwareDisplayMessageBegin.
     */
    void onInfoHardwareDisplayMessageEnd();

    /**
     * During the online activation a transport pin is required
     *
     * @param reason Defines the reason why the transport PIN is requested (card reset, activation)
     */
    void onTransportPinBegin(AstCheckPinReason reason);

    /**
     * During the online activation a transport pin is required
     *
     * @param status Defines the result status of the transport pin (used in combination with the reasonOfRequest)
     */
    void onTransportPinEnd(AstStatus status);

    /**
     * indicates in WebView AST the blocking of an URL
     */
    void onUrlBlocked(String url);
}
