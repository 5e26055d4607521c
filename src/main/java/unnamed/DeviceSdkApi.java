/*
 * Acts as the application-facing SDK API for one device type, backed by either a device session or
 * a hardware session. Request methods such as initialize, login, activate, confirmPin and
 * confirmTransaction follow the same pattern: they check the current CommandState, validate their
 * parameters, and wipe secret characters on any early exit. They then advance the state and hand a
 * task to the matching session. Failures are not thrown to the caller but queued on this object as
 * status and code tasks through addTask. The notify methods are called back by the sessions; they
 * move the state machine on and forward results to the AstSdkListener, and most of them do nothing
 * while the state is SHUTTING_DOWN. Shutdown and update requests block in requestShutdown on
 * commandQueue until confirmExit or completePendingRequest answers, or until ten seconds pass.
 */
package unnamed;

import com.selrira.midapp.ast.api.AstSdkListener;
import com.selrira.midapp.ast.api.enums.AstCheckPinReason;
import com.selrira.midapp.ast.api.enums.AstConfirmation;
import com.selrira.midapp.ast.api.enums.AstConfirmationType;
import com.selrira.midapp.ast.api.enums.AstConnectionState;
import com.selrira.midapp.ast.api.enums.AstContextType;
import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.api.enums.AstInformationKey;
import com.selrira.midapp.ast.api.enums.AstMessageType;
import com.selrira.midapp.ast.api.enums.AstPinReason;
import com.selrira.midapp.ast.api.enums.AstPropertyOwner;
import com.selrira.midapp.ast.api.enums.AstPropertyType;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.comm.CommException;
import com.selrira.midapp.ast.sdk.comm.Component;
import com.selrira.midapp.ast.sdk.comm.RefKey;
import com.selrira.midapp.ast.sdk.comm.ReceiverRegistry;
import com.selrira.midapp.ast.sdk.comm.Request;
import com.selrira.midapp.ast.sdk.comm.CommSettings;
import com.selrira.midapp.ast.sdk.comm.Task;

import java.security.cert.X509Certificate;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The inherited config holds the working device settings and logTag is the log tag; both are used
 * throughout. The super constructor seeds config with the device type only, and initialize later
 * copies the full settings into it.
 */
final public class DeviceSdkApi extends Request
{
    /**
     * Session for device types other than MIDENTITY, created in initialize. It is null before
     * initialization and after teardown, and sendToDeviceModel throws while it is null.
     */
    private AppSdkSession deviceHandler;
    /**
     * Hardware session, created by initialize for MIDENTITY or by beginDeviceLogin. PIN
     * confirmation, transactions, PIN change and device detection are routed here for every device
     * type.
     */
    private DeviceSession midentityHandler;
    /**
     * Built once in the constructor with a back-reference to this API; resetState does not touch
     * it, so it outlives a shutdown.
     */
    private PinCommand pinHandler;
    private PropertyHandler propertyHandler;

    public static int defaultCode = -1;
    /**
     * Stays null until registerHardwareCallback is called; notifyDataAvailable only forwards
     * update status while this is set.
     */
    private UpdateHandler hardwareCallback = null;
    /**
     * Replaced by setListener. Every notify method calls it without a null check.
     */
    AstSdkListener listener;
    /**
     * Holds the single timer for the current transaction block, or null when none is running;
     * cancelTransactionTimer owns its disposal.
     */
    private Timer transactionTimer;

    /**
     * The state machine shared by requests and callbacks. Requests gate on it through
     * requireState, and callbacks write it directly, usually after checking for SHUTTING_DOWN.
     */
    CommandState state = CommandState.UNINITIALIZED;
    /**
     * Lets a repeated initialize be refused once before it is honoured. Example: the first call
     * succeeds; the second returns INVALID_STATE and sets this flag; the third tears down both
     * sessions and initializes again.
     */
    private boolean alreadyInitWarned = false;
    /**
     * Hand-off from the callback side to a thread blocked in requestShutdown. confirmExit offers
     * DO_EXIT, and completePendingRequest offers DO_UPDATE while the state is UPDATE. resetState
     * clears it so that stale entries are gone before the next wait.
     */
    private LinkedBlockingQueue<DeviceOperation> commandQueue = new LinkedBlockingQueue<DeviceOperation>();
    /**
     * Serializes requestShutdown calls, so that only one caller waits on commandQueue at a time.
     */
    private final Object queueLock = new Object();
    /**
     * Set when the confirmation timer fires before a PIN or transaction prompt is open. The next
     * prompt consumes it, and cancelTransactionTimer clears it.
     */
    boolean timeoutPending = false;

    /**
     * Initializes lazily with aSettings when nothing is set up yet, but does not look at the
     * status initialize returns. If no hardware session exists afterwards, the send throws
     * ERROR_MODEL_NOT_EXIST. This also happens when the configured type is not MIDENTITY, because
     * initialize then builds only the device session.
     */
    public final void detectHwDevices(CommSettings aSettings)
    {
        if (state == CommandState.UNINITIALIZED)
        {
            initialize(aSettings);
        }

        try
        {
            sendToHardwareModel(new StartDetectionCommand());
        }
        catch (CommException e)
        {
            // The failure is reported as two tasks: an INTERNAL_ERROR status with an empty list,
            // followed by the exception's code and subcode.
            addTask(new StatusListCommand(AstStatus.INTERNAL_ERROR, new LinkedList<String>()));
            addTask(new CodeValueCommand(e.code, e.subCode));
        }
    }

    public DeviceSdkApi(AstSdkListener listener, AstDeviceType aDeviceType)
    {
        // Leaves state at UNINITIALIZED. No session exists until initialize runs, so every send
        // before then throws ERROR_MODEL_NOT_EXIST.
        super(Component.SDK_API, new CommSettings(aDeviceType));
        Logger.LOG.beginThreadBlock("API").appendCode(285).newLine();
        this.listener = listener;
        propertyHandler = new PropertyHandler(this);
        pinHandler = new PinCommand(this);
        commandQueue.clear();
        Logger.LOG.beginThreadBlock("API").appendCode(286).newLine();
    }

    /**
     * Stops the timer thread and drops its scheduled task. Clearing timeoutPending stops a timeout
     * from an earlier block from answering a later prompt. If cancel or purge throws, the failure
     * is only logged, and the field and flag keep their old values.
     */
    private void cancelTransactionTimer()
    {
        if (transactionTimer != null)
        {
            try
            {
                // Timer.cancel discards any scheduled task that has not run yet; a task that is
                // already running is allowed to finish.
                transactionTimer.cancel();
                transactionTimer.purge();
                transactionTimer = null;
                timeoutPending = false;
            }
            catch (Exception e)
            {
                Logger.LOG.beginThreadBlock(logTag).appendCode(284).newLine();
            }
        }
    }

