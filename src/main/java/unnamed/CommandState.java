/*
 * Defines the lifecycle states of a device command session, and pairs each state with the SDK
 * error code that is reported when a call arrives while the session is in that state. checkState
 * is called on the current state with the states a caller accepts. It returns silently on a match.
 * Otherwise it logs this state's name and throws a CommException carrying this state's own code,
 * so the error names the state actually found rather than the one expected. isOperational splits
 * the states into set-up, blocked or shutdown states and states where device work is under way.
 */
package unnamed;

import com.selrira.midapp.ast.sdk.comm.CommException;

public enum CommandState
{
    UNINITIALIZED( SdkErrorCode.UNEXPECTED_COMMAND_STATE_UNINITIALIZED ),
    INITIALIZED( SdkErrorCode.UNEXPECTED_COMMAND_STATE_INITIALIZED ),

    WAIT_FOR_LOGIN( SdkErrorCode.UNEXPECTED_COMMAND_STATE_WAIT_FOR_LOGIN ),
    WAIT_FOR_LOGIN_END( SdkErrorCode.UNEXPECTED_COMMAND_STATE_WAIT_FOR_LOGIN_END ),
    WAIT_FOR_REQUEST( SdkErrorCode.UNEXPECTED_COMMAND_STATE_WAIT_FOR_REQUEST ),

    WAIT_FOR_DO_PIN_REQUIRED( SdkErrorCode.UNEXPECTED_COMMAND_STATE_WAIT_FOR_DO_PIN_REQUIRED ),
    DO_PIN_REQUIRED( SdkErrorCode.UNEXPECTED_COMMAND_STATE_DO_PIN_REQUIRED ),

    CHANGE_PIN_REQUEST( SdkErrorCode.UNEXPECTED_COMMAND_STATE_CHANGE_PIN_REQUEST ),
    PIN_CHANGE_BEGIN( SdkErrorCode.UNEXPECTED_COMMAND_STATE_PIN_CHANGE_BEGIN ),
    DO_PIN_CHANGE( SdkErrorCode.UNEXPECTED_COMMAND_STATE_DO_PIN_CHANGE ),

    SET_GET_PROPERTY_REQUEST( SdkErrorCode.UNEXPECTED_COMMAND_STATE_SET_GET_PROPERTY_REQUEST ),
    SET_GET_PROPERTY_BEGIN( SdkErrorCode.UNEXPECTED_COMMAND_STATE_SET_GET_PROPERTY_BEGIN ),
    SET_GET_PROPERTY( SdkErrorCode.UNEXPECTED_COMMAND_STATE_SET_GET_PROPERTY ),

    TRANSACTION_BEGIN( SdkErrorCode.UNEXPECTED_COMMAND_STATE_TRANSACTION_BEGIN ),
    DO_TRANSACTION( SdkErrorCode.UNEXPECTED_COMMAND_STATE_DO_TRANSACTION ),
    TRANSACTION_BLOCK( SdkErrorCode.UNEXPECTED_COMMAND_STATE_TRANSACTION_BLOCK ),
    
    HARDWARE_DISPLAY_MESSAGE( SdkErrorCode.UNEXPECTED_COMMAND_STATE_HARDWARE_DISPLAY_MESSAGE ),

    SHUTTING_DOWN( SdkErrorCode.UNEXPECTED_COMMAND_STATE_SHUTTING_DOWN ),

    BLOCKED_STATE( SdkErrorCode.UNEXPECTED_COMMAND_STATE_BLOCKED_STATE ),

    UPDATE( SdkErrorCode.UNEXPECTED_COMMAND_STATE_UPDATE );

    /**
     * Log tag that checkState uses when it records the state it rejects.
     */
    private String tag = CommonUtils.classSimpleName( CommandState.class );

    /**
     * Compares by identity against each allowed constant. For example,
     * WAIT_FOR_LOGIN.checkState(WAIT_FOR_REQUEST) finds no match and throws with
     * UNEXPECTED_COMMAND_STATE_WAIT_FOR_LOGIN's code. An empty argument list always throws.
     */
    final void checkState( CommandState... allowed ) throws CommException
    {
        for( CommandState state : allowed )
        {
            if( this == state )
            {
                return;
            }
        }
        Logger.LOG.beginThreadBlock( tag ).appendText( name() );
        throw new CommException( ErrorSource.SDK_API_MODEL, errorCode.code );
    }

    CommandState( SdkErrorCode errorCode )
    {
        this.errorCode = errorCode;
    }

    /**
     * Set once by the constructor for each constant; checkState reads its code field to build the
     * exception.
     */
    private SdkErrorCode errorCode;

    /**
     * False for exactly six states. Every other state counts as operational, including the PIN,
     * property, transaction, display and update states.
     */
    public final boolean isOperational()
    {
        return this != UNINITIALIZED && this != INITIALIZED && this != BLOCKED_STATE && this != WAIT_FOR_LOGIN && this != WAIT_FOR_LOGIN_END && this != SHUTTING_DOWN;
    }
}
