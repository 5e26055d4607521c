/*
 * Turns each SDK callback into an Android Message posted on the handler held by the SdkManager
 * passed to the constructor. The what code identifies the event, and a Bundle carries its
 * arguments under fixed string keys, with enums sent as names or as getKey() integers. Several
 * begin/end pairs raise and then clear the shared AppData.INSTANCE.denyDisconnect flag. The two
 * callbacks that start a user prompt also set requestCancelled and stop the connecting-dialog
 * timer. getAppConfigParameter answers the SDK's configuration queries from SdkManager fields, and
 * exceptions caught inside the try blocks are passed to D.debug instead of being rethrown.
 */
package com.selrira.midapp.astdemo.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;

import com.selrira.midapp.ast.api.AstSdkListener;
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
import com.selrira.midapp.astdemo.util.D;
import com.selrira.midapp.astdemo.util.SysUtils;
import com.ralririx.mobile.R;
import com.soltatec.vakifbankandroid.AppData;
import com.soltatec.vakifbankandroid.Methods;
import com.soltatec.vakifbankandroid.PinScreen;

import java.util.ArrayList;
import java.util.List;

public class SdkListener implements AstSdkListener{
	/**
	 * Tag used for D.debug calls; ID_COMM adds the "<--> " prefix that marks the callback-trace
	 * lines logged at level 1.
	 */
	private final String ID = D.getTag(this);
	private final String ID_COMM = ID + "<--> ";
	/**
	 * Supplies both the handler that sendMessage posts to and the values that
	 * getAppConfigParameter returns. If it is null, every sendMessage call throws inside its own
	 * try and the event is dropped, and every config key resolves to null.
	 */
	private SdkManager mSdkManager;

	/**
	 * Only stores the manager reference; nothing is posted until the SDK invokes a callback.
	 */
	public SdkListener(SdkManager aSdkManager){
		super();
		mSdkManager= aSdkManager;		
	}
	
/******************************************************/

/*Activation, Login*/
	@Override
	public void onActivationBegin(AstDeviceType aDevice) {
		D.debug(1, ID_COMM+"onActivationBegin - "+ aDevice.name(), null);
        
		// Set before the message is posted so the flag is already true when the handler reacts.
		// onActivationEnd clears it, and login, PIN unblock and transport PIN use the same
		// begin-true / end-false pattern.
		AppData.INSTANCE.denyDisconnect = true;
		try{
			Bundle data= new Bundle();
			data.putString("DEVICE", aDevice.name());
			
			// Each callback uses its own what code (1 here, 2 for activation end, 3 and 4 for
			// login), so the handler must switch on the same numbers.
			sendMessage(1, data);
		}
		catch(Exception e){
			D.debug(4, ID, e);
		}	
	}

	@Override
	public void onActivationEnd(AstDeviceType aDevice, AstStatus aStatus) {
		D.debug(1, ID_COMM+"onActivationEnd - "+ aDevice.name(), null);

        // Cleared whatever aStatus is, so a failed activation also releases the disconnect lock.
        AppData.INSTANCE.denyDisconnect = false;
		try{
			Bundle data= new Bundle();
			data.putString("DEVICE", aDevice.name());
			data.putString("STATUS", aStatus.name());
			
			sendMessage(2, data);	
		}
		catch(Exception e){
			D.debug(4, ID, e);
		}
	}

	@Override
	public void onLoginBegin(AstDeviceType aDevice, List<String> aList) {

		AppData.INSTANCE.denyDisconnect = true;
		try{
			Bundle data= new Bundle();
			data.putString("DEVICE", aDevice.name());
			// Copied into an ArrayList because Bundle.putStringArrayList needs that type. A null
			// aList makes the ArrayList constructor throw a NullPointerException, which is caught,
			// so no message 3 is sent, although denyDisconnect has already been set to true above.
			data.putStringArrayList("USERID_LIST", new ArrayList<String>(aList));
			
			sendMessage(3, data);
		}
		catch(Exception e){
			D.debug(4, ID, e);
		}
	}