    /**
     * Callers catch the ERROR_MODEL_NOT_EXIST exception and turn it into INTERNAL_ERROR status
     * tasks, so a missing session never reaches the application as an exception.
     */
    private void sendToDeviceModel(Task task) throws
            CommException
    {
        if (deviceHandler == null)
        {
            throw new CommException(ErrorSource.SDK_API_MODEL, SdkErrorCode.ERROR_MODEL_NOT_EXIST.code);
        }
        deviceHandler.addTask(task);
    }

    public final AstStatus initialize(CommSettings config)
    {
        AstStatus deviceError;
        // This logs the device type of the settings already held, before the new config is copied
        // in.
        Logger.LOG.beginThreadBlock(logTag).appendCode(287).appendText(this.config.getDeviceType().toString()).newLine();

        // A second call while initialized first returns INVALID_STATE once. Only the call after
        // that falls through to shutdownHandlers, which resets state to UNINITIALIZED so setup can
        // start again.
        if (state != CommandState.UNINITIALIZED)
        {
            if (!alreadyInitWarned)
            {
                alreadyInitWarned = true;
                Logger.LOG.beginThreadBlock(logTag).appendText(SdkErrorCode.SDK_ALREADY_INITIALIZED.toString()).newLine();
                addTask(new CodeValueCommand(ErrorSource.SDK_API_MODEL.getCode(), SdkErrorCode.SDK_ALREADY_INITIALIZED.code));
                return AstStatus.INVALID_STATE;
            }
            shutdownHandlers();
        }
        // Reached after a successful teardown or on the first initialization, so the next
        // redundant call is warned about once more.
        alreadyInitWarned = false;

        // A null config leaves the state and both sessions as they were and reports
        // PARAM_SDK_CONFIGURATION_NULL.
        if (config == null)
        {
            addTask(new CodeValueCommand(ErrorSource.SDK_API_MODEL.getCode(), SdkErrorCode.PARAM_SDK_CONFIGURATION_NULL.code));
            deviceError = AstStatus.INVALID_PARAMETER;
        }
        else
        {
            this.config.copyFrom(config);
            // Each initialization installs a new lock on the settings object that the new session
            // receives.
            this.config.setLock(new ReentrantLock());
            // Set before the session is built, so that login, activate and reactivate pass their
            // WAIT_FOR_LOGIN check as soon as initialization returns.
            state = CommandState.WAIT_FOR_LOGIN;
            try
            {
                // MIDENTITY gets a hardware session and a login command whose certificate, key and
                // file arguments are all null and whose path is 0. Every other type gets a device
                // session and a crypto context command.
                if (this.config.getDeviceType() == AstDeviceType.MIDENTITY)
                {
                    midentityHandler = new DeviceSession(this.config, this);
                    sendToHardwareModel(new DeviceLoginCommand(null, null, null, null, null, 0, null));
                }
                else
                {
                    deviceHandler = new AppSdkSession(this.config, this);
                    sendToDeviceModel(new CryptoContextCommand());
                }
            }
            catch (CommException e)
            {
                // In this case the method returns INTERNAL_ERROR to the caller and also queues
                // ERROR_DURING_INITIALIZATION as a code task.
                addTask(new CodeValueCommand(ErrorSource.SDK_API_MODEL.getCode(), SdkErrorCode.ERROR_DURING_INITIALIZATION.code));
                return AstStatus.INTERNAL_ERROR;
            }
            Logger.LOG.beginThreadBlock(logTag).appendCode(288).appendText(AstStatus.OK.toString()).newLine();
            deviceError = AstStatus.OK;
        }

        return deviceError;
    }

    /**
     * Synchronized on this object, which is separate from queueLock. SHUTTING_DOWN is set first,
     * so callbacks that arrive while the sessions close are dropped by the notify methods. Each
     * existing session is closed and then released, and resetState finally returns the state to
     * UNINITIALIZED.
     */
    private synchronized void shutdownHandlers()
    {
        state = CommandState.SHUTTING_DOWN;
        Logger.LOG.beginThreadBlock(logTag).appendCode(304).newLine();
        if (deviceHandler != null)
        {
            Logger.LOG.beginThreadBlock(logTag).appendCode(305).newLine();
            deviceHandler.close();
            deviceHandler = null;
        }

        if (midentityHandler != null)
        {
            Logger.LOG.beginThreadBlock(logTag).appendCode(306).newLine();
            midentityHandler.close();
            midentityHandler = null;
        }

        resetState();
    }

    /**
     * Drops both session references without closing them. Only shutdownHandlers closes them first;
     * shutdown() calls this directly.
     */
    private void resetState()
    {
        deviceHandler = null;
        midentityHandler = null;
        // Clearing the queue here keeps a DO_EXIT or DO_UPDATE left over from this run from
        // satisfying a wait in the next one.
        commandQueue.clear();
        state = CommandState.UNINITIALIZED;
    }

    @Override
    public final void handle(CommException e, Request toNotify)
    {
        // The Request argument is not used. Every communication failure goes through onError,
        // which alerts the listener once and enters SHUTTING_DOWN.
        onError(e);
    }

    @Override
    public final void shutdown()
    {
        // This path releases the sessions without closing them, and it skips the SHUTTING_DOWN
        // phase.
        resetState();
        Logger.LOG.beginThreadBlock(logTag).appendCode(315).newLine();
    }

    @Override
    protected final ErrorSource errorSource()
    {
        // Identifies this component as the error source in CommExceptions raised through the
        // Request base.
        return ErrorSource.SDK_API_MODEL;
    }

    @Override
    protected final int getUncaughtCode()
    {
        // The code the Request base uses for exceptions it did not expect.
        return SdkErrorCode.UNCHECKED_EXCEPTION.code;
    }

