package com.selrira.midapp.ast.api;

import android.app.Activity;
import android.webkit.WebView;

import com.selrira.midapp.ast.api.astchannel.AstChannel;
import com.selrira.midapp.ast.api.enums.AstConfirmation;
import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.api.enums.AstPropertyOwner;
import com.selrira.midapp.ast.api.enums.AstPropertyType;
import com.selrira.midapp.ast.api.enums.AstStatus;

/**
 * AstSdk wraps all functionality related to the OPT solutions
 */
public interface AstSdk {

    /**
     * Initialize the running client.
     *
     * @param hostnameVerificationMode verify the host against the server certificate by using the full commonName in the certificate, or by the first portion of the domain (X.509 subject, CN Component:)
     * @param serverCertificate        Server certificate for SSL pinning
     * @param clientId                 client id for the server client login
     * @return Status of the initialization
     */
    AstStatus init(String hostnameVerificationMode, byte[] serverCertificate, String clientId);

    /**
     * @return the AST communications channel component.
     * If the communication channel has to be modified or exchanged, this function have to be overwritten.
     */
    AstChannel getAstChannel();

    /**
     * This function has to be called by the client in the onDestroy() or onPause() function.
     *
     * @param specifier Specifies the caller, APP, AST or use both
     */
    void exit(int specifier);

    /**
     * @return the configuration data of the AppConfigParameter as binary data.
     */
    byte[] getAppConfigParameterData();

////////////////////////////////// request to AST and replies from AST //////////////////////////////////////////////////////

    /**
     * Device activation. Enables the client, by using an activation code (PIN/PUK) retrieved from the server, to get an
     * unique certificate from AST which can be used for authentication and encryption on the next steps.
     *
     * @param deviceType     The device the action should be executed on
     * @param userName       User name to be consider for the activation process
     * @param activationLink The activation link
     * @param activationCode activation code needed to activate the device.
     */
    void doActivation(AstDeviceType deviceType, char[] userName, String activationLink, char[] activationCode);

    /**
     * Signal to AST to deactivate the device.
     *
     * @param userName Userid to deactivate.
     */
    void doDeactivate(String userName);

    /**
     * Device re-activation. Enables the client, by using an activation code (PIN/PUK) retrieved from the server, to get an
     * unique certificate from AST which can be used for authentication and encryption on the next steps.
     *
     * @param userName       User name to be consider for the re-activation process
     * @param activationLink The activation link
     * @param activationCode activation code needed to activate the device.
     */
    void doReactivation(char[] userName, String activationLink, char[] activationCode);

    /**
     * Login to the device. This function is called by the client login process.
     *
     * @param deviceType The device the action should be executed on
     * @param mUserName  user name passed to the device to select the correct certificate for login.
     * @param mPin       PIN as String.
     */
    void doLogin(AstDeviceType deviceType, char[] mUserName, String mPin);

    /**
     * Request the AST to open the give URL in a WebView.
     *
     * @param activity Activity to associate the WebView to
     * @param url      URL to be loaded
     * @param listener Listener class to be notified on state changes
     * @return the opened webview
     */
    WebView openWebView(Activity activity, String url, AstWebViewListener listener);

    /**
     * Request the AST to open the give URL in a WebView.
     *
     * @param activity Activity to associate the WebView to
     * @param url      URL to be loaded
     * @return the opened webview
     */
    WebView openWebView(Activity activity, String url);

    /**
     * Requests the AST to close a webview associated with the given activity
     */
    void closeWebView(Activity a);

    /**
     * Requests the AST to close all opened webviews
     */
    void closeWebViews();

    /**
     * Enables/disables the mechanism used by the libraries to share cookies between
     * the standard android webview and the http client used during online activation
     *
     * @param enable true to enable cookie sharing, false to disable it
     */
    void enableCookieSharing(boolean enable);

    /**
     * proceed a transaction with onscreen information.
     *
     * @param deviceType       The device the action should be executed on
     * @param confirmationType Specifies if this is an authorization or SCA request
     * @param transactionText  Text of the transaction to be performed.
     */
    void doTransaction(AstDeviceType deviceType, AstConfirmation confirmationType, String transactionText);

    /**
     * trigger the request if a new PIN is required.
     *
     * @param deviceType       The device the action should be executed on
     * @param confirmationType Specifies if this is an authorization or SCA request
     * @param pinText          pin string to be used as pin text.
     */
    void doPinRequired(AstDeviceType deviceType, AstConfirmation confirmationType, char[] pinText);

    /**
     * PIN unblock - provide PIN, PUK and new PIN to the device to unblock the PIN.
     *
     * @param mPuk PUK as String. To delete the PUK from memory, the char array should be overwritten by setting each
     *             character to a space before releasing the array.
     */
    void doPinUnblock(char[] mPuk, char[] pin);

    /**
     * Trigger the pin change process.
     *
     * @param deviceType The device the action should be executed on
     */
    void doPinChangeRequest(AstDeviceType deviceType);

    /**
     * Provide transport PIN and new PIN to the device.
     *
     * @param transportPin the transport pin.
     * @param newPin       the new pin.
     */
    void doTransportPin(char[] transportPin, char[] newPin);

    /**
     * Provide the AST portion of the old PIN and the new PIN to the device.
     *
     * @param deviceType The device the action should be executed on
     * @param oldPin     PIN as String. To delete the PIN from memory, the char array should be overwritten by setting
     *                   each character to a space before releasing the array.
     * @param newPin     PIN as String. To delete the PIN from memory, the char array should be overwritten by setting
     *                   each character to a space before releasing the array.
     */
    void doPinChange(AstDeviceType deviceType, AstConfirmation confirmationType, char[] oldPin, char[] newPin);