	@Override
	public void onLoginEnd(AstDeviceType aDevice, AstStatus aStatus,
			String aLoginOtp, String aUserId, int aRetryCounter, int aRetryDelay) {
		// Logs the retry counter and delay alongside the device so failed logins can be traced;
		// both values are also forwarded in the bundle below.
		D.debug(1, ID_COMM+"onLoginEnd - "+ aDevice.name()+", Retry Counter = " + aRetryCounter + ", Retry Delay = " + aRetryDelay, null);

        AppData.INSTANCE.denyDisconnect = false;
		try{
			Bundle data= new Bundle();
			data.putString("DEVICE", aDevice.name());		
			data.putString("STATUS", aStatus.name());
			data.putString("LOGIN_OTP", aLoginOtp);
			data.putString("USERID", aUserId);
			data.putInt("RETRY_COUNTER", aRetryCounter);
			data.putInt("RETRY_DELAY", aRetryDelay);
			
			// The message is posted before the dialog is dismissed, so the handler receives
			// message 4 even if the step below fails.
			sendMessage(4, data);
            
            // The activity returned here is cast to PinScreen. Any other type throws a
            // ClassCastException, which the catch absorbs, leaving that activity's dialog
            // untouched.
            Activity behindActivity = Methods.INSTANCE.getLastActivity();
            
            ((PinScreen)behindActivity).dissmesDialogFromSdkListnerLoginEnd();

		}
		catch(Exception e){
			D.debug(4, ID, e);
		}	
	}
	
	@Override
	public void onReActivationEnd(AstStatus aStatus) {
		D.debug(1, ID_COMM+"onReActivationEnd", null);
 
        // Clears denyDisconnect even though no reactivation-begin callback in this class sets it.
        // The flag is dropped to false regardless of who raised it.
        AppData.INSTANCE.denyDisconnect = false;

		try{
			Bundle data= new Bundle();
			data.putString("STATUS", aStatus.name());
			
			sendMessage(14, data);
		}
		catch(Exception e){
			D.debug(4, ID, e);
		}
	}
	
/*Pin change*/	
	@Override
	public void onPinChangeBegin(AstDeviceType aDevice, AstStatus aStatus) {
		D.debug(1, ID_COMM+"onPinChangeBegin - "+ aDevice.name(), null);
		
		try{
			Bundle data= new Bundle();
			data.putString("DEVICE", aDevice.name());
			data.putString("STATUS", aStatus.name());
			
			sendMessage(9, data);			
		}
		catch(Exception e){
			D.debug(4, ID, e);
		}
	}

	@Override
	public void onPinChangeEnd(AstDeviceType aDevice, AstStatus aStatus,
			int aRetryCounter) {
		D.debug(1, ID_COMM+"onPinChangeEnd - "+ aDevice.name(), null);
		
		try{
			Bundle data= new Bundle();
			data.putString("DEVICE", aDevice.name());
			data.putString("STATUS", aStatus.name());
			data.putInt("RETRY_COUNTER", aRetryCounter);
			
			sendMessage(10, data);			
		}
		catch(Exception e){
			D.debug(4, ID, e);
		}		
	}

	
	
/*Connection*/	
	@Override
	public void onServerConnection(AstDeviceType aDevice,AstConnectionState aConnectionState) {
		D.debug(1, ID_COMM+"onServerConnection - "+ aDevice.name(), null);

		try{
			Bundle data= new Bundle();
			data.putString("DEVICE", aDevice.name());
			// The connection state travels as its integer key rather than its name, unlike
			// AstStatus values, so the handler compares ints here.
			data.putInt("CONNECTION_STATE", aConnectionState.getKey());
			
			sendMessage(7, data);	
		}
		catch(Exception e){
			D.debug(4, ID, e);
		}
	}