    /**
     * Returns true when the SDK ended up torn down, or was never initialized. It returns false
     * only when an update request was answered with DO_UPDATE. Example: with aRequest.ref equal to
     * DO_UPDATE, the state becomes UPDATE and the command is sent. The session then calls
     * completePendingRequest, which queues DO_UPDATE and sets WAIT_FOR_REQUEST. The poll returns
     * DO_UPDATE, and the method returns false with both sessions still open.
     */
    public final boolean requestShutdown(RefKey aRequest)
    {
        synchronized (queueLock)
        {
            Logger.LOG.beginThreadBlock(logTag).appendCode(290).appendText(this.config.getDeviceType().toString()).appendCode(291).newLine();
            if (state == CommandState.UNINITIALIZED)
            {
                Logger.LOG.beginThreadBlock(logTag).appendCode(292).appendText(this.config.getDeviceType().toString()).appendCode(293).appendText(state.toString()).newLine();
                return true;
            }

            if (config.getDeviceType() == AstDeviceType.MIDENTITY)
            {
                // For MIDENTITY, every registered receiver is unregistered before the request is
                // sent.
                ReceiverRegistry.INSTANCE.unregisterAll();
            }

            Logger.LOG.beginThreadBlock(logTag).appendCode(294).newLine();
            boolean requestSent = false;
            try
            {
                // The state chosen here matters: completePendingRequest only queues DO_UPDATE
                // while the state is UPDATE.
                if (aRequest.ref == DeviceOperation.DO_UPDATE)
                {
                    state = CommandState.UPDATE;
                }
                else
                {
                    state = CommandState.SHUTTING_DOWN;
                }
                // The device session is preferred whenever it exists; the hardware session is used
                // otherwise.
                if (deviceHandler != null)
                {
                    sendToDeviceModel(new CommandTask(aRequest));
                }
                else
                {
                    sendToHardwareModel(new CommandTask(aRequest));
                }
                requestSent = true;
            }
            catch (CommException e)
            {
                Logger.LOG.beginThreadBlock(logTag).appendCode(300).appendThrowable(e).newLine();
            }

            // If the send failed there is nothing to wait for, and teardown starts at once.
            if (requestSent)
            {
                try
                {
                    Logger.LOG.beginThreadBlock(logTag).appendCode(295).newLine();
                    // Blocks for up to ten seconds while queueLock is held, so a concurrent
                    // requestShutdown waits behind this one.
                    DeviceOperation operation = commandQueue.poll(10, TimeUnit.SECONDS);
                    Logger.LOG.beginThreadBlock(logTag).appendCode(296).newLine();

                    // A timeout is only logged; teardown then goes ahead without confirmation from
                    // the session.
                    if (operation == null)
                    {
                        Logger.LOG.beginThreadBlock(logTag).appendCode(297).newLine();
                    }
                    else if (aRequest.ref == DeviceOperation.DO_UPDATE && operation == DeviceOperation.DO_UPDATE)
                    {
                        Logger.LOG.beginThreadBlock(logTag).appendCode(298).appendText(this.config.getDeviceType().toString()).appendCode(299).newLine();
                        return false;
                    }
                }
                catch (InterruptedException e)
                {
                    Logger.LOG.beginThreadBlock(logTag).appendCode(301).appendThrowable(e).newLine();
                }
            }

            // Reached in every other case: a failed send, a timeout, DO_EXIT, DO_UPDATE after a
            // non-update request, or an interrupt.
            shutdownHandlers();
            Logger.LOG.beginThreadBlock(logTag).appendCode(302).appendText(this.config.getDeviceType().toString()).newLine();
            return true;
        }
    }

    /**
     * Delegates to CommandState.checkState. Callers treat the CommException it can throw as an
     * INVALID_STATE report and stop at that point.
     */
    protected final void requireState(CommandState... possibleStates) throws CommException
    {
        state.checkState(possibleStates);
    }

    /**
     * The prompt state is set before the listener runs, so the application may call confirmPin
     * from inside the callback. If the timer has already fired, the prompt is answered at once
     * with TIMEOUT. Should the listener have already confirmed, the state is no longer
     * WAIT_FOR_DO_PIN_REQUIRED, and that TIMEOUT answer is reported as INVALID_STATE.
     */
    public final void notifyPinRequiredBegin(AstDeviceType aDeviceType, AstPinReason aPinRequiredReason)
    {
        if (state == CommandState.SHUTTING_DOWN)
        {
            return;
        }
        state = CommandState.WAIT_FOR_DO_PIN_REQUIRED;
        listener.onPinRequiredBegin(aDeviceType, aPinRequiredReason);
        if (timeoutPending)
        {
            // Because the confirmation is not OK, confirmPin skips PIN validation, so this fixed
            // text is passed as the PIN without being checked.
            confirmPin(AstConfirmation.TIMEOUT, new SecureChars(new char[]{'T', 'i', 'm', 'e', 'o', 'u', 't'}));
            timeoutPending = false;
        }
    }

    /**
     * The state is not checked here, so connection changes reach the listener even during
     * shutdown. The reassignment of aState below happens after the listener has been called.
     */
    public final void notifyServerConnection(AstConnectionState aState)
    {
        listener.onServerConnection(config.getDeviceType(), aState);
        if (aState != AstConnectionState.CONNECTED)
        {
            aState = AstConnectionState.RECONNECTED;
        }
    }

    public final void notifyDeviceConnection(AstConnectionState status)
    {
        // This also reaches the listener in any state, including SHUTTING_DOWN.
        listener.onDeviceConnection(config.getDeviceType(), status);
    }

    public final void notifyLoginBegin(List<String> userids)
    {
        if (state == CommandState.SHUTTING_DOWN)
        {
            return;
        }
        listener.onLoginBegin(config.getDeviceType(), userids);
    }

    /**
     * The state only moves while a login is awaited. OK or UPDATE_AVAILABLE opens
     * WAIT_FOR_REQUEST. UNKNOWN_CERTIFICATE deactivates the user and falls back to INITIALIZED
     * when no users remain, or to WAIT_FOR_LOGIN otherwise. Any other result returns to
     * WAIT_FOR_LOGIN. The listener is told in every state except SHUTTING_DOWN.
     */
    public final void notifyLoginEnd(AstStatus aResult, String aText, String aUserid, int aLockCode, int aFailedAttempts) throws CommException
    {
        if (state == CommandState.SHUTTING_DOWN)
        {
            return;
        }
        if (state == CommandState.WAIT_FOR_LOGIN_END)
        {
            if (aResult == AstStatus.OK || aResult == AstStatus.UPDATE_AVAILABLE)
            {
                state = CommandState.WAIT_FOR_REQUEST;
            }
            else if (aResult == AstStatus.UNKNOWN_CERTIFICATE)
            {
                UserDataStore.getInstance().deactivateUser(aUserid);
                if (UserDataStore.getInstance().listUsers().size() == 0)
                {
                    state = CommandState.INITIALIZED;
                }
                else
                {
                    state = CommandState.WAIT_FOR_LOGIN;
                }
            }
            else
            {
                state = CommandState.WAIT_FOR_LOGIN;
            }
        }
        listener.onLoginEnd(config.getDeviceType(), aResult, aText, aUserid, aLockCode, aFailedAttempts);
    }

    /**
     * No state is required here; the reason is logged and handed to the PIN handler's
     * transport-PIN begin report.
     */
    public final void checkPin(AstCheckPinReason aReason)
    {
        if (state == CommandState.SHUTTING_DOWN)
        {
            return;
        }
        Logger.LOG.beginThreadBlock("API").appendCode(323).appendText(aReason.toString()).appendCode(324).newLine();
        pinHandler.reportTransportPinBegin(aReason);
    }

