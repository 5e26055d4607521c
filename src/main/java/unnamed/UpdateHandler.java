/*
 * Implements AstUpdate by keeping the latest update information for two slots: virtual devices,
 * and every other device type. On request it opens either the information URL or the store link
 * for a slot. doOpenInfoUrl and doStartUpdate run parallel chains of checks: device present,
 * information stored, link usable, device lock free and shutdown accepted. Each failure ends with
 * one status callback, an onReport error code and a log line. setUpdateInfo has to run for a slot
 * before either action can succeed; otherwise the action reports INVALID_STATE. On success, the
 * device's shutdown has been requested with DO_UPDATE before the browser or store is launched.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.selrira.midapp.ast.api.AstSdkListener;
import com.selrira.midapp.ast.api.AstUpdate;
import com.selrira.midapp.ast.api.AstUpdateListener;
import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.api.enums.AstUpdateStatus;
import com.selrira.midapp.ast.sdk.comm.AppContext;
import com.selrira.midapp.ast.sdk.comm.RefKey;

import java.net.MalformedURLException;
import java.net.URL;

public final class UpdateHandler implements AstUpdate
{
    /**
     * Holds the information for VIRTUALDEVICE. Every other device type shares deviceInfo.
     */
    private UpdateStatusKey virtualDeviceInfo;
    private UpdateStatusKey deviceInfo;

    private final AstUpdateListener updateListener;
    private final AstSdkListener sdkListener;
    /**
     * Looked up by device type for the lock check and the shutdown request.
     */
    private DeviceListener deviceManager;

    public UpdateHandler( AstUpdateListener updateListener, AstSdkListener sdkListener, DeviceListener deviceManager )
    {
        this.updateListener = updateListener;
        this.sdkListener = sdkListener;
        this.deviceManager = deviceManager;
    }

    /**
     * Returns true only when some activity resolves the VIEW intent and startActivity does not
     * throw. The NEW_TASK flag is needed because the activity is started from the application
     * context, not from an Activity.
     */
    private static boolean openBrowser( String link )
    {
        boolean success = false;
        Intent i = new Intent( "android.intent.action.VIEW" );
        i.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        i.setData( Uri.parse( link ) );
        if( i.resolveActivity( AppContext.INSTANCE.getContext().getPackageManager() ) != null )
        {
            try
            {
                AppContext.INSTANCE.getContext().startActivity( i );
                success = true;
            }
            catch( ActivityNotFoundException e )
            {
                // no activity can handle the link; report failure
            }
        }
        return success;
    }

    /**
     * Each call overwrites that slot's earlier data. data must be non-null, since its name is read
     * for the log line. A null code reaches the listener as 0.
     */
    public final void setUpdateInfo( AstDeviceType type, UpdateStatusKey data )
    {
        Logger.LOG.beginThreadBlock( "API" ).appendCode( 372 ).appendEnum( type ).appendCode( 373 ).appendText( data.name ).appendCode( 374 ).newLine();
        if( type == AstDeviceType.VIRTUALDEVICE )
        {
            virtualDeviceInfo = data;
        }
        else
        {
            deviceInfo = data;
        }
        updateListener.onUpdateInformationAvailable( type, data.status, data.name, data.description, data.updateType, data.code == null ? 0 : data.code.intValue() );
    }

    /**
     * Treats the stored description field as the information URL.
     */
    @Override
    public final void doOpenInfoUrl( AstDeviceType device )
    {
        Logger.LOG.beginThreadBlock( "API" ).appendCode( 356 ).newLine();
        // A null device is passed on as null in both callbacks, together with the INVALID_DEVICE
        // status.
        if( device == null )
        {
            updateListener.onOpenInfoUrlEnd( device, AstUpdateStatus.INVALID_DEVICE );
            sdkListener.onReport( device, SdkErrorCode.INVALID_DEVICE_TYPE.code );
            Logger.LOG.beginThreadBlock( "API" ).appendCode( 357 ).appendEnum( AstUpdateStatus.INVALID_DEVICE ).appendCode( 358 ).newLine();
        }
        else
        {
            UpdateStatusKey value;
            if( device == AstDeviceType.VIRTUALDEVICE )
            {
                value = virtualDeviceInfo;
            }
            else
            {
                value = deviceInfo;
            }
            if( value == null )
            {
                updateListener.onOpenInfoUrlEnd( device, AstUpdateStatus.INVALID_STATE );
                sdkListener.onReport( device, SdkErrorCode.UNEXPECTED_COMMAND_NO_UPDATE_AVAILABLE.getCode() );
                Logger.LOG.beginThreadBlock( "API" ).appendCode( 359 ).appendEnum( AstUpdateStatus.INVALID_STATE ).appendCode( 360 ).newLine();
            }
            else if( value.description == null )
            {
                updateListener.onOpenInfoUrlEnd( device, AstUpdateStatus.INVALID_STATE );
                sdkListener.onReport( device, SdkErrorCode.UNEXPECTED_COMMAND_NO_UPDATE_INFO_URL_AVAILABLE.getCode() );
                Logger.LOG.beginThreadBlock( "API" ).appendCode( 361 ).appendEnum( AstUpdateStatus.INVALID_STATE ).appendCode( 362 ).newLine();
            }
            else
            {
                try
                {
                    // The URL object is built only to check the syntax and is then discarded. A
                    // string without a protocol that java.net.URL knows fails here and gives
                    // INVALID_PARAMETER.
                    new URL( value.description );
                }
                catch( MalformedURLException e )
                {
                    updateListener.onOpenInfoUrlEnd( device, AstUpdateStatus.INVALID_PARAMETER );
                    sdkListener.onReport( device, SdkErrorCode.ERROR_UPDATE_INFO_URL_NOT_VALID.getCode() );
                    Logger.LOG.beginThreadBlock( "API" ).appendCode( 363 ).appendEnum( AstUpdateStatus.INVALID_PARAMETER ).appendCode( 364 ).newLine();
                    return;
                }
                // A held configuration lock cancels the action before any shutdown is requested.
                if( deviceManager.getState( device ).config.getLock().isLocked() )
                {
                    updateListener.onOpenInfoUrlEnd( device, AstUpdateStatus.CANCELLED );
                    sdkListener.onReport( device, SdkErrorCode.ERROR_UPDATE_TRANSACTION_OR_MESSAGE_RUNNING.getCode() );
                    Logger.LOG.beginThreadBlock( "API" ).appendCode( 365 ).appendEnum( AstUpdateStatus.CANCELLED ).appendCode( 366 ).newLine();
                }
                else if( !deviceManager.getState( device ).requestShutdown( new RefKey( DeviceOperation.DO_UPDATE ) ) )
                {
                    updateListener.onOpenInfoUrlEnd( device, AstUpdateStatus.CANCELLED );
                    sdkListener.onReport( device, SdkErrorCode.ERROR_UPDATE_DEVICE_DISCONNECT_FAILED.getCode() );
                    Logger.LOG.beginThreadBlock( "API" ).appendCode( 367 ).appendEnum( AstUpdateStatus.CANCELLED ).appendCode( 368 ).newLine();
                }
                else
                {
                    // The shutdown request has already been accepted at this point, so a failed
                    // launch reports INVALID_UPDATER after that request has been made.
                    if( !openBrowser( value.description ) )
                    {
                        updateListener.onOpenInfoUrlEnd( device, AstUpdateStatus.INVALID_UPDATER );
                        sdkListener.onReport( device, SdkErrorCode.ERROR_UPDATE_NO_BROWSER.getCode() );
                        Logger.LOG.beginThreadBlock( "API" ).appendCode( 369 ).appendEnum( AstUpdateStatus.INVALID_UPDATER ).appendCode( 370 ).newLine();
                    }
                    else
                    {
                        updateListener.onOpenInfoUrlEnd( device, AstUpdateStatus.OK );
                        Logger.LOG.beginThreadBlock( "API" ).appendCode( 371 ).newLine();
                    }
                }
            }
        }
    }

    /**
     * Treats the stored name field as the store link and applies the same checks as doOpenInfoUrl,
     * but uses a prefix test in place of URL parsing.
     */
    @Override
    public final void doStartUpdate( AstDeviceType device )
    {
        Logger.LOG.beginThreadBlock( "API" ).appendCode( 339 ).appendEnum( device ).appendCode( 340 ).newLine();
        if( device == null )
        {
            updateListener.onUpdateBegin( device, AstUpdateStatus.INVALID_DEVICE );
            sdkListener.onReport( device, SdkErrorCode.INVALID_DEVICE_TYPE.code );
            Logger.LOG.beginThreadBlock( "API" ).appendCode( 341 ).appendEnum( AstUpdateStatus.INVALID_DEVICE ).appendCode( 342 ).newLine();
        }
        else
        {
            UpdateStatusKey value;
            if( device == AstDeviceType.VIRTUALDEVICE )
            {
                value = virtualDeviceInfo;
            }
            else
            {
                value = deviceInfo;
            }
            if( value == null )
            {
                updateListener.onUpdateBegin( device, AstUpdateStatus.INVALID_STATE );
                sdkListener.onReport( device, SdkErrorCode.UNEXPECTED_COMMAND_NO_UPDATE_AVAILABLE.getCode() );
                Logger.LOG.beginThreadBlock( "API" ).appendCode( 343 ).appendEnum( AstUpdateStatus.INVALID_STATE ).appendCode( 344 ).newLine();
            }
            else if( value.name == null )
            {
                updateListener.onUpdateBegin( device, AstUpdateStatus.INVALID_STATE );
                sdkListener.onReport( device, SdkErrorCode.UNEXPECTED_COMMAND_NO_UPDATE_AVAILABLE.getCode() );
                Logger.LOG.beginThreadBlock( "API" ).appendCode( 345 ).appendEnum( AstUpdateStatus.INVALID_STATE ).appendCode( 346 ).newLine();
            }
            else if( !value.name.startsWith( "market://" ) )
            {
                updateListener.onUpdateBegin( device, AstUpdateStatus.INVALID_PARAMETER );
                sdkListener.onReport( device, SdkErrorCode.ERROR_UPDATE_UPDATE_URL_NOT_VALID.getCode() );
                Logger.LOG.beginThreadBlock( "API" ).appendCode( 347 ).appendEnum( AstUpdateStatus.INVALID_PARAMETER ).appendCode( 348 ).newLine();
            }
            else if( deviceManager.getState( device ).config.getLock().isLocked() )
            {
                updateListener.onUpdateBegin( device, AstUpdateStatus.CANCELLED );
                sdkListener.onReport( device, SdkErrorCode.ERROR_UPDATE_TRANSACTION_OR_MESSAGE_RUNNING.getCode() );
                Logger.LOG.beginThreadBlock( "API" ).appendCode( 349 ).appendEnum( AstUpdateStatus.CANCELLED ).appendCode( 350 ).newLine();
            }
            else if( !deviceManager.getState( device ).requestShutdown( new RefKey( DeviceOperation.DO_UPDATE ) ) )
            {
                updateListener.onUpdateBegin( device, AstUpdateStatus.CANCELLED );
                sdkListener.onReport( device, SdkErrorCode.ERROR_UPDATE_DEVICE_DISCONNECT_FAILED.getCode() );
                Logger.LOG.beginThreadBlock( "API" ).appendCode( 351 ).appendEnum( AstUpdateStatus.CANCELLED ).appendCode( 352 ).newLine();
            }
            else
            {
                // A failed launch is reported with the NO_MARKETPLACE code, where doOpenInfoUrl
                // uses NO_BROWSER.
                if( !openBrowser( value.name ) )
                {
                    updateListener.onUpdateBegin( device, AstUpdateStatus.INVALID_UPDATER );
                    sdkListener.onReport( device, SdkErrorCode.ERROR_UPDATE_NO_MARKETPLACE.getCode() );
                    Logger.LOG.beginThreadBlock( "API" ).appendCode( 353 ).appendEnum( AstUpdateStatus.INVALID_UPDATER ).appendCode( 354 ).newLine();
                }
                else
                {
                    updateListener.onUpdateBegin( device, AstUpdateStatus.OK );
                    Logger.LOG.beginThreadBlock( "API" ).appendCode( 355 ).newLine();
                }
            }
        }
    }
}
