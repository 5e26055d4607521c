/*
 * Enumerates the states of a client session and its device workflow, each tied to the
 * ClientErrorCode reported when a command arrives in that state. Callers check the current state
 * with requireState, which returns silently for an allowed state and otherwise throws a
 * CommException carrying the CLIENT_MODEL source and the current state's code. Three fixed groups,
 * built once in the static block, back the isAwaitingUser, isDirectionState and isDisconnecting
 * queries, and each query is a linear scan by identity. A state may belong to more than one group.
 */
package unnamed;

import com.selrira.midapp.ast.sdk.comm.CommException;

public enum ClientState
{
    
    SESSION_DISCONNECTED(ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_SESSION_DISCONNECTED),
    
    EXCHANGE_CAPABILITIES(ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_EXCHANGE_CAPABILITIES),
    
    SESSION_CONNECTING(ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_SESSION_CONNECTING),
    
    AWAITING_LOGIN_OTP(ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_AWAITING_LOGIN_OTP),
    
    SESSION_CONNECTED(ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_SESSION_CONNECTED),
    
    CLIENT_IDLE(ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_CLIENT_IDLE),
    
    BEGIN_PIN_CHANGE(ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_BEGIN_PIN_CHANGE),
    
    CHANGING_PIN(ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_CHANGING_PIN),
    
    /**
     * Most constants use the error code with the same suffix, but a few differ:
     * AWAITING_CONFIRMED_TRANSACTION, AWAITING_TRANSACTION_ACKNOWLEDGE_OR_DIALOG and ALERT_SSMS.
     * Search by the code name when tracing a reported error back to its state.
     */
    AWAITING_CONFIRMED_TRANSACTION(ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_CONFIRMED_TRANSACTION),
    
    AWAITING_TRANSACTION_ACKNOWLEDGE_OR_DIALOG(ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_TRANSACTION_ACKNOWLEDGE),
    
    REQUESTING_PIN(ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_REQUESTING_PIN),
    
    VERIFYING_PIN(ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_VERIFYING_PIN),
    
    REQUESTING_TRANSACTION_DIALOG(ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_REQUESTING_TRANSACTION_DIALOG),
    
    DISCONNECT_SSMS(ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_DISCONNECT_SSMS),
    
    DISCONNECT_SSMS_REGISTRATION(ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_DISCONNECT_SSMS_REGISTRATION),
    
    DISCONNECT_SSMS_ACTIVATION(ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_DISCONNECT_SSMS_ACTIVATION),
    
    DISCONNECT_DEVICE(ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_DISCONNECT_DEVICE),
    
    DISCONNECT_DEVICE_REGISTRATION(ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_DISCONNECT_DEVICE_REGISTRATION),
    
    DISCONNECT_DEVICE_ACTIVATION(ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_DISCONNECT_DEVICE_ACTIVATION),
    
    ALERT_SSMS(ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_NOTIFYING_ALERT),
    
    FINAL_STATE(ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_FINAL_STATE),
    
    HARDWARE_GET_DEVICE_INFORMATION(ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_HARDWARE_GET_DEVICE_INFORMATION),
    
    HARDWARE_AWAIT_DO_LOGIN(ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_HARDWARE_AWAIT_DO_LOGIN),
    
    HARDWARE_DEVICE_RESET(ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_HARDWARE_DEVICE_RESET),
    
    HARDWARE_EXCHANGE_PROPERTIES(ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_HARDWARE_EXCHANGE_PROPERTIES),
    
    HARDWARE_CHECK_PIN(ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_HARDWARE_CHECK_PIN),
    
    HARDWARE_LOAD_CERTIFICATE_CHAINLINK_CA(ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_HARDWARE_LOAD_CERTIFICATE_CHAINLINK_CA),
    
    HARDWARE_LOAD_CERTIFICATE_CHAINLINK_CA_ASM(ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_HARDWARE_LOAD_CERTIFICATE_CHAINLINK_CA_ASM),
    
    HARDWARE_BEGIN_ACTIVATION(ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_HARDWARE_BEGIN_ACTIVATION),
    
    HARDWARE_ACTIVATION_PENDING(ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_HARDWARE_ACTIVATION_PENDING),
    
    HARDWARE_ACTIVATION_FAILED(ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_HARDWARE_ACTIVATION_FAILED),
    
    HARDWARE_TRANSPORT_BEGIN(ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_HARDWARE_TRANSPORT_BEGIN),
    
    HARDWARE_TRANSPORT_PERFORM(ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_HARDWARE_TRANSPORT_PERFORM),
    
    HARDWARE_UNBLOCK_BEGIN(ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_HARDWARE_UNBLOCK_BEGIN),
    
    HARDWARE_UNBLOCK_PERFORM(ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_HARDWARE_UNBLOCK_PERFORM),
    
    HARDWARE_UNBLOCK_PERFORM_IN_LOGIN(ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_HARDWARE_UNBLOCK_PERFORM_IN_LOGIN),
    
    HARDWARE_AWAIT_DETECT_OR_CONNECT(ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_HARDWARE_AWAIT_DETECT_OR_CONNECT),
    
    HARDWARE_DETECTING(ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_HARDWARE_DETECTING),
    
    HARDWARE_AWAIT_CONNECT(ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_HARDWARE_AWAIT_CONNECT),
    