    /**
     * Checks run in this order: the prompt state, a null confirmation, then PIN validation, which
     * applies only for OK. Each early exit wipes the PIN. After a successful send the PIN is not
     * wiped here, because it travels inside the ConfirmPinCommand.
     */
    public final void confirmPin(AstConfirmation aConfirmation, SecureChars aPin)
    {
        try
        {
            requireState(CommandState.WAIT_FOR_DO_PIN_REQUIRED);
        }
        catch (CommException e)
        {
            addTask(new StatusCodeEventCommand(AstStatus.INVALID_STATE, 0));
            addTask(new CodeValueCommand(e.code, e.subCode));
            SecureChars.wipe(aPin);
            return;
        }

        if (aConfirmation == null)
        {
            addTask(new StatusCodeEventCommand(AstStatus.INVALID_PARAMETER, 0));
            addTask(new CodeValueCommand(ErrorSource.SDK_API_MODEL.getCode(), SdkErrorCode.PARAM_SDK_CONFIRMATION_TYPE_IS_NULL.code));
            SecureChars.wipe(aPin);
            return;
        }
        else if (aConfirmation == AstConfirmation.OK)
        {
            // When this returns false, the method only wipes the PIN and returns. Any report is
            // left to the validator, which receives this API.
            if (!ParameterProperty.PinRequired_Pin_Parameter_Properties.validateBytes(aPin, this))
            {
                SecureChars.wipe(aPin);
                return;
            }
        }
        // Leaving WAIT_FOR_DO_PIN_REQUIRED before the send makes a second confirmPin for the same
        // prompt fail the state check.
        state = CommandState.DO_PIN_REQUIRED;
        try
        {
            sendToHardwareModel(new ConfirmPinCommand(aConfirmation, aPin));
        }
        catch (CommException e)
        {
            addTask(new StatusCodeEventCommand(AstStatus.INTERNAL_ERROR, 0));
            addTask(new CodeValueCommand(e.code, e.subCode));
            SecureChars.wipe(aPin);
        }
    }

    /**
     * Forwards to the property handler's set-property end report, with the status and the code
     * pair.
     */
    public final void notifyPropertyStatus(AstStatus aStatus, int aCodeType, int aCode)
    {
        if (state == CommandState.SHUTTING_DOWN)
        {
            return;
        }
        Logger.LOG.beginThreadBlock("API").appendCode(329).appendEnum(aStatus).appendCode(330).newLine();
        propertyHandler.reportSetPropertyEnd(aStatus, aCodeType, aCode);
    }

    /**
     * Forwards to the property handler's get-property end report, with the value bytes, data type
     * and code.
     */
    public final void notifyPropertyData(AstStatus aStatus, byte[] aValue, AstPropertyType aDataType, int aCode)
    {
        if (state == CommandState.SHUTTING_DOWN)
        {
            return;
        }
        Logger.LOG.beginThreadBlock("API").appendCode(331).appendEnum(aStatus).appendCode(332).newLine();
        propertyHandler.reportGetPropertyEnd(aStatus, aValue, aDataType, aCode);
    }

    public final void notifyCertificate(byte[] aCert)
    {
        // The entry is logged before the shutdown check, so certificates that arrive during
        // shutdown still show up in the log.
        Logger.LOG.beginThreadBlock("API").appendCode(307).appendText(this.config.getDeviceType().toString()).appendCode(308).newLine();
        if (state == CommandState.SHUTTING_DOWN)
        {
            return;
        }
        try
        {
            // log the subject name of the certificate
            String tmp = UserDataStore.subjectNameOf(aCert);
            Logger.LOG.appendVariable(tmp);
        }
        catch (Exception e)
        {
            // log the issue and send to the app as it is
            Logger.LOG.beginThreadBlock("API").appendCode(309).appendThrowable(e);
        }
        // The raw certificate bytes are forwarded unchanged, whatever the subject-name lookup did.
        listener.onCertificateDataAvailable(config.getDeviceType(), aCert);
    }

    public final void notifyInformation(AstContextType aContextType, AstInformationKey aKey, byte[] anInformation)
    {
        if (state != CommandState.SHUTTING_DOWN)
        {
            // The information bytes are written to the log as hex before they are forwarded.
            Logger.LOG.beginThreadBlock("API").appendCode(333).appendEnum(aKey).appendCode(334).appendText(CommonUtils.toHex(anInformation)).appendCode(335).newLine();
            listener.onInformationAvailable(aContextType, aKey, anInformation);
        }
    }

    public final void notifyReActivationEnd(AstStatus aResult)
    {
        if (state == CommandState.SHUTTING_DOWN)
        {
            return;
        }
        // The result goes to the listener without a device type, unlike most other callbacks.
        listener.onReActivationEnd(aResult);
    }

    public final void notifyActivationBegin()
    {
        if (state == CommandState.SHUTTING_DOWN)
        {
            return;
        }
        listener.onActivationBegin(config.getDeviceType());
    }

    /**
     * Only a result outside INVALID_DEVICE, INVALID_STATE and INTERNAL_ERROR opens
     * PIN_CHANGE_BEGIN, which confirmPinChange requires. Example: INVALID_STATE leaves the state
     * unchanged, for instance at CHANGE_PIN_REQUEST, and a following confirmPinChange is rejected.
     */
    public final void notifyPinChangeBegin(AstStatus aResult)
    {
        if (state == CommandState.SHUTTING_DOWN)
        {
            return;
        }

        if (aResult == AstStatus.INVALID_DEVICE || aResult == AstStatus.INVALID_STATE || aResult == AstStatus.INTERNAL_ERROR)
        {
        }
        else
        {
            state = CommandState.PIN_CHANGE_BEGIN;
        }
        listener.onPinChangeBegin(config.getDeviceType(), aResult);
    }

    /**
     * This error set contains INVALID_PARAMETER, not INVALID_DEVICE. Any other result returns the
     * state to WAIT_FOR_REQUEST, and the attempt count is passed through unchanged.
     */
    public final void notifyPinChangeEnd(AstStatus aResult, int aFaultyPinAttempts)
    {
        if (state == CommandState.SHUTTING_DOWN)
        {
            return;
        }

        if (aResult == AstStatus.INVALID_PARAMETER || aResult == AstStatus.INVALID_STATE || aResult == AstStatus.INTERNAL_ERROR)
        {
        }
        else
        {
            state = CommandState.WAIT_FOR_REQUEST;
        }
        Logger.LOG.beginThreadBlock(logTag).appendCode(311).appendText(aResult.toString()).appendCode(312).appendInt(aFaultyPinAttempts).appendCode(313).newLine();
        listener.onPinChangeEnd(config.getDeviceType(), aResult, aFaultyPinAttempts);
    }

    public final void notifyActivationEnd(AstStatus aResult)
    {
        if (state == CommandState.SHUTTING_DOWN)
        {
            return;
        }
        listener.onActivationEnd(config.getDeviceType(), aResult);
    }

    /**
     * Forwards the detection result and device list as given, with no device type attached.
     */
    public final void notifyHwDevicesDetected(AstStatus aResult, List<String> aDevices)
    {
        if (state == CommandState.SHUTTING_DOWN)
        {
            return;
        }

        listener.onDetectHwDevicesEnd(aResult, aDevices);
    }

    public final void notifyHwDeviceConnected(AstStatus aResult)
    {
        if (state == CommandState.SHUTTING_DOWN)
        {
            return;
        }

        listener.onConnectHwDeviceEnd(aResult);
    }