	@Override
	public void onDeviceConnection(AstDeviceType aDevice,
			AstConnectionState aConnectionState) {
		D.debug(1, ID_COMM+"onDeviceConnection - "+ aDevice.name(), null);

		try{
			Bundle data= new Bundle();
			data.putString("DEVICE", aDevice.name());
			data.putInt("CONNECTION_STATE", aConnectionState.getKey());
			sendMessage(8, data);	
		}
		catch(Exception e){
			D.debug(4, ID, e);
		}
	}

	


	
/*Transaction, InfoHardwareTransaction*/	
	@Override
	public void onTransactionBegin(AstDeviceType aDevice, String aData,
			AstConfirmationType aAstConfirmationType) {
		D.debug(1, ID_COMM+"onTransactionBegin - "+ aDevice.name(), null);

		try{
			
            // Marks the pending request as cancelled and stops the connecting-dialog timer, if one
            // exists, before the confirmation request reaches the handler. onPinRequiredBegin
            // repeats the same two steps.
            AppData.INSTANCE.requestCancelled = true;
            if(AppData.INSTANCE.appConnectingDlgTimer!=null){
                AppData.INSTANCE.appConnectingDlgTimer.cancel();
            }

			Bundle data= new Bundle();
			data.putString("DEVICE", aDevice.name());
			data.putString("DISPLAY_DATA", aData);
			// The confirmation type is sent as its integer key, while the display text is passed
			// through unchanged.
			data.putInt("CONFIRMATION_TYPE", aAstConfirmationType.getKey());
			
			sendMessage(5, data);	
		}
		catch(Exception e){
			D.debug(4, ID, e);
		}
	}

	@Override
	public void onTransactionEnd(AstDeviceType aDevice, AstStatus aStatus) {
		D.debug(1, ID_COMM+"onTransactionEnd - "+ aDevice.name(), null);

		try{
			Bundle data= new Bundle();
			data.putString("DEVICE", aDevice.name());
			data.putString("STATUS", aStatus.name());
			sendMessage(6, data);	
		}
		catch(Exception e){
			D.debug(4, ID, e);
		}
	}
	
	@Override
	public void onTransactionBlockBegin(AstDeviceType aDevice,int aTimeout) {
		D.debug(1, ID_COMM+"onTransactionBlockBegin - "+ aDevice.name(), null);

		try{
			Bundle data= new Bundle();
			data.putString("DEVICE", aDevice.name());
			// aTimeout is forwarded as received; no unit conversion or range check happens here.
			data.putInt("TIMEOUT", aTimeout);
			
			sendMessage(37, data);	
		}
		catch(Exception e){
			D.debug(4, ID, e);
		}
	}
	
	@Override
	public void onTransactionBlockEnd(AstDeviceType aDevice) {
		D.debug(1, ID_COMM+"onTransactionBlockEnd - "+ aDevice.name(), null);

		try{
			Bundle data= new Bundle();
			data.putString("DEVICE", aDevice.name());
			sendMessage(38, data);	
		}
		catch(Exception e){
			D.debug(4, ID, e);
		}
	}
	
	@Override
	public void onDisplayMessage(AstDeviceType aDevice, String aData, AstMessageType aAstMessageTtype) {
		D.debug(1, ID_COMM+"onDisplayMessage - "+ aDevice.name(), null);

		try{
			Bundle data= new Bundle();
			data.putString("DEVICE", aDevice.name());
			data.putString("DISPLAY_DATA", aData);
			// The message type goes by enum name, so a handler comparing strings depends on the
			// constant names staying the same.
			data.putString("MESSAGE_TYPE", aAstMessageTtype.name());
			
			sendMessage(13, data);	
		}
	
		catch(Exception e){
			D.debug(4, ID, e);
		}
	}
	
	@Override
	public void onInfoHardwareTransactionBegin() {
		D.debug(1, ID_COMM+"onInfoHardwareTransactionBegin", null);

		try{
			// Posted with a null bundle, so the handler gets only the what code (11 here, 12 at
			// the end); the two display-message callbacks at the bottom do the same with 43 and
			// 44.
			sendMessage(11, null);	
		}
		catch(Exception e){
			D.debug(4, ID, e);
		}
	}

