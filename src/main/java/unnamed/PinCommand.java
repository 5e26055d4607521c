/*
 * Carries PIN operations between the app and a DeviceSdkApi session. The report methods pass
 * hardware outcomes straight to the session listener. transportPin and pinUnblock first require
 * the WAIT_FOR_LOGIN state, then validate both secrets and send them together to the hardware
 * model as one event. When the state check or the send fails, they queue a status task and then an
 * error-code task. On every path that does not hand the secrets to the hardware model, both
 * secrets are wiped.
 */
package unnamed;

import com.selrira.midapp.ast.api.enums.AstCheckPinReason;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.ast.sdk.comm.CommException;

public final class PinCommand
{
    private final DeviceSdkApi session;

    public PinCommand( DeviceSdkApi session )
    {
        this.session = session;
    }

    public final void reportPinUnblockBegin()
    {
        session.listener.onPinUnblockBegin();
    }

    public final void reportTransportPinBegin( AstCheckPinReason reason )
    {
        session.listener.onTransportPinBegin( reason );
    }

    public final void reportTransportPinEnd( AstStatus status )
    {
        session.listener.onTransportPinEnd( status );
    }

    public final void reportPinUnblockEnd( AstStatus status, int retries )
    {
        session.listener.onPinUnblockEnd( status, retries );
    }


    /**
     * The old PIN is always validated against the transport PIN rule. The new PIN is checked
     * against the PUK rule only when its char array is non-null and non-empty, so an empty new PIN
     * is sent unchecked.
     */
    public final void transportPin( SecureChars oldpin, SecureChars newpin )
    {
        try
        {
            session.requireState( CommandState.WAIT_FOR_LOGIN );
        }
        catch( CommException e )
        {
            // The failure is reported by queueing tasks rather than by returning a status; the
            // status task goes first, then the code and sub-code from the exception.
            session.addTask( new StatusNotifyEvent( AstStatus.INVALID_STATE ) );
            session.addTask( new CodeValueCommand( e.code, e.subCode ) );
            SecureChars.wipe( oldpin );
            SecureChars.wipe( newpin );
            return;
        }
        // Validation failures only wipe the secrets here; this method queues no status task for
        // them.
        if( !ParameterProperty.DoTransportPin_Pin.validateBytes( oldpin, session ) )
        {
            SecureChars.wipe( oldpin );
            SecureChars.wipe( newpin );
        }
        else if( newpin.getChars() != null && newpin.getChars().length != 0 && !ParameterProperty.DoTransportPin_Puk.validateBytes( newpin, session ) )
        {
            SecureChars.wipe( oldpin );
            SecureChars.wipe( newpin );
        }
        else
        {
            try
            {
                // The secrets are wiped only if this send throws. After a successful send, they
                // are left intact for the event.
                session.sendToHardwareModel( new DualDataSwappedEvent( oldpin, newpin ) );
            }
            catch( CommException e )
            {
                session.addTask( new StatusNotifyEvent( AstStatus.INTERNAL_ERROR ) );
                session.addTask( new CodeValueCommand( e.code, e.subCode ) );
                SecureChars.wipe( oldpin );
                SecureChars.wipe( newpin );
            }
        }
    }

    /**
     * The new PIN is validated before the PUK, but the event receives the PUK first and then the
     * new PIN. Failures are reported through StatusCountCommand, with -1 as the count.
     */
    public final void pinUnblock( SecureChars puk, SecureChars newpin )
    {
        try
        {
            session.requireState( CommandState.WAIT_FOR_LOGIN );
        }
        catch( CommException e )
        {
            session.addTask( new StatusCountCommand( AstStatus.INVALID_STATE, -1 ) );
            session.addTask( new CodeValueCommand( e.code, e.subCode ) );
            SecureChars.wipe( newpin );
            SecureChars.wipe( puk );
            return;
        }
        // Either validation failure wipes both secrets and queues nothing further from this
        // method.
        if( !ParameterProperty.DoPinUnblock_Pin.validateBytes( newpin, session ) )
        {
            SecureChars.wipe( newpin );
            SecureChars.wipe( puk );
        }
        else if( !ParameterProperty.DoPinUnblock_Puk.validateBytes( puk, session ) )
        {
            SecureChars.wipe( newpin );
            SecureChars.wipe( puk );
        }
        else
        {
            try
            {
                // As in transportPin, the secrets are wiped only when the send throws.
                session.sendToHardwareModel( new DualDataEvent( puk, newpin ) );
            }
            catch( CommException e )
            {
                session.addTask( new StatusCountCommand( AstStatus.INTERNAL_ERROR, -1 ) );
                session.addTask( new CodeValueCommand( e.code, e.subCode ) );
                SecureChars.wipe( newpin );
                SecureChars.wipe( puk );
            }
        }
    }
}