    /**
     * Forwards to the PIN handler's pin-unblock end report.
     */
    public final void notifyPinChangeStatus(AstStatus aStatus, int aFaultyPinAttempts)
    {
        if (state == CommandState.SHUTTING_DOWN)
        {
            return;
        }
        Logger.LOG.beginThreadBlock("API").appendCode(318).appendText(aStatus.toString()).appendCode(319).appendInt(aFaultyPinAttempts).appendCode(320).newLine();
        pinHandler.reportPinUnblockEnd(aStatus, aFaultyPinAttempts);
    }

    /**
     * Forwards to the PIN handler's transport-PIN end report.
     */
    public final void notifyPinChangeDone(AstStatus aStatus)
    {
        if (state == CommandState.SHUTTING_DOWN)
        {
            return;
        }
        Logger.LOG.beginThreadBlock("API").appendCode(321).appendText(aStatus.toString()).appendCode(322).newLine();
        pinHandler.reportTransportPinEnd(aStatus);
    }

    /**
     * Mirrors confirmPin with two secrets. The state must be PIN_CHANGE_BEGIN. For OK, the old PIN
     * is validated before the new one. Every early exit wipes both PINs. After a successful send,
     * the PINs travel inside the PinChangeCommand.
     */
    public final void confirmPinChange(AstConfirmation aConfirmation, SecureChars anOldPin, SecureChars aNewPin)
    {
        try
        {
            requireState(CommandState.PIN_CHANGE_BEGIN);
        }
        catch (CommException e)
        {
            addTask(new StatusCodeCommand(AstStatus.INVALID_STATE, 0));
            addTask(new CodeValueCommand(e.code, e.subCode));
            SecureChars.wipe(anOldPin);
            SecureChars.wipe(aNewPin);
            return;
        }

        if (aConfirmation == null)
        {
            addTask(new StatusCodeCommand(AstStatus.INVALID_PARAMETER, 0));
            addTask(new CodeValueCommand(ErrorSource.SDK_API_MODEL.getCode(), SdkErrorCode.PARAM_SDK_CONFIRMATION_TYPE_IS_NULL.code));
            SecureChars.wipe(anOldPin);
            SecureChars.wipe(aNewPin);
            return;
        }
        else if (aConfirmation == AstConfirmation.OK)
        {
            if (!ParameterProperty.ChangePin_Pin_Parameter_Properties.validateBytes(anOldPin, this))
            {
                SecureChars.wipe(anOldPin);
                SecureChars.wipe(aNewPin);
                return;
            }
            if (!ParameterProperty.ChangePin_NewPin_Parameter_Properties.validateBytes(aNewPin, this))
            {
                SecureChars.wipe(anOldPin);
                SecureChars.wipe(aNewPin);
                return;
            }
        }
        // Leaving PIN_CHANGE_BEGIN before the send rejects a repeated confirmation for the same
        // change.
        state = CommandState.DO_PIN_CHANGE;
        // an empty challenge is passed
        SecureChars challengeChars = new SecureChars(new char[0]);
        try
        {
            sendToHardwareModel(new PinChangeCommand(aConfirmation, anOldPin, challengeChars, aNewPin));
        }
        catch (CommException e)
        {
            addTask(new StatusCodeCommand(AstStatus.INTERNAL_ERROR, 0));
            addTask(new CodeValueCommand(e.code, e.subCode));
            SecureChars.wipe(anOldPin);
            SecureChars.wipe(aNewPin);
        }
    }

    /**
     * Forwards to the property handler's get-property begin report.
     */
    public final void notifyPropertyWrite(AstStatus aStatus)
    {
        if (state == CommandState.SHUTTING_DOWN)
        {
            return;
        }
        Logger.LOG.beginThreadBlock("API").appendCode(327).appendEnum(aStatus).appendCode(328).newLine();
        propertyHandler.reportGetPropertyBegin(aStatus);
    }

    /**
     * Forwards to the property handler's set-property begin report.
     */
    public final void notifyPropertyEnd(AstStatus aStatus)
    {
        if (state == CommandState.SHUTTING_DOWN)
        {
            return;
        }
        Logger.LOG.beginThreadBlock("API").appendCode(325).appendEnum(aStatus).appendCode(326).newLine();
        propertyHandler.reportSetPropertyBegin(aStatus);
    }

    /**
     * Closes and drops the device session before anything else. For MIDENTITY it then wipes the
     * key PIN and throws, with the device session already gone. Otherwise it builds a hardware
     * session and sends a login carrying the certificate, CA selection, file, key and key PIN.
     * Unlike the public requests, failures are thrown to the caller rather than queued.
     */
    public final void beginDeviceLogin(int aPath, byte[] aSelectedCa, byte[] aFile, X509Certificate aCaliCert, byte[] aCaliKey, SecureChars aKeyPin, UpdateStatusKey aKeyCallback) throws CommException
    {
        Logger.LOG.beginThreadBlock(logTag).appendCode(316).newLine();
        deviceHandler.close();
        deviceHandler = null;

        if (config.getDeviceType() == AstDeviceType.MIDENTITY)
        {
            SecureChars.wipe(aKeyPin);
            throw new CommException(ErrorSource.SDK_API_MODEL, SdkErrorCode.ERROR_DURING_DO_BEGIN_DEVICE_LOGIN.code);
        }
        midentityHandler = new DeviceSession(config, this);
        sendToHardwareModel(new DeviceLoginCommand(aCaliCert, aSelectedCa, aFile, aKeyPin, aCaliKey, aPath, aKeyCallback));
    }

    public final void beginHardwareTransaction()
    {
        if (state == CommandState.SHUTTING_DOWN)
        {
            return;
        }

        // Cancelling here also clears timeoutPending, so the hardware transaction is not answered
        // with a timeout from the confirmation timer.
        cancelTransactionTimer();
        listener.onInfoHardwareTransactionBegin();
    }

    public final void endHardwareTransaction()
    {
        if (state == CommandState.SHUTTING_DOWN)
        {
            return;
        }

        listener.onInfoHardwareTransactionEnd();
    }

    /**
     * Sets HARDWARE_DISPLAY_MESSAGE. endHardwareDisplay leaves it for WAIT_FOR_REQUEST, whatever
     * state came before.
     */
    public final void beginHardwareDisplay()
    {
        if (state == CommandState.SHUTTING_DOWN)
        {
            return;
        }
        state = CommandState.HARDWARE_DISPLAY_MESSAGE;
        listener.onInfoHardwareDisplayMessageBegin();
    }

    public final void endHardwareDisplay()
    {
        if (state == CommandState.SHUTTING_DOWN)
        {
            return;
        }
        state = CommandState.WAIT_FOR_REQUEST;
        listener.onInfoHardwareDisplayMessageEnd();
    }

    public final void setListener(AstSdkListener aListener)
    {
        // No null check is made; every later callback goes to the new listener.
        listener = aListener;
    }