	@Override
	public void onInfoHardwareTransactionEnd() {
		D.debug(1, ID_COMM+"onInfoHardwareTransactionEnd", null);

		try{
			sendMessage(12, null);	
		}
		catch(Exception e){
			D.debug(4, ID, e);
		}
	}

	
	
	
/*PIN Required*/
	@Override
	public void onPinRequiredBegin(AstDeviceType aDevice, AstPinReason aPinReason) {
		D.debug(1, ID_COMM+"onPinRequiredBegin - "+ aDevice.name(), null);

		try{
	        // Same cancellation and timer stop as in onTransactionBegin, so the PIN prompt is not
	        // raced by the connecting dialog.
	        AppData.INSTANCE.requestCancelled = true;
	        if(AppData.INSTANCE.appConnectingDlgTimer!=null){
	            AppData.INSTANCE.appConnectingDlgTimer.cancel();
	        }

			Bundle data= new Bundle();
			data.putString("DEVICE", aDevice.name());
			// The PIN reason is sent as its integer key under "REASON", the same key appExit uses
			// for its int reason, with a different what code.
			data.putInt("REASON", aPinReason.getKey());
			
			sendMessage(15, data);	
		}
		catch(Exception e){
			D.debug(4, ID, e);
		}
		
	}
	
	@Override
	public void onPinRequiredEnd(AstDeviceType aDevice, AstStatus aStatus, int aRetryCounter) {
		D.debug(1, ID_COMM+"onPinRequiredEnd - "+ aDevice.name(), null);

		try{
			Bundle data= new Bundle();
			data.putString("DEVICE", aDevice.name());
			data.putString("STATUS", aStatus.name());
			data.putInt("RETRY_COUNTER", aRetryCounter);
			
			sendMessage(16, data);	
		}
		catch(Exception e){
			D.debug(4, ID, e);
		}
	}
	
/*Error Handling*/	
	@Override
	public void onAlert(AstDeviceType aDevice, int aSubSystem, int aError) {
		// The subsystem and error codes are logged before the 1052 filter, so filtered alerts
		// still appear in the trace.
		D.debug(1, ID_COMM+"onAlert - "+ aDevice.name() +": "+aSubSystem+"-"+aError, null);
	
		// error code 1052 is not forwarded to the handler
		if (aError != 1052) {
			try{
				Bundle data= new Bundle();
				data.putString("DEVICE", aDevice.name());
				data.putInt("ERROR", aError);
				data.putInt("SUBSYSTEM", aSubSystem);
				
				sendMessage(0, data);	
			}
			catch(Exception e){
				D.debug(4, ID, e);
			}
		}
	}
	
	@Override
	public void onReport(AstDeviceType aDevice, int aErrorEventId) {
		D.debug(1, ID_COMM+"onReport - "+ aDevice.name(), null);
	
		// The same 1052 exclusion used in onAlert is applied to the error event id, so for example
		// onReport(device, 1052) posts nothing while 1051 posts message 31.
		if (aErrorEventId != 1052) {
			try{
				Bundle data= new Bundle();
				data.putString("DEVICE", aDevice.name());
				data.putInt("ERROR_EVENT_ID", aErrorEventId);
				
				sendMessage(31, data);	
			}
			catch(Exception e){
				D.debug(4, ID, e);
			}
		}
	}
	

