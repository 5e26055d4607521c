/*
 * Runs the two-phase property exchange with the hardware model by moving session.state through a
 * fixed order. A begin call requires WAIT_FOR_REQUEST, moves to SET_GET_PROPERTY_REQUEST, records
 * whether a get or a set is pending and sends a request. A begin report with any status other than
 * INVALID_STATE or INTERNAL_ERROR moves to SET_GET_PROPERTY_BEGIN. setProperty or getProperty then
 * requires that state, validates its inputs, moves to SET_GET_PROPERTY and sends the command. An
 * end report returns to WAIT_FOR_REQUEST unless the status is an error. Failures queue a status
 * task and an error-code task and return the same status.
 */
package unnamed;

import com.selrira.midapp.ast.api.enums.AstPropertyOwner;
import com.selrira.midapp.ast.api.enums.AstPropertyType;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.comm.CommException;

public final class PropertyHandler
{
    /**
     * Records which kind of exchange the last begin call started, so that reportUnexpectedCommand
     * can answer on the matching listener callback.
     */
    enum PropertyAccess
    {
        GET,
        SET;
    }

    /**
     * Written only by beginSetProperty and beginGetProperty; it stays null until one of them runs.
     */
    private PropertyAccess pendingAccess;
    private final DeviceSdkApi session;

    public PropertyHandler( DeviceSdkApi session )
    {
        this.session = session;
    }

    /**
     * Failures are reported both by queueing a StatusIntPairEvent with -1 for both ints and by the
     * returned status.
     */
    public final AstStatus beginSetProperty()
    {
        try
        {
            session.requireState( CommandState.WAIT_FOR_REQUEST );
        }
        catch( CommException e )
        {
            session.addTask( new StatusIntPairEvent( AstStatus.INVALID_STATE, -1, -1 ) );
            session.addTask( new CodeValueCommand( e.code, e.subCode ) );
            return AstStatus.INVALID_STATE;
        }
        // The state and pendingAccess change before the send. If the send throws, neither is
        // restored.
        session.state = CommandState.SET_GET_PROPERTY_REQUEST;
        pendingAccess = PropertyAccess.SET;
        try
        {
            session.sendToHardwareModel( new SetPropertyRequest() );
        }
        catch( CommException e )
        {
            session.addTask( new StatusIntPairEvent( AstStatus.INTERNAL_ERROR, -1, -1 ) );
            session.addTask( new CodeValueCommand( e.code, e.subCode ) );
            return AstStatus.INTERNAL_ERROR;
        }
        return AstStatus.OK;
    }