    /**
     * Package-private counterpart of sendToDeviceModel for the hardware session. It throws
     * ERROR_MODEL_NOT_EXIST while that session is null.
     */
    final void sendToHardwareModel(Task task)
            throws CommException
    {
        if (midentityHandler == null)
        {
            throw new CommException(ErrorSource.SDK_API_MODEL, SdkErrorCode.ERROR_MODEL_NOT_EXIST.code);
        }
        midentityHandler.addTask(task);
    }

    public final void requestProperty(String aPropertyName, AstPropertyOwner aPropertyOwner)
    {
        // No state check is made here; the property handler decides how to proceed.
        propertyHandler.getProperty(aPropertyName, aPropertyOwner);
    }

    public final void setProperty(String aPropertyName, byte[] aValue, AstPropertyType aPropertyType, AstPropertyOwner aPropertyOwner, int aCodetype, int aCode)
    {
        // Passes every argument on unchanged to the property handler.
        propertyHandler.setProperty(aPropertyName, aValue, aPropertyType, aPropertyOwner, aCodetype, aCode);
    }

    /**
     * Opens TRANSACTION_BEGIN before the listener runs, so the application can confirm from inside
     * the callback. A timer that already fired answers with TIMEOUT and the text "TIMEOUT". That
     * text goes through the same display-data validation as an application call.
     */
    public final void notifyTransactionBegin(String transactionData, AstConfirmationType confirmationType)
    {
        if (state == CommandState.SHUTTING_DOWN)
        {
            return;
        }
        state = CommandState.TRANSACTION_BEGIN;
        listener.onTransactionBegin(config.getDeviceType(), transactionData, confirmationType);
        if (timeoutPending)
        {
            confirmTransaction(AstConfirmation.TIMEOUT, "TIMEOUT");
            timeoutPending = false;
        }
    }

    /**
     * Apart from the three error results, any result moves the state to TRANSACTION_BLOCK.
     */
    public final void notifyTransactionEnd(AstStatus aResult)
    {
        if (state == CommandState.SHUTTING_DOWN)
        {
            return;
        }

        if (aResult == AstStatus.INVALID_PARAMETER || aResult == AstStatus.INVALID_STATE || aResult == AstStatus.INTERNAL_ERROR)
        {
        }
        else
        {
            state = CommandState.TRANSACTION_BLOCK;
        }

        listener.onTransactionEnd(config.getDeviceType(), aResult);
    }

    /**
     * INVALID_PIN reopens WAIT_FOR_DO_PIN_REQUIRED so that confirmPin may be called again with a
     * new PIN. The three error results leave the state alone, and any other result moves to
     * TRANSACTION_BLOCK.
     */
    public final void notifyPinRequiredEnd(AstStatus aResult, int aFaultyPinAttempts)
    {
        if (state == CommandState.SHUTTING_DOWN)
        {
            return;
        }

        if (aResult == AstStatus.INVALID_PARAMETER || aResult == AstStatus.INVALID_STATE || aResult == AstStatus.INTERNAL_ERROR)
        {
        }
        else if (aResult == AstStatus.INVALID_PIN)
        {
            state = CommandState.WAIT_FOR_DO_PIN_REQUIRED;
        }
        else
        {
            state = CommandState.TRANSACTION_BLOCK;
        }

        listener.onPinRequiredEnd(config.getDeviceType(), aResult, aFaultyPinAttempts);
    }

    public final void notifyDisplayMessage(String aMessage, AstMessageType aMessageType)
    {
        if (state == CommandState.SHUTTING_DOWN)
        {
            return;
        }
        listener.onDisplayMessage(config.getDeviceType(), aMessage, aMessageType);
    }

    public final void confirmExit()
    {
        Logger.LOG.beginThreadBlock(logTag).appendCode(314).newLine();
        // The queue is unbounded, so this never blocks. An entry added while no requestShutdown is
        // waiting stays queued until resetState clears it.
        commandQueue.add(DeviceOperation.DO_EXIT);
    }

    public final boolean isStateReady()
    {
        // Delegates to CommandState.isOperational for the current state.
        return state.isOperational();
    }

    /**
     * Requires WAIT_FOR_LOGIN, then validates the PIN, the user id and the activation code in that
     * order. Every early exit wipes both secrets. For VIRTUALDEVICE, a user id that already exists
     * ends the call through notifyActivationEnd rather than through queued tasks.
     */
    public final void activate(SecureChars aPin, String aUserId, SecureChars aActivationCode)
    {
        Logger.LOG.beginThreadBlock(logTag).appendCode(289).appendText(this.config.getDeviceType().toString()).newLine();

        try
        {
            requireState(CommandState.WAIT_FOR_LOGIN);
        }
        catch (CommException e)
        {
            addTask(new StatusNotifyCommand(AstStatus.INVALID_STATE));
            addTask(new CodeValueCommand(e.code, e.subCode));
            SecureChars.wipe(aActivationCode);
            SecureChars.wipe(aPin);
            return;
        }
        if (!ParameterProperty.Activation_Pin_Parameter_Properties.validateBytes(aPin, this))
        {
            SecureChars.wipe(aActivationCode);
            SecureChars.wipe(aPin);
            return;
        }

        if (!ParameterProperty.Activation_UserId_Parameter_Properties.validateString(aUserId, this))
        {
            SecureChars.wipe(aActivationCode);
            SecureChars.wipe(aPin);
            return;
        }

        if (!ParameterProperty.Activation_ActivationCode_Parameter_Properties.validateBytes(aActivationCode, this))
        {
            SecureChars.wipe(aActivationCode);
            SecureChars.wipe(aPin);
            return;
        }

        // Only the virtual device keeps its users in UserDataStore, so the duplicate check is
        // limited to that type.
        if (config.getDeviceType() == AstDeviceType.VIRTUALDEVICE)
        {
            List<String> users = UserDataStore.getInstance().listUsers();
            if (users.contains(aUserId))
            {
                notifyActivationEnd(AstStatus.USER_ID_ALREADY_EXISTS);
                SecureChars.wipe(aActivationCode);
                SecureChars.wipe(aPin);
                return;
            }
        }

        state = CommandState.WAIT_FOR_LOGIN;
        try
        {
            // VIRTUALDEVICE uses the device session; every other type, not just MIDENTITY, uses
            // the hardware session.
            if (config.getDeviceType() == AstDeviceType.VIRTUALDEVICE)
            {
                sendToDeviceModel(new RoutedMessageAction(aPin, aUserId, aActivationCode));
            }
            else
            {
                sendToHardwareModel(new RoutedMessageAction(aPin, aUserId, aActivationCode));
            }
        }
        catch (CommException e)
        {
            addTask(new StatusNotifyCommand(AstStatus.INTERNAL_ERROR));
            addTask(new CodeValueCommand(e.code, e.subCode));
            SecureChars.wipe(aActivationCode);
            SecureChars.wipe(aPin);
        }
    }

