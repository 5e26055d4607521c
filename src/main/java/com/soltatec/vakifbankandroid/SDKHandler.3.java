package com.soltatec.vakifbankandroid;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import com.selrira.midapp.ast.api.enums.AstConfirmation;
import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.api.enums.AstPinReason;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.astdemo.config.CertificatePolicy;
import com.selrira.midapp.astdemo.sdk.SdkManager;
import com.selrira.midapp.astdemo.util.D;
import com.ralririx.mobile.R;
import java.util.Collections;
import java.util.Comparator;

/**
 * Handles the SDK's alert, PIN-required and PIN-change callbacks.
 */
public class SDKHandler extends Handler
{
	private Methods methods = Methods.INSTANCE;
	private AppData appData = AppData.INSTANCE;
	private AppConfigData appConfigData = AppConfigData.INSTANCE;
	/**
	 * Static, so these values are shared by every instance and persist until they are set again.
	 */
	private static Camera qrCamera;
	private static DialogInterface.OnClickListener qrCodeDialogOnClickListener;
	private static View.OnClickListener qrCodeOnClickListener;
	/**
	 * Once set by cancelReport or a failed PIN change, this flag is never cleared in this class.
	 */
	private static boolean reportCancelled = false;
	private boolean cancelTransaction = false;
	private DialogButtonListener dialogButtonListener = new DialogButtonListener();

	public static void setOnDialogClickListener(DialogInterface.OnClickListener listener)
	{
		qrCodeDialogOnClickListener = listener;
	}

	public static void setOnQrCodeClickListener(View.OnClickListener listener)
	{
		qrCodeOnClickListener = listener;
	}

	public static void setQrCamera(Camera camera)
	{
		qrCamera = camera;
	}


	public static void cancelReport()
	{
		reportCancelled = true;
	}