	@Override
	public Object getAppConfigParameter(AstConfigParameter aKey) {
		// Returns null for any key without a case, when mSdkManager is null, or when a lookup
		// throws. A null aKey makes the enum switch throw a NullPointerException, which the catch
		// turns into a null return.
		D.debug(1, ID_COMM+"getAppConfigParameter: "+ aKey, null);
		Object retObject=null;
		try{
			switch(aKey)
			{
			case WHITELIST:
				if(mSdkManager!=null){
					retObject = mSdkManager.mWhiteList;
				}
				break;
			case CONFIG_BUNDLE:
				if(mSdkManager!=null){
					// Read from AppData rather than from the manager, but still returned only when
					// mSdkManager is non-null.
					retObject = AppData.INSTANCE.cfgConfigBundle;
				}
				
				break;
			case CERTIFICATE_POLICY:
				if(mSdkManager!=null){
					// The policy is returned as its enum name String. A null mCertificatePolicy
					// throws inside the try, and the method returns null.
					retObject = mSdkManager.mCertificatePolicy.name();
				}
				break;
			case SERVER_BUSY_TIMEOUT:
				if(mSdkManager!=null){
					// The numeric fields are returned as boxed values of whatever type SdkManager
					// declares, so the SDK receives them as Object.
					retObject = mSdkManager.mServerBusyTimeout;
				}
				break;
			case CONNECTION_RETRY_COUNTER:
				if(mSdkManager!=null){
					retObject = mSdkManager.mConnectionRetryCounter;
				}
				break;
			case CONNECTION_RETRY_INTERVAL:
				if(mSdkManager!=null){
					retObject = mSdkManager.mConnectionRetryInterval;
				}
				break;
			case WEB_VIEW_ERROR_PAGE:
				if(mSdkManager!=null){
					// Loads the raw error-page resource through the manager's activity on each
					// query; nothing is cached here.
					retObject = SysUtils.loadRawResource(mSdkManager.mActivity, R.raw.webview_errorpage);
				}
				break;
			case USE_DEVICE_NAME_SOFTWARE:
				if(mSdkManager!=null){
					retObject = mSdkManager.useDeviceNameSoftware;
				}
				break;
			case USE_DEVICE_NAME_HARDWARE:
				if(mSdkManager!=null){
					retObject = mSdkManager.useDeviceNameHardware;
				}
				break;
			case ALLOWED_HOST_DEVICES:
				if(mSdkManager!=null){
					retObject = mSdkManager.allowedDevices;
				}
				break;
			default:
				break;
			}
		}
		catch(Exception e){
			D.debug(4, ID, e);
		}
		return retObject;
	}

	@Override
	public void onUrlBlocked(String aUrl) {
		D.debug(1, ID_COMM+"onUrlBlocked", null);

		try{
			Bundle data= new Bundle();
			data.putString("URL", aUrl);
			sendMessage(19, data);	
		}
		catch(Exception e){
			D.debug(4, ID, e);
		}		
	}

	@Override
	public void onCertificateDataAvailable(AstDeviceType aDevice, byte[] aData) {
		D.debug(1, ID_COMM+"onCertificateDataAvailable - "+ aDevice.name(), null);

		try{
			Bundle data= new Bundle();
			data.putString("DEVICE", aDevice.name());
			// The byte array is stored as given, so any later changes to the caller's array are
			// visible through this Bundle entry.
			data.putByteArray("CERTIFICATE", aData);
			
			sendMessage(20, data);	
		}
		catch(Exception e){
			D.debug(4, ID, e);
		}
	}
	
	/**
	 * Every callback funnels through here. It builds a fresh Message, attaches the bundle
	 * (possibly null) and posts it to mSdkManager.mHandler, so the handler processes the message
	 * on its own looper rather than on the SDK's calling thread. Any failure, such as a null
	 * manager or handler, is caught here and the event is lost.
	 */
	void sendMessage(int aWhat, Bundle aBundle){
		try{
			Message msg = new Message();
			msg.what = aWhat;		
			msg.setData(aBundle);
			mSdkManager.mHandler.sendMessage(msg);
		}
		catch(Exception e){
			D.debug(4, ID, e);
		}
	}

	@Override
	public void onGetPropertyBegin(AstDeviceType aDevice, AstStatus aStatus) {
		D.debug(1, ID_COMM+"onGetPropertyBegin - " + aDevice.name(), null);
		
		try{
			Bundle data= new Bundle();
			data.putString("DEVICE", aDevice.name());
			data.putString("STATUS", aStatus.name());
			
			sendMessage(23, data);
		}
		catch(Exception e){
			D.debug(4, ID, e);
		}
	}