    /**
     * Follows the same pattern as activate, but validates the PIN, then the activation code, then
     * the user id. For VIRTUALDEVICE the user must already exist; otherwise the listener gets
     * INVALID_USER_ID directly.
     */
    public final void reactivate(SecureChars aPin, String aUserId, SecureChars aActivationCode)
    {
        try
        {
            requireState(CommandState.WAIT_FOR_LOGIN);
        }
        catch (CommException e)
        {
            addTask(new StatusResetCommand(AstStatus.INVALID_STATE));
            addTask(new CodeValueCommand(e.code, e.subCode));
            SecureChars.wipe(aPin);
            SecureChars.wipe(aActivationCode);
            return;
        }
        if (!ParameterProperty.ReActivation_Pin_Parameter_Properties.validateBytes(aPin, this))
        {
            SecureChars.wipe(aPin);
            SecureChars.wipe(aActivationCode);
            return;
        }

        if (!ParameterProperty.ReActivation_ActivationCode_Parameter_Properties.validateBytes(aActivationCode, this))
        {
            SecureChars.wipe(aPin);
            SecureChars.wipe(aActivationCode);
            return;
        }

        if (!ParameterProperty.ReActivation_UserId_Parameter_Properties.validateString(aUserId, this))
        {
            SecureChars.wipe(aPin);
            SecureChars.wipe(aActivationCode);
            return;
        }

        if (config.getDeviceType() == AstDeviceType.VIRTUALDEVICE && !UserDataStore.getInstance().listUsers().contains(aUserId))
        {
            listener.onReActivationEnd(AstStatus.INVALID_USER_ID);
            SecureChars.wipe(aPin);
            SecureChars.wipe(aActivationCode);
            return;
        }

        state = CommandState.WAIT_FOR_LOGIN;
        try
        {
            // Sent to the device session for every device type. For MIDENTITY that session is
            // null, so this throws and is reported as INTERNAL_ERROR.
            sendToDeviceModel(new DataCommand(aPin, aUserId, aActivationCode));
        }
        catch (CommException e)
        {
            addTask(new StatusResetCommand(AstStatus.INTERNAL_ERROR));
            addTask(new CodeValueCommand(e.code, e.subCode));
            SecureChars.wipe(aPin);
            SecureChars.wipe(aActivationCode);
        }
    }

    /**
     * For VIRTUALDEVICE an unknown user id is answered directly on the listener, with null text
     * and zero counts. Otherwise the state becomes WAIT_FOR_LOGIN_END, and notifyLoginEnd picks
     * the next state from the result. MIDENTITY logs in through the hardware session and other
     * types through the device session.
     */
    public final void login(SecureChars aPin, String aUserId)
    {
        try
        {
            requireState(CommandState.WAIT_FOR_LOGIN);
        }
        catch (CommException e)
        {
            addTask(new FullStatusCommand(AstStatus.INVALID_STATE, null, null, 0, 0));
            addTask(new CodeValueCommand(e.code, e.subCode));
            SecureChars.wipe(aPin);
            return;
        }
        if (!ParameterProperty.Login_Pin_Parameter_Properties.validateBytes(aPin, this))
        {
            SecureChars.wipe(aPin);
            return;
        }

        if (!ParameterProperty.Login_UserId_Parameter_Properties.validateString(aUserId, this))
        {
            SecureChars.wipe(aPin);
            return;
        }

        if (config.getDeviceType() == AstDeviceType.VIRTUALDEVICE && !UserDataStore.getInstance().listUsers().contains(aUserId))
        {
            listener.onLoginEnd(AstDeviceType.VIRTUALDEVICE, AstStatus.INVALID_USER_ID, null, null, 0, 0);
            SecureChars.wipe(aPin);
            return;
        }

        state = CommandState.WAIT_FOR_LOGIN_END;
        try
        {
            if (config.getDeviceType() == AstDeviceType.MIDENTITY)
            {
                sendToHardwareModel(new ChannelSendCommand(aPin, aUserId));
            }
            else
            {
                sendToDeviceModel(new ChannelSendCommand(aPin, aUserId));
            }
        }
        catch (CommException e)
        {
            addTask(new FullStatusCommand(AstStatus.INTERNAL_ERROR, null, null, 0, 0));
            addTask(new CodeValueCommand(e.code, e.subCode));
            SecureChars.wipe(aPin);
        }
    }

    /**
     * Uses the same lazy initialization as detectHwDevices, and the initialize result is not
     * checked here either. A missing hardware session surfaces as INTERNAL_ERROR tasks.
     */
    public final void connectHwDevice(CommSettings aSettings, String aDevice)
    {
        if (state == CommandState.UNINITIALIZED)
        {
            initialize(aSettings);
        }

        try
        {
            sendToHardwareModel(new DeviceDetectCommand(aDevice));
        }
        catch (CommException e)
        {
            addTask(new StatusNotifyCommand(AstStatus.INTERNAL_ERROR));
            addTask(new CodeValueCommand(e.code, e.subCode));
        }
    }

    public final void notifyDataAvailable(UpdateStatusKey aDownloadStatus)
    {
        if (state == CommandState.SHUTTING_DOWN)
        {
            return;
        }
        // Update status is dropped when no callback has been registered.
        if (hardwareCallback != null)
        {
            hardwareCallback.setUpdateInfo(config.getDeviceType(), aDownloadStatus);
        }
    }

    /**
     * Answers a pending request according to the current state. A PIN change request gets
     * INVALID_STATE and a report. A property request is reported as unexpected. UPDATE releases
     * the thread waiting in requestShutdown, which then returns false. Every other state is only
     * logged. Unless the state is SHUTTING_DOWN, every path ends at WAIT_FOR_REQUEST.
     */
    public final void completePendingRequest()
    {
        if (state == CommandState.SHUTTING_DOWN)
        {
            return;
        }
        if (state == CommandState.CHANGE_PIN_REQUEST)
        {
            listener.onPinChangeBegin(config.getDeviceType(), AstStatus.INVALID_STATE);
            listener.onReport(config.getDeviceType(), SdkErrorCode.UNEXPECTED_COMMAND_STATE_INTERNAL.code);
        }
        else if (state == CommandState.SET_GET_PROPERTY_REQUEST)
        {
            propertyHandler.reportUnexpectedCommand();
        }
        else if (state == CommandState.UPDATE)
        {
            // inform the caller to return immediately
            commandQueue.add(DeviceOperation.DO_UPDATE);
        }
        else
        {
            Logger.LOG.beginThreadBlock(logTag).appendCode(303).appendText(state.toString()).newLine();
        }
        state = CommandState.WAIT_FOR_REQUEST;
    }