	/**
	 * Maps an SDK alert (subsystem, error code) to app state and a dialog. The branch order
	 * matters, because the first matching subsystem/error pair wins.
	 */
	protected void doAlert( Message msg )
	{
		int error = 0;
		int subSystem = 0;
		String errorText = "";

		// If the bundle is missing or unreadable, error and subSystem stay 0 and errorText stays
		// empty, so the generic branches below still run.
		try
		{
			// get message bundle
			Bundle bundle = msg.getData();
			if ( bundle != null)
			{
				// get data from bundle
				appData.appDeviceType = AstDeviceType.valueOf(bundle.getString("DEVICE"));
				error = bundle.getInt("ERROR");
				subSystem = bundle.getInt("SUBSYSTEM");

				errorText = SdkManager.getErrorText(methods.getLastActivity(), error, subSystem);
			}
		}
		catch (Exception ex){
			D.debug( 4, appData.ID, ex );
		}
		// START and every state other than LOGGING_OFF end up as ALERT. During LOGGING_OFF the app
		// is re-initialised instead, and its state is left as appInit sets it.
		if (appData.appState != MidAppConst.AppState.START && appData.appState != MidAppConst.AppState.LOGGING_OFF)
		{
			appData.appState = MidAppConst.AppState.ALERT;
		} else if(appData.appState == MidAppConst.AppState.LOGGING_OFF){
			try
			{
				methods.appInit();
			}
			catch (Exception ex)
			{
				D.debug(4, appData.ID, ex);
			}
		} else if (appData.appState == MidAppConst.AppState.START){
			appData.appState = MidAppConst.AppState.ALERT;
		}

		try
		{
			// The progress dialog has to be torn down before any alert is shown. The fields are
			// cleared even when dismissing throws, so a stale dialog is never reused.
			if (appData.appProgressDlg != null)
			{
				try
				{
					// remove progress dialog
					appData.appProgressDlg.dismiss();
					methods.getLastActivity().dismissDialog(1);
					methods.getLastActivity().removeDialog(1);
				}
				catch (Exception ex)
				{
					D.debug(3, appData.ID, ex);
				}
				appData.appProgressDlg = null;
				appData.appProgressDlgText = null;
				appData.appProgressDlgIsShown = false;
			}

			// This sets ERROR after the ALERT assignment above, so for subsystem 1 errors 101 and
			// 1005 ERROR is the state that remains.
			if (subSystem == 1 && (error == 101
					   || error == 1005)){
				appData.appState = MidAppConst.AppState.ERROR;
			}


			// Buttons disabled while a device connection was in progress are re-enabled so the
			// user can search again.
			if (methods.getLastActivity().getClass().getSimpleName().equals("HardwareConnectActivity")){
				methods.getLastActivity().findViewById(R.id.btn_hardware_search).setEnabled(true);
				methods.getLastActivity().findViewById(R.id.device_list).setEnabled(true);
			}

			Log.d("E-TEXT", "Error: " + errorText);

				 // SdkErrors.find is matched on the ERROR_0_0 name; the retry alert is the default
				 // for codes that map to it.
				 if (SdkErrors.find(subSystem, error).name().equals("ERROR_0_0")) {
					if (subSystem == 15 && error == 8){
						dialogButtonListener.setAction( 1 );
					appData.appMessageIsShown = true;
					// error alert
					MidAppDialogAlert.showAlert(R.string.empty_string, methods.getLastActivity().getString(R.string.err_internal_error), 0, 0, null, dialogButtonListener, true);
				} else {
					// error alert
					MidAppDialogAlert.showRetryAlert(R.string.empty_string, errorText, error,subSystem, null);
				}
			}
			else if (subSystem == 10 && error == 107 && methods.activityAvailable("ChangePinActivity")) {
				  // The action code passed to the listener decides what happens after the dialog
				  // closes. Action 13 is used only with the "both" policy and an MIDENTITY device.
				  if (appConfigData.cfgCertificatePolicy == CertificatePolicy.both && appData.appDeviceType == AstDeviceType.MIDENTITY){
					  dialogButtonListener.setAction( 13 );
				  } else {
					  dialogButtonListener.setAction( 1 );
				  }
				  appData.appMessageIsShown = true;
					  // error alert
					  MidAppDialogAlert.showAlert(R.string.err_ssms_server_not_established_pin_not_changed, "", error, subSystem, null, dialogButtonListener, true);
			}
			else if (subSystem == 17 && error == 1006) {
			    // error alert
				appData.appState = MidAppConst.AppState.ALERT;
				// For subsystem 17 error 1006 the state is forced to ALERT and a delayed retry
				// alert is shown.
				MidAppDialogAlert.showRetryAlertWithDelay( R.string.err_internal_error, errorText, error, subSystem, null);
			}
			else if (subSystem == 5 && error == 13025){
				MidAppDialogAlert.showRetryAlert(R.string.empty_string, errorText, error, subSystem, null);
			}
			else if (subSystem == 5 && error == 13003){
				// The empty listener only closes the dialog. The code is added to the text as
				// subsystem-error; for example, 5-13003.
				MidAppDialogAlert.showAlert(R.string.empty_string, errorText + " " + subSystem + "-" + error, error, subSystem, null, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
					}
				}, true);
			}
			else if (subSystem == 5 && error == 13024)
			{
				// Error 13024 falls inside the range 13012–13024 checked below, but this earlier
				// branch catches it first.
				if (appConfigData.cfgCertificatePolicy == CertificatePolicy.hardware && !methods.getLastActivity().getClass().getSimpleName().equals("HardwareConnectActivity")){
					dialogButtonListener.setAction( 1 );
					// error alert
					MidAppDialogAlert.showRetryAlert(R.string.empty_string, errorText  , error, subSystem, null);
				} else {
					// error alert
					MidAppDialogAlert.showAlert(R.string.empty_string, errorText, error, subSystem, null, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								appData.appSdkManager.sdkDoDisconnectHwDevice();
							} catch (Exception ex) {
								D.debug(4, appData.ID, ex);
							}
						}
					}, false);
				}
			}
			else if (subSystem == 5 && error >= 13012 && error <= 13024)
			{
				// cancel timer
				if (appData.hardwareTransactionTimer != null)
				{
					appData.hardwareTransactionTimer.cancel();
				}
				appData.appMessageIsShown = true;
				MidAppDialogAlert.showAlert(R.string.err_connection_to_device_lost, "", 0, 0, null, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// With the hardware-only policy, the app restarts. Otherwise only the
						// activities stacked for the device flow are unwound.
						if (appConfigData.cfgCertificatePolicy == CertificatePolicy.hardware) {
							appData.appInitAfterLogout = true;
							methods.restartApp(true);
						} else {
							// finish the activities above HardwareConnectActivity, newest first
							boolean hardwareActivityRemoved = false;
							if (methods.activityAvailable("HardwareConnectActivity")){
								// Walks from the newest activity to the oldest and finishes
								// everything above HardwareConnectActivity, except the PIN,
								// transaction and message screens. Once HardwareConnectActivity is
								// reached, the flag stops any older activity from being finished.
								// Entries are removed while iterating downward, so the lower
								// indices stay valid.
								for (int i = appData.appActivityList.size() - 1; i >= 0; i--) {
									   if (!appData.appActivityList.get(i).getClass().getSimpleName().equals("HardwareConnectActivity") &&
											   !appData.appActivityList.get(i).getClass().getSimpleName().equals("TransactionActivity") &&
											   !appData.appActivityList.get(i).getClass().getSimpleName().equals("EnterPinActivity") &&
											   !appData.appActivityList.get(i).getClass().getSimpleName().equals("DisplayMessageActivity") && !hardwareActivityRemoved) {
										appData.appActivityList.get(i).finish();
										methods.removeActivity(appData.appActivityList.get(i));
									} else if (appData.appActivityList.get(i).getClass().getSimpleName().equals("HardwareConnectActivity")){
										hardwareActivityRemoved = true;
										appData.appActivityList.get(i).findViewById(R.id.btn_hardware_search).setEnabled(true);
										appData.appActivityList.get(i).findViewById(R.id.device_list).setEnabled(true);
									}
								}
							} else if (methods.activityAvailable("ChangePinActivity") && appData.hardwareState == MidAppConst.AppState.HARDWARE_PIN_CHANGE_BEGIN){
							    // The loop moves forward while removing entries. After a removal,
							    // the next element shifts into index i and is not checked.
							    for(int i = 0; i < appData.appActivityList.size(); i++){
									if (appData.appActivityList.get(i).getClass().getSimpleName().equals("ChangePinActivity")){
										appData.appActivityList.get(i).finish();
										methods.removeActivity(appData.appActivityList.get(i));
								}
							}
							} else if((methods.getLastActivity().getClass().getSimpleName().equals("EnterPinActivity")
									|| methods.getLastActivity().getClass().getSimpleName().equals("TransactionActivity")) &&
									appData.activeDevice == 1){
								methods.getLastActivity().finish();
								methods.removeActivity(methods.getLastActivity());
							}
						}
						// The login, hardware and message flags are reset for every policy, after
						// the unwinding is done.
						appData.loggedInStatus = 1;
						appData.hardwareState = MidAppConst.AppState.START;
						appData.appMessageIsShown = false;
					}
				}, true);
			}
			else if (subSystem == 5 && error == 1)
			{
				MidAppDialogAlert.showRetryAlert(R.string.err_connect_to_device_failed, "", error, subSystem, null);
			}
			else if (subSystem == 500 && error == 52)
			{
				dialogButtonListener.setAction(1);
				appData.appMessageIsShown = true;
				MidAppDialogAlert.showAlert(R.string.empty_string, errorText + " 500-52", error, subSystem, null, dialogButtonListener, true);
			}
			else if (subSystem == 401 && error == 17)
			{
				  // In the hardware policy a blocked PIN gets action 1; otherwise it gets action
				  // 10.
				  if (appConfigData.cfgCertificatePolicy == CertificatePolicy.hardware){
					  dialogButtonListener.setAction( 1 );
				  } else {
					  dialogButtonListener.setAction( 10 );
				  }
				  appData.appMessageIsShown = true;
				  String additionalText = " ";
				 // The config string is compared without regard to case, and any value other than
				 // "true" picks the "PUK not available" text.
				 if (appConfigData.showPinUnblockDialog.equalsIgnoreCase("true")){
					 additionalText += methods.getLastActivity().getString(R.string.err_pin_blocked_puk_available);
				 } else {
					 additionalText += methods.getLastActivity().getString(R.string.err_pin_blocked_puk_not_available);
				 }
					// error alert
					MidAppDialogAlert.showAlert(R.string.err_pin_blocked, additionalText , error, subSystem, null, dialogButtonListener, true);
			}
			else
			{
					// Action 9 is used only during LOGIN when none of the web, sign, QR-login or
					// reactivate flows is open; everything else gets action 1.
					if (appData.appTask == MidAppConst.AppTask.LOGIN
							&& !methods.activityAvailable( "WebViewActivity" )
							&& !methods.activityAvailable( "MessageSignActivity" )
							&& !methods.activityAvailable( "QrLoginActivity" )
							&& !methods.activityAvailable( "ReactivateActivity" ))
					{
						dialogButtonListener.setAction( 9 );
					}
					else
					{
						dialogButtonListener.setAction( 1 );
					}
					// The SDK text is replaced with screen-specific lockout messages, matched by
					// the fully qualified class name.
					if (Methods.INSTANCE.getLastActivity().getClass().getName().toString().equals("com.soltatec.vakifbankandroid.PinScreen")
							&&error == 29 && subSystem == 500) {
						errorText = Methods.INSTANCE.getLastActivity().getResources().getString(R.string.err_locked_from_pin_more_than_five_time);

					}
					else if (Methods.INSTANCE.getLastActivity().getClass().getName().toString().equals("com.soltatec.vakifbankandroid.MobileSignatureActivationStep3")
							&&error == 33 && subSystem == 500){
						errorText = Methods.INSTANCE.getLastActivity().getResources().getString(R.string.err_activation_lock_afther_five_time_wrong);

					}
					appData.appMessageIsShown = true;
					// error alert
					MidAppDialogAlert.showAlert(R.string.empty_string, errorText, error, subSystem, null, dialogButtonListener, true );
			}
		}
		catch (Exception ex)
		{
			D.debug(4, appData.ID, ex);
		}
	}

	/**
	 * Finishes a PIN entry. The connecting dialog is removed first so that it does not cover the
	 * result or the next screen.
	 */
	protected void doPinRequiredEnd( Message msg )
	{
		try
		{
			if (appData.appConnectingDlgTimer != null)
			{
				appData.appConnectingDlgTimer.cancel();
			}
			methods.removeConnectingDlg();

			// get message bundle
			Bundle bundle = msg.getData();
			if ( bundle != null)
			{
				appData.appState = MidAppConst.AppState.LOGGED_IN;

				// get data from bundle
				int retryCounter = bundle.getInt("RETRY_COUNTER");
				int id;
				AstStatus status = AstStatus.valueOf(bundle.getString("STATUS"));

				// OK, cancel and timeout all close the PIN screen. For cancel or timeout, it is
				// closed only if EnterPinActivity is on top. Only OK clears queueCallbacks.
				if (status == AstStatus.OK || status == AstStatus.USER_CANCEL || status == AstStatus.USER_CONFIRMATION_TIMEOUT)
				{
					if (status == AstStatus.USER_CANCEL || status == AstStatus.USER_CONFIRMATION_TIMEOUT){
						appData.appAlreadyNotified = false;
						if (methods.getLastActivity().getClass().getSimpleName().equals("EnterPinActivity")){
							methods.getLastActivity().setResult(10);
							methods.getLastActivity().finish();
							methods.removeActivity(methods.getLastActivity());
						}
					} else {
						appData.queueCallbacks = false;
						methods.getLastActivity().setResult(10);
						methods.getLastActivity().finish();
						methods.removeActivity(methods.getLastActivity());
					}

					if (!cancelTransaction){
						appData.appMessageIsShown = false;
					}

				} else {
					// Any other status is shown as an error with the remaining retries. A counter
					// of 0 or less shows the max-retries text instead.
					id = getStatusMessage(status, msg.what);

					String reason = methods.getLastActivity().getResources().getString(id);

					if (retryCounter > 0)
					{
						reason += "\n" + methods.getLastActivity().getResources().getString(R.string.err_retries) + " " + retryCounter;
					} else {
						reason += "\n" + methods.getLastActivity().getResources().getString(R.string.err_max_retries_change_pin);
					}

					dialogButtonListener.setAction( 7 );
					// The code shown is 1100 plus the status ordinal; for example, ordinal 3 gives
					// 1103.
					MidAppDialogAlert.showAlert( R.string.empty_string, reason, 1100 + status.ordinal(), 0, null, dialogButtonListener, false );
				}
			}
		}
		catch(Exception ex)
		{
			D.debug(4, appData.ID, ex);
		}
	}

	/**
	 * Sorts the pending callbacks by ascending QUEUE_PRIORITY, so hardware requests (1) come
	 * before virtual-device requests (2). Collections.sort is stable, so equal priorities keep
	 * their arrival order.
	 */
	private void sortQueue(){
		// A queue with one entry is only logged. An empty queue still goes through the sort.
		if(appData.messageQueue.size() != 1){
			Comparator<Bundle> sortComparator = new Comparator<Bundle>()
			{
				public int compare(Bundle bundle1, Bundle bundle2)
				{
					int tmpLeft = bundle1.getInt("QUEUE_PRIORITY");
					int tmpRight = bundle2.getInt("QUEUE_PRIORITY");
					return tmpLeft == tmpRight ? 0 : tmpLeft > tmpRight ? 1 : -1;
				}
			};


				for (int i=0; i<appData.messageQueue.size(); i++){
		Log.d("QUEUE", i + ". before sort: " + appData.messageQueue.get(i).getInt("QUEUE_PRIORITY"));
		}

			Collections.sort(appData.messageQueue, sortComparator);

			for (int i=0; i<appData.messageQueue.size(); i++){
				Log.d("QUEUE", i + ". after sort: " + appData.messageQueue.get(i).getInt("QUEUE_PRIORITY"));
			}

		} else {
			Log.d("QUEUE", "queue has 1 entry.");
		}
	}

	/**
	 * Queues the PIN request when callbacks are being held or a message is already showing, and
	 * the policy is "both". Otherwise the request is handled directly.
	 */
	protected void doPinRequiredBegin( Message msg )
	{
		try
		{
			if ((appData.queueCallbacks || appData.appMessageIsShown) && appConfigData.cfgCertificatePolicy == CertificatePolicy.both){
				appData.messageBundle = msg.getData();
				Bundle tmpBundle = msg.getData();
				// If the DEVICE key is missing, getString returns null and equals throws; the
				// outer catch handles it.
				if(tmpBundle.getString("DEVICE").equals(AstDeviceType.VIRTUALDEVICE.name())){
					tmpBundle.putInt("QUEUE_PRIORITY", 2);
				} else {
					tmpBundle.putInt("QUEUE_PRIORITY", 1);
				}
				tmpBundle.putInt("QUEUE_TYPE", 1);
				appData.messageQueue.add(tmpBundle);
				appData.requestCancelled = false;
				Log.d("QUEUE", "pinRequired added to queue.");
				sortQueue();
				// A full notification is shown only when no PIN, message or transaction screen is
				// in front; otherwise a read-only one is shown.
				if (!methods.getLastActivity().getClass().getSimpleName().equals("EnterPinActivity") && !methods.getLastActivity().getClass().getSimpleName().equals("DisplayMessageActivity") && !methods.getLastActivity().getClass().getSimpleName().equals("TransactionActivity")){
					methods.showNotification();
				} else {
					methods.showReadOnlyNotification();
				}
			} else {
				// get message bundle
				Bundle bundle = msg.getData();
				if(bundle.getString("DEVICE").equals(AstDeviceType.VIRTUALDEVICE.name())){
					bundle.putInt("QUEUE_PRIORITY", 2);
				} else {
					bundle.putInt("QUEUE_PRIORITY", 1);
				}
				bundle.putInt("QUEUE_TYPE", 1);
				// store PIN required message
				appData.messageBundle = bundle;

				// check if pin required request is already shown
				if (appData.appState != MidAppConst.AppState.DEVICE_NAME_FAILED && !appData.appMessageIsShown)
				{
							// Get attribute from MOBILE_IDENTITY_SDK-Message
							appData.appDeviceType = AstDeviceType.valueOf(bundle.getString("DEVICE"));
							if (appData.appDeviceType == AstDeviceType.MIDENTITY){
								appData.activeDevice = 1;
							} else {
								appData.activeDevice = 0;
							}
							appData.changeView = true;
							int reason = bundle.getInt( "REASON");

							Intent DisplayMessageAct = new Intent( methods.getLastActivity(), MobileSignatureActivationStep2.class);
							// Only the transaction, previous-PIN-wrong and transport-PIN reasons
							// open the screen. For any other reason the bundle is stored but
							// nothing is shown.
							if (reason == AstPinReason.TRANSACTION.getKey() || reason == AstPinReason.PREVIOUS_PIN_WRONG.getKey() || reason == AstPinReason.TRANSPORT_PIN.getKey()){
								methods.getLastActivity().startActivity( DisplayMessageAct);
								appData.appState = MidAppConst.AppState.LOGGED_IN;
							}
				}
				else
				{
					// store PIN required message in a queue
					appData.messageQueue.add( bundle);
				}
			}
		}
		catch( Exception ex ) {
			D.debug( 4, appData.ID, ex);
		}
	}

	/**
	 * Answers a PIN-change request with the stored current and new PINs. The PINs are blanked
	 * right after they are sent.
	 */
	public void doPinChangeBegin( Message msg )
	{
		try
		{
			// get message bundle
			Bundle bundle = msg.getData();
			    Log.d( "BEGIN", "pinChange");

				if ( bundle != null)
				{
					// get data from bundle
					AstStatus status = AstStatus.valueOf(bundle.getString("STATUS"));

					appData.appDeviceType = AstDeviceType.valueOf(bundle.getString("DEVICE"));
					if( status == AstStatus.OK)
					{
						appData.appSdkManager.sdkPinChange( AstConfirmation.OK, appData.mCurrentPin, appData.mNewPin);
						appData.mCurrentPin = "";
						appData.mNewPin = "";
					}
					else
					{
						reportCancelled = true;
						// get error message
						int id =  getStatusMessage(status, msg.what);

						String reason = methods.getLastActivity().getResources().getString(id);

						// The code shown is 1200 plus the status ordinal, and the report is marked
						// as cancelled.
						MidAppDialogAlert.showAlert(R.string.pin_change_request_failed, reason, 1200 +status.ordinal(), 0, null, false );

						appData.appState = MidAppConst.AppState.LOGGED_IN;
					}
				}
			}
		catch( Exception ex ) {
			D.debug( 4, appData.ID, ex);
		}
	}

}