    /**
     * The checks run in a fixed order (state, type, owner, key, device-name rules, data), and the
     * first one that fails decides the returned status. Because the state only moves after every
     * check passes, a rejected call leaves SET_GET_PROPERTY_BEGIN in place, and setProperty can be
     * called again.
     */
    public final AstStatus setProperty( String key, byte[] value, AstPropertyType type, AstPropertyOwner user, int objCount, int remain )
    {
        try
        {
            session.requireState( CommandState.SET_GET_PROPERTY_BEGIN );
        }
        catch( CommException e )
        {
            session.addTask( new StatusIntPairEvent( AstStatus.INVALID_STATE, -1, -1 ) );
            session.addTask( new CodeValueCommand( e.code, e.subCode ) );
            return AstStatus.INVALID_STATE;
        }
        // Each null check dispatches both a status event and an error code event; the
        // ParameterProperty validators below return only a boolean, so any reporting for them happens
        // inside validateString.
        if( type == null )
        {
            session.addTask( new StatusIntPairEvent( AstStatus.INVALID_PARAMETER, -1, -1 ) );
            session.addTask( new CodeValueCommand( session.errorSource().getCode(), SdkErrorCode.PARAM_PROPERTY_TYPE_IS_NULL.code ) );
            return AstStatus.INVALID_PARAMETER;
        }
        if( user == null )
        {
            session.addTask( new StatusIntPairEvent( AstStatus.INVALID_PARAMETER, -1, -1 ) );
            session.addTask( new CodeValueCommand( session.errorSource().getCode(), SdkErrorCode.PARAM_PROPERTY_OWNER_IS_NULL.code ) );
            return AstStatus.INVALID_PARAMETER;
        }
        if( !ParameterProperty.SetProperty_PropertyKey_Parameter_Properties.validateString( key, session ) )
        {
            return AstStatus.INVALID_PARAMETER;
        }
        // The device-name rules apply only to the key "KS.DeviceName" with non-null data. The
        // length test counts bytes, not decoded chars, so a 2-byte value is rejected as too short
        // even after it passes validateString.
        if( "KS.DeviceName".equals( key ) && value != null )
        {
            if( !ParameterProperty.SetProperty_DeviceName_Parameter_Properties.validateString( new String( value ), session ) )
            {
                return AstStatus.INVALID_PARAMETER;
            }
            if( value.length < 3 )
            {
                session.addTask( new StatusIntPairEvent( AstStatus.INVALID_PARAMETER, -1, -1 ) );
                session.addTask( new CodeValueCommand( session.errorSource().getCode(), SdkErrorCode.SETPROPERTY_PARAMETER_DEVICENAME_IS_TOO_SHORT.code ) );
                return AstStatus.INVALID_PARAMETER;
            }
        }
        // A null value skips the data check and goes to the hardware model as null. Non-null bytes
        // are decoded with the platform default charset before validation.
        if( value != null && !ParameterProperty.SetProperty_PropertyData_Parameter_Properties.validateString( new String( value ), session ) )
        {
            return AstStatus.INVALID_PARAMETER;
        }
        session.state = CommandState.SET_GET_PROPERTY;
        try
        {
            session.sendToHardwareModel( new SetPropertyValueCommand( key, value, type, user, objCount, remain ) );
        }
        catch( CommException e )
        {
            session.addTask( new StatusIntPairEvent( AstStatus.INTERNAL_ERROR, -1, -1 ) );
            session.addTask( new CodeValueCommand( e.code, e.subCode ) );
            return AstStatus.INTERNAL_ERROR;
        }
        return AstStatus.OK;
    }


    /**
     * Only INVALID_STATE and INTERNAL_ERROR hold the state back. Any other status moves it to
     * SET_GET_PROPERTY_BEGIN, and the listener is called in every case.
     */
    public final void reportSetPropertyBegin( AstStatus status )
    {
        if( status != AstStatus.INVALID_STATE && status != AstStatus.INTERNAL_ERROR )
        {
            session.state = CommandState.SET_GET_PROPERTY_BEGIN;
        }
        session.listener.onSetPropertyBegin( session.config.getDeviceType(), status );
    }

    /**
     * A successful end returns the session to WAIT_FOR_REQUEST, ready for the next begin call. The
     * three error statuses leave the state unchanged.
     */
    public final void reportSetPropertyEnd( AstStatus status, int objCount, int remain )
    {
        if( status != AstStatus.INVALID_PARAMETER && status != AstStatus.INVALID_STATE && status != AstStatus.INTERNAL_ERROR )
        {
            session.state = CommandState.WAIT_FOR_REQUEST;
        }
        session.listener.onSetPropertyEnd( session.config.getDeviceType(), status, objCount, remain );
    }

    /**
     * Uses the same state rule as reportSetPropertyEnd.
     */
    public final void reportGetPropertyEnd( AstStatus status, byte[] value, AstPropertyType type, int remain )
    {
        if( status != AstStatus.INVALID_PARAMETER && status != AstStatus.INVALID_STATE && status != AstStatus.INTERNAL_ERROR )
        {
            session.state = CommandState.WAIT_FOR_REQUEST;
        }
        session.listener.onGetPropertyEnd( session.config.getDeviceType(), status, value, type, 0, remain );
    }