    public final void requestChangePin()
    {
        try
        {
            // A PIN change can only start from WAIT_FOR_REQUEST, that is after a successful login
            // or after a finished transaction block or display message.
            requireState(CommandState.WAIT_FOR_REQUEST);
        }
        catch (CommException e)
        {
            addTask(new ErrorCommand(AstStatus.INVALID_STATE));
            addTask(new CodeValueCommand(e.code, e.subCode));
            return;
        }
        state = CommandState.CHANGE_PIN_REQUEST;
        try
        {
            // Always routed to the hardware session, with the configured device type carried in
            // the command.
            sendToHardwareModel(new ChangePinCommand(config.getDeviceType()));
        }
        catch (CommException e)
        {
            addTask(new ErrorCommand(AstStatus.INTERNAL_ERROR));
            addTask(new CodeValueCommand(e.code, e.subCode));
        }
    }

    /**
     * Moves to SHUTTING_DOWN so that only the first alert reaches the listener and later callbacks
     * are dropped. Before initialization nothing happens beyond the log entry. The sessions stay
     * open until a shutdown request tears them down.
     */
    public final void notifyAlert(int aCode, int aSubCode)
    {
        Logger.LOG.beginThreadBlock(logTag).appendCode(310).appendText(state.toString()).newLine();
        if (state == CommandState.UNINITIALIZED || state == CommandState.SHUTTING_DOWN)
        {
            return;
        }
        state = CommandState.SHUTTING_DOWN;

        listener.onAlert(this.config.getDeviceType(), aCode, aSubCode);
    }

    public final void notifyReport(int aCode)
    {
        Logger.LOG.beginThreadBlock("API").appendCode(336).appendText(this.config.getDeviceType().toString()).appendCode(337).appendInt(aCode).appendCode(338).newLine();
        // No state check is made, so reports reach the listener even during shutdown.
        listener.onReport(this.config.getDeviceType(), aCode);
    }

    public final void startPropertyUpdate()
    {
        // Starts a set-property sequence in the property handler.
        propertyHandler.beginSetProperty();
    }

    public final void finishPropertyUpdate()
    {
        // Starts a get-property sequence in the property handler.
        propertyHandler.beginGetProperty();
    }

    public final void finishPinChange()
    {
        if (state == CommandState.SHUTTING_DOWN)
        {
            return;
        }
        Logger.LOG.beginThreadBlock("API").appendCode(317).newLine();
        // Forwards to the PIN handler's pin-unblock begin report.
        pinHandler.reportPinUnblockBegin();
    }

    /**
     * Requires TRANSACTION_BEGIN and a non-null confirmation. The display data is checked with the
     * hardware rules for MIDENTITY and the software rules for VIRTUALDEVICE; other types skip the
     * check. The command always goes to the hardware session.
     */
    public final void confirmTransaction(AstConfirmation aConfirmation, String aDisplayData)
    {
        try
        {
            requireState(CommandState.TRANSACTION_BEGIN);
        }
        catch (CommException e)
        {
            addTask(new StatusEvent(AstStatus.INVALID_STATE));
            addTask(new CodeValueCommand(e.code, e.subCode));
            return;
        }

        if (aConfirmation == null)
        {
            addTask(new StatusEvent(AstStatus.INVALID_PARAMETER));
            addTask(new CodeValueCommand(ErrorSource.SDK_API_MODEL.getCode(), SdkErrorCode.PARAM_SDK_CONFIRMATION_TYPE_IS_NULL.code));
            return;
        }
        else if (config.getDeviceType() == AstDeviceType.MIDENTITY)
        {
            if (!ParameterProperty.HardwareTransaction_DisplayData_Parameter_Properties.validateString(aDisplayData, this))
            {
                return;
            }
        }
        else if (config.getDeviceType() == AstDeviceType.VIRTUALDEVICE)
        {
            if (!ParameterProperty.SoftwareTransaction_DisplayData_Parameter_Properties.validateString(aDisplayData, this))
            {
                return;
            }
        }

        // Leaving TRANSACTION_BEGIN before the send rejects a second confirmation for the same
        // transaction.
        state = CommandState.DO_TRANSACTION;
        try
        {
            sendToHardwareModel(new TransactionCommand(aConfirmation, aDisplayData));
        }
        catch (CommException e)
        {
            addTask(new StatusEvent(AstStatus.INTERNAL_ERROR));
            addTask(new CodeValueCommand(e.code, e.subCode));
        }
    }

    public final void registerHardwareCallback(UpdateHandler aHwEvent)
    {
        // Passing null stops notifyDataAvailable from forwarding update status.
        hardwareCallback = aHwEvent;
    }

    /**
     * Moves to TRANSACTION_BLOCK, tells the listener, then replaces any running timer with a new
     * one. The delay is aTimeout seconds converted to milliseconds with int arithmetic. Example:
     * 30 gives 30000 ms. Values above 2147483 overflow to a negative delay, and a negative delay
     * makes Timer.schedule throw IllegalArgumentException.
     */
    public final void beginTransactionBlock(int aTimeout)
    {
        if (state == CommandState.SHUTTING_DOWN)
        {
            return;
        }
        state = CommandState.TRANSACTION_BLOCK;
        listener.onTransactionBlockBegin(config.getDeviceType(), aTimeout);

        // cancel a timeout task
        cancelTransactionTimer();

        // create a timeout task
        transactionTimer = new Timer();
        // The timeout task gets this API, so it can act on the SDK once the block's time runs out.
        ConfirmationTimeoutTask task = new ConfirmationTimeoutTask(this);
        transactionTimer.schedule(task, aTimeout * 1000);
    }

    public final void endTransactionBlock()
    {
        if (state == CommandState.SHUTTING_DOWN)
        {
            return;
        }
        // Returning to WAIT_FOR_REQUEST allows requests such as requestChangePin again once the
        // block is over.
        state = CommandState.WAIT_FOR_REQUEST;
        listener.onTransactionBlockEnd(config.getDeviceType());

        // cancel a timeout task
        cancelTransactionTimer();
    }

    /**
     * Only the first error alerts the listener; after that the state is SHUTTING_DOWN and later
     * errors are dropped. The sessions are not closed here.
     */
    @Override
    public final void onError(CommException e)
    {
        if (state == CommandState.SHUTTING_DOWN)
        {
            return;
        }

        state = CommandState.SHUTTING_DOWN;
        listener.onAlert(this.config.getDeviceType(), e.code, e.subCode);
    }

    /**
     * The confirmation timer fired before the PIN or transaction prompt was open; the timeout is
     * kept and answers that prompt as soon as it opens.
     */
    final void handleErrorState()
    {
        // This flag is consumed by the next PIN or transaction prompt. It is cleared by
        // cancelTransactionTimer, which beginHardwareTransaction, endTransactionBlock and a new
        // transaction block all call.
        timeoutPending = true;
    }

    /**
     * Passes both PINs to the PIN handler's unblock in the order given.
     */
    public final void handlePinPair(SecureChars oldPin, SecureChars newPin)
    {
        pinHandler.pinUnblock(oldPin, newPin);
    }

    public final void handleTransportPinPair(SecureChars aFirstPin, SecureChars aSecondPin)
    {
        // the pin handler takes the pins in reverse order
        pinHandler.transportPin(aSecondPin, aFirstPin);
    }
}