	@Override
	public void onGetPropertyEnd(AstDeviceType aDevice, AstStatus aStatus, byte[] aPropertyData,
			AstPropertyType aPropertyType, int aPropertyTTL,
			int aPropertyFlags) {
		D.debug(1, ID_COMM+"onGetPropertyEnd - " + aDevice.name(), null);
		try{
			Bundle data= new Bundle();
			data.putString("DEVICE", aDevice.name());
			data.putString("STATUS", aStatus.name());
			// The property bytes are stored under "DEVICE_NAME", so the handler for message 24
			// reads them with that key. Only TTL and flags travel with them as ints.
			data.putByteArray("DEVICE_NAME", aPropertyData);
			data.putInt("PROPERTY_TTL", aPropertyTTL);
			data.putInt("PROPERTY_FLAGS", aPropertyFlags);
			
			sendMessage(24, data);
		}
		catch(Exception e){
			D.debug(4, ID, e);
		}
	}

	@Override
	public void onPinUnblockBegin() {
		D.debug(1, ID_COMM+"onPinUnblockBegin", null);

		// Raised for the whole PIN-unblock flow and cleared in onPinUnblockEnd regardless of
		// aStatus.
		AppData.INSTANCE.denyDisconnect = true;
		
		try{
			sendMessage(35, null);
		}
		catch(Exception e){
			D.debug(4, ID, e);
		}
	}

	@Override
	public void onPinUnblockEnd(AstStatus aStatus,int aRetryCounter) {
		D.debug(1, ID_COMM+"onPinUnblockEnd", null);

		// Cleared before posting message 36, so the disconnect lock is already released when the
		// handler sees the result.
		AppData.INSTANCE.denyDisconnect = false;
		
		try{
			Bundle data= new Bundle();
			data.putString("STATUS", aStatus.name());
			data.putInt("RETRY_COUNTER", aRetryCounter);
			
			sendMessage(36, data);
		}
		catch(Exception e){
			D.debug(4, ID, e);
		}
	}

	@Override
	public void onSetPropertyBegin(AstDeviceType aDevice,AstStatus aStatus) {
		D.debug(1, ID_COMM+"onSetPropertyBegin - "+ aDevice.name(), null);
		
		try{
			Bundle data= new Bundle();
			data.putString("DEVICE", aDevice.name());
			data.putString("STATUS", aStatus.name());
			
			sendMessage(25, data);			
		}
		catch(Exception e){
			D.debug(4, ID, e);
		}
	}

	@Override
	public void onSetPropertyEnd(AstDeviceType aDevice, AstStatus aStatus,
			int aSubSystem, int aError) {
		D.debug(1, ID_COMM+"onSetPropertyEnd - "+ aDevice.name(), null);
		
		// Skips message 26 entirely when the error is 1052, so a set-property attempt ending with
		// that code produces no end event for the handler.
		if (aError != 1052) {
			try{
				Bundle data= new Bundle();
				data.putString("DEVICE", aDevice.name());
				data.putString("STATUS", aStatus.name());
				data.putInt("SUBSYSTEM", aSubSystem);
				data.putInt("ERROR", aError);
				
				sendMessage(26, data);			
			}
			catch(Exception e){
				D.debug(4, ID, e);
			}
		}		
	}

	@Override
	public void onTransportPinBegin(AstCheckPinReason aAstCheckPinReason) {
		D.debug(1, ID_COMM+"onTransportPinBegin", null);

		// Raised until onTransportPinEnd; the check reason travels by enum name under
		// "AST_CHECK_PIN_REASON".
		AppData.INSTANCE.denyDisconnect = true;
		
		try{
			Bundle data= new Bundle();
			data.putString("AST_CHECK_PIN_REASON", aAstCheckPinReason.name());
			
			sendMessage(33, data);
		}
		catch(Exception e){
			D.debug(4, ID, e);
		}
	}

	@Override
	public void onTransportPinEnd(AstStatus aStatus) {
		D.debug(1, ID_COMM+"onTransportPinEnd, Status: " + aStatus.name(), null);

		AppData.INSTANCE.denyDisconnect = false;
		
		try{
			Bundle data= new Bundle();
			data.putString("STATUS", aStatus.name());
			
			sendMessage(34, data);
		}
		catch(Exception e){
			D.debug(4, ID, e);
		}		
	}