    HARDWARE_CONNECTING(ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_HARDWARE_CONNECTING),
    
    HARDWARE_GET_CERTIFICATE(ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_HARDWARE_GET_CERTIFICATE),
    
    POLL_TRANSACTION(ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_POLL_TRANSACTION),
    
    POLL_DISPLAY_MESSAGE(ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_POLL_DISPLAY_MESSAGE),
    
    BEGIN_SET_GET_PROPERTY(ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_BEGIN_SET_GET_PROPERTY),
    
    SET_GET_PROPERTY(ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_SET_GET_PROPERTY),
    
    GIVE_DIRECTION_ALERT(ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_GIVE_DIRECTION_ALERT),
    
    GIVE_DIRECTION_DISCONNECT(ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_GIVE_DIRECTION_DISCONNECT),
    
    GIVE_DIRECTION_CHANGE_PIN(ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_GIVE_DIRECTION_CHANGE_PIN),
    
    GIVE_DIRECTION_GET_PROPERTY(ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_GIVE_DIRECTION_GET_PROPERTY),
    
    GIVE_DIRECTION_SET_PROPERTY(ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_GIVE_DIRECTION_SET_PROPERTY),
    
    SHUTTING_DOWN(ClientErrorCode.ERROR_UNEXPECTED_COMMAND_STATE_SHUTTING_DOWN);
    
    /**
     * These are the groups behind the is* queries. GIVE_DIRECTION_ALERT and
     * GIVE_DIRECTION_DISCONNECT sit in both the direction group and the disconnecting group, so
     * both queries return true for them.
     */
    public static ClientState[] directionStates;
    private static ClientState[] awaitingUserStates;
    private static ClientState[] disconnectingStates;
    
    static
    {
        // The arrays can name constants here because enum constants are created before the rest of
        // the static initializer runs, so every constant referenced already exists.
        directionStates = new ClientState[] { ClientState.GIVE_DIRECTION_ALERT,
                ClientState.GIVE_DIRECTION_CHANGE_PIN, ClientState.GIVE_DIRECTION_DISCONNECT,
                ClientState.GIVE_DIRECTION_GET_PROPERTY, ClientState.GIVE_DIRECTION_SET_PROPERTY };
        // POLL_TRANSACTION counts as awaiting the user, but POLL_DISPLAY_MESSAGE does not; that
        // state has its own check in isPollDisplayMessage.
        awaitingUserStates = new ClientState[] { ClientState.REQUESTING_TRANSACTION_DIALOG,
                ClientState.AWAITING_TRANSACTION_ACKNOWLEDGE_OR_DIALOG,
                ClientState.VERIFYING_PIN, ClientState.REQUESTING_PIN,
                ClientState.POLL_TRANSACTION, ClientState.AWAITING_CONFIRMED_TRANSACTION };
        disconnectingStates = new ClientState[] { ClientState.SHUTTING_DOWN,
                ClientState.FINAL_STATE, ClientState.DISCONNECT_DEVICE,
                ClientState.ALERT_SSMS, ClientState.DISCONNECT_SSMS,
                ClientState.GIVE_DIRECTION_ALERT,
                ClientState.GIVE_DIRECTION_DISCONNECT };
    }
    
    /**
     * requireState copies this code into the CommException it throws. Each constant sets it once,
     * when the class loads.
     */
    private ClientErrorCode errorCode;
    
    ClientState(final ClientErrorCode code)
    {
        this.errorCode = code;
    }
    
    public static ClientState[] getValues()
    {
        // Callers get their own array, so changing its elements has no effect on later calls.
        return values().clone();
    }

    // Throws this state's error unless it is one of the given states
    final void requireState(final ClientState... requiredStates) throws CommException
    {
        // Identity comparison is enough for enum constants. With no arguments the loop never
        // matches, and the method always throws.
        for (final ClientState requiredState : requiredStates)
        {
            if (this == requiredState)
            {
                return;
            }
        }
        // The code reported belongs to the current state, not to any required state. For example,
        // CHANGING_PIN.requireState(CLIENT_IDLE, BEGIN_PIN_CHANGE) throws with the code of
        // ERROR_UNEXPECTED_COMMAND_STATE_CHANGING_PIN.
        throw new CommException(ErrorSource.CLIENT_MODEL, this.errorCode.code);
    }

    public final boolean isAwaitingUser()
    {
        // The scan costs one comparison per group member, six for this group, and stops at the
        // first match.
        final ClientState[] awaiting = awaitingUserStates;
        for (final ClientState awaiting2 : awaiting)
        {
            if (this == awaiting2)
            {
                return true;
            }
        }
        return false;
    }

    public final boolean isDirectionState()
    {
        final ClientState[] directionStates = ClientState.directionStates;
        for (final ClientState directionState : directionStates)
        {
            if (this == directionState)
            {
                return true;
            }
        }
        return false;
    }

    public final boolean isDisconnecting()
    {
        final ClientState[] disconnectings = disconnectingStates;
        for (final ClientState disconnecting : disconnectings)
        {
            if (this == disconnecting)
            {
                return true;
            }
        }
        return false;
    }

    public final boolean isPollDisplayMessage()
    {
        // A single-state check needs no group array.
        return this == ClientState.POLL_DISPLAY_MESSAGE;
    }
}