    /**
     * Mirrors beginSetProperty. Failures are queued as a PropertyCommand with null value and type
     * and a count of 0, not as a StatusIntPairEvent.
     */
    public final AstStatus beginGetProperty()
    {
        try
        {
            session.requireState( CommandState.WAIT_FOR_REQUEST );
        }
        catch( CommException e )
        {
            session.addTask( new PropertyCommand( AstStatus.INVALID_STATE, null, null, 0 ) );
            session.addTask( new CodeValueCommand( e.code, e.subCode ) );
            return AstStatus.INVALID_STATE;
        }
        session.state = CommandState.SET_GET_PROPERTY_REQUEST;
        pendingAccess = PropertyAccess.GET;
        try
        {
            session.sendToHardwareModel( new GetPropertyRequest() );
        }
        catch( CommException e )
        {
            session.addTask( new PropertyCommand( AstStatus.INTERNAL_ERROR, null, null, 0 ) );
            session.addTask( new CodeValueCommand( e.code, e.subCode ) );
            return AstStatus.INTERNAL_ERROR;
        }
        return AstStatus.OK;
    }

    /**
     * The owner is checked before the key. Unlike setProperty, a validation failure here falls
     * through to the single return at the end instead of returning early.
     */
    public final AstStatus getProperty( String key, AstPropertyOwner user )
    {
        AstStatus status;
        try
        {
            session.requireState( CommandState.SET_GET_PROPERTY_BEGIN );
        }
        catch( CommException e )
        {
            session.addTask( new PropertyCommand( AstStatus.INVALID_STATE, null, null, 0 ) );
            session.addTask( new CodeValueCommand( e.code, e.subCode ) );
            return AstStatus.INVALID_STATE;
        }
        if( user == null )
        {
            session.addTask( new PropertyCommand( AstStatus.INVALID_PARAMETER, null, null, 0 ) );
            session.addTask( new CodeValueCommand( session.errorSource().getCode(), SdkErrorCode.PARAM_PROPERTY_OWNER_IS_NULL.code ) );
            status = AstStatus.INVALID_PARAMETER;
        }
        else if( !ParameterProperty.GetProperty_PropertyKey_Parameter_Properties.validateString( key, session ) )
        {
            status = AstStatus.INVALID_PARAMETER;
        }
        else
        {
            // As in setProperty, the state moves to SET_GET_PROPERTY only once validation has
            // passed.
            session.state = CommandState.SET_GET_PROPERTY;
            try
            {
                session.sendToHardwareModel( new GetPropertyCommand( key, user ) );
            }
            catch( CommException e )
            {
                session.addTask( new PropertyCommand( AstStatus.INTERNAL_ERROR, null, null, 0 ) );
                session.addTask( new CodeValueCommand( e.code, e.subCode ) );
                return AstStatus.INTERNAL_ERROR;
            }
            status = AstStatus.OK;
        }

        return status;
    }

    /**
     * Uses the same state rule as reportSetPropertyBegin.
     */
    public final void reportGetPropertyBegin( AstStatus status )
    {
        if( status != AstStatus.INVALID_STATE && status != AstStatus.INTERNAL_ERROR )
        {
            session.state = CommandState.SET_GET_PROPERTY_BEGIN;
        }
        session.listener.onGetPropertyBegin( session.config.getDeviceType(), status );
    }

    /**
     * Calls the listener directly instead of queueing tasks. A pending SET answers on
     * onSetPropertyBegin; anything else, including a null pendingAccess when no begin call has
     * run, answers on onGetPropertyBegin. Both branches then report the same internal error code.
     */
    public final void reportUnexpectedCommand()
    {
        if( pendingAccess == PropertyAccess.SET )
        {
            session.listener.onSetPropertyBegin( session.config.getDeviceType(), AstStatus.INVALID_STATE );
            session.listener.onReport( session.config.getDeviceType(), SdkErrorCode.UNEXPECTED_COMMAND_STATE_INTERNAL.code );
        }
        else
        {
            session.listener.onGetPropertyBegin( session.config.getDeviceType(), AstStatus.INVALID_STATE );
            session.listener.onReport( session.config.getDeviceType(), SdkErrorCode.UNEXPECTED_COMMAND_STATE_INTERNAL.code );
        }
    }
}