	@Override
	public void onInformationAvailable(AstContextType aContextType,
			AstInformationKey aPropertyKey, Object aPropertyData) {
		// The log text says onPropertyAvailable, so searches for this callback in the trace must
		// use that string.
		D.debug(1, ID_COMM + "onPropertyAvailable ", null);
		
		try{
			Bundle data= new Bundle();
			data.putString("AST_CONTEXT_TYPE", aContextType.name());
			data.putString("AST_PROPERTY_KEY", aPropertyKey.name());
			// The data is cast to byte[]. Any other object type throws a ClassCastException and
			// message 22 is not sent, while a null passes the cast and is stored as null.
			data.putByteArray("AST_PROPERTY_DATA", (byte[]) aPropertyData);
			
			sendMessage(22, data);			
		}
		catch(Exception e){
			D.debug(4, ID, e);
		}
	}
	
	
	/**
     * Forwards an exit request to the handler.
     * 
     * @param aReason  calling reason of the exit request
     */

	
	@Override
    public void appExit(int aReason){
		D.debug(1, ID_COMM+"appExit", null);

		try{
			Bundle data= new Bundle();
			// The exit reason is forwarded as an int under "REASON"; the handler for code 32
			// decides what exiting means.
			data.putInt("REASON", aReason);
			
			sendMessage(32, data);
		}
		catch(Exception e){
			D.debug(4, ID, e);
		}
	}

	@Override
	public void onDeactivateEnd(AstStatus aStatus, List<String> aList) {
		D.debug(1, ID_COMM+"onDeactivateEnd", null);

		try{
			Bundle data= new Bundle();
			data.putString("STATUS", aStatus.name());
			// Copied into an ArrayList as in onLoginBegin; a null list throws in the constructor
			// and message 40 is skipped.
			data.putStringArrayList("USERID_LIST", new ArrayList<String>(aList));
			
			sendMessage(40, data);
		}
		catch(Exception e){
			D.debug(4, ID, e);
		}		
	}

	@Override
	public void onDetectHwDevicesEnd(AstStatus aStatus, List<String> aList) {
		D.debug(1, ID_COMM+"onDetectHwDevicesEnd", null);

		try{
			Bundle data= new Bundle();
			data.putString("STATUS", aStatus.name());
			// The detected device identifiers travel as a string list under "AVAILABLE_DEVICES". A
			// null list drops message 39 the same way as above.
			data.putStringArrayList("AVAILABLE_DEVICES", new ArrayList<String>(aList));
			
			sendMessage(39, data);
		}
		catch(Exception e){
			D.debug(4, ID, e);
		}		
	}

	@Override
	public void onConnectHwDeviceEnd(AstStatus aStatus) {
		// The log tag spells the event as "Hm" while the callback is named HwDevice; searches of
		// the trace must use the logged spelling.
		D.debug(1, ID_COMM+"onConnectHmDeviceEnd", null);

		try{
			Bundle data= new Bundle();
			data.putString("STATUS", aStatus.name());
			
			sendMessage(41, data);
		}
		catch(Exception e){
			D.debug(4, ID, e);
		}
	}

	@Override
	public void onDisconnectHwDeviceEnd(AstStatus aStatus) {
		D.debug(1, ID_COMM+"onDisconnectHwDeviceEnd", null);

		try{
			Bundle data= new Bundle();
			data.putString("STATUS", aStatus.name());
			
			sendMessage(42, data);
		}
		catch(Exception e){
			D.debug(4, ID, e);
		}
	}

    @Override
    public void onInfoHardwareDisplayMessageBegin() {
        D.debug(1, ID_COMM+"onInfoHardwareDisplayMessageBegin", null);
        
        try{
            // Like the info-hardware transaction pair, these begin/end notices carry no bundle,
            // only what codes 43 and 44.
            sendMessage(43, null);
        }
        catch(Exception e){
            D.debug(4, ID, e);
        }
    }

    @Override
    public void onInfoHardwareDisplayMessageEnd() {
        D.debug(1, ID_COMM+"onInfoHardwareDisplayMessageEnd", null);
        
        try{
            sendMessage(44, null);
        }
        catch(Exception e){
            D.debug(4, ID, e);
        }
    }
}