    /**
     * Trigger the property get process.
     *
     * @param deviceType The device the action should be executed on
     */
    void doGetPropertyRequest(AstDeviceType deviceType);

    /**
     * get property from the device by name.
     *  @param deviceType The device the action should be executed on
     * @param name       name of the property to be retrieved.
     * @param owner      Owner of the property
     */
    void doGetProperty(AstDeviceType deviceType, String name, AstPropertyOwner owner);

    /**
     * Trigger the property set process.
     *
     * @param deviceType The device the action should be executed on
     */
    void doSetPropertyRequest(AstDeviceType deviceType);

    /**
     * set property in the device.
     *
     * @param deviceType        The device the action should be executed on
     * @param name              name of the property to be set.
     * @param value             new value of the property.
     * @param propertyType      The settable property type
     * @param propertyValueType The value type of the property
     * @param offset            Defines the read offset (already read bytes)
     * @param length            Defines the read length (bytes to read)
     */
    void doSetProperty(AstDeviceType deviceType, String name, byte[] value, AstPropertyType propertyType, AstPropertyOwner propertyValueType, int offset, int length);

    /**
     * Detects connected HW devices and lists them as url string (serialNumber)
     */
    void doDetectHwDevices();


    /**
     * Attempts to connect to the given hw-device
     *
     * @param deviceUrl device to connect to
     */
    void doConnectHwDevice(String deviceUrl);

    /**
     * Attempts to disconnect currently connected hw-device
     */
    void doDisconnectHwDevice();

    /**
     * Registers a listener to be notified about updates.
     *
     * @param listener Listener class to be notified on update events
     * @return the update component
     */
    AstUpdate registerUpdate(AstUpdateListener listener);

    //////////////////////// deprecated methods ///////////////////////////////

    /**
     * Device activation. Enables the client, by using an activation code (PIN/PUK) retrieved from the server, to get an
     * unique certificate from AST which can be used for authentication and encryption on the next steps.
     *
     * @param deviceType     deviceType The device the action should be executed on
     * @param userName       User name to be consider for the activation process
     * @param activationLink The activation link
     * @param activationCode activation code needed to activate the device.
     * @deprecated Use {@link #doActivation(AstDeviceType, char[], String, char[])} instead
     */
    @Deprecated
    void doActivation(AstDeviceType deviceType, String userName, String activationLink, String activationCode);

    /**
     * Device re-activation. Enables the client, by using an activation code (PIN/PUK) retrieved from the server, to get an
     * unique certificate from AST which can be used for authentication and encryption on the next steps.
     *
     * @param userName       User name to be consider for the re-activation process
     * @param activationLink The activation link
     * @param activationCode activation code needed to activate the device.
     * @deprecated Use {@link #doReactivation(char[], String, char[])} instead
     */
    @Deprecated
    void doReactivation(String userName, String activationLink, String activationCode);

    /**
     * Request the AST to shut down. This method should be invoked in the cleanup process of the application when the
     * Activity is destroyed.
     *
     * @deprecated Use {@link #exit(int)} instead
     */
    @Deprecated
    void deactivate();

    /**
     * Login to the device. This function is called by the client login process.
     *
     * @param deviceType    deviceType The device the action should be executed on
     * @param strUserName   user name passed to the device to select the correct certificate for login.
     */
    @Deprecated
    void doLogin(AstDeviceType deviceType, String strUserName, String pin);

    /**
     * PIN unblock - provide PIN, PUK and new PIN to the device to unblock the PIN.
     *
     * @param stPuk PUK as String. To delete the PUK from memory, the char array should be overwritten by setting each
     *              character to a space before releasing the array.
     * @param stPin PIN as String. To delete the PIN from memory, the char array should be overwritten by setting each
     *              character to a space before releasing the array.
     * @deprecated Use {@link #doPinUnblock(char[], char[])} instead
     */
    @Deprecated
    void doPinUnblock(String stPuk, String stPin);

    /**
     * Provide transport PIN and new PIN to the device.
     *
     * @param transportPin the transport pin.
     * @param newPin       the new pin.
     * @deprecated Use {@link #doTransportPin(char[], char[])} instead
     */
    @Deprecated
    void doTransportPin(String transportPin, String newPin);

    /**
     * Provide the AST portion of the old PIN and the new PIN to the device.
     *
     * @param deviceType       The device the action should be executed on
     * @param confirmationType Specifies if this is an authorization or SCA request
     * @param oldPin           PIN as String. To delete the PIN from memory, the char array should be overwritten by setting
     *                         each character to a space before releasing the array.
     * @param newPin           PIN as String. To delete the PIN from memory, the char array should be overwritten by setting
     *                         each character to a space before releasing the array.
     * @deprecated Use {@link #doPinChange(AstDeviceType, AstConfirmation, char[], char[])} instead
     */
    @Deprecated
    void doPinChange(AstDeviceType deviceType, AstConfirmation confirmationType, String oldPin, String newPin);

    /**
     * trigger the request if a new PIN is required.
     *
     * @param deviceType       The device the action should be executed on
     * @param confirmationType Specifies if this is an authorization or SCA request
     * @param pinText          pin string to be used as pin text.
     * @deprecated use {@link #doPinRequired(AstDeviceType, AstConfirmation, char[])} instead
     */
    @Deprecated
    void doPinRequired(AstDeviceType deviceType, AstConfirmation confirmationType, String pinText);
}
