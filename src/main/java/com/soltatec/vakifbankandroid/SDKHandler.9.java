package com.soltatec.vakifbankandroid;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.astdemo.config.CertificatePolicy;
import com.selrira.midapp.astdemo.util.D;
import com.ralririx.mobile.R;

/**
 * Handler that receives SDK callback messages by numeric code in handleMessage and turns each into
 * UI and AppData changes; it runs on the looper it was created on, so the view lookups below rely
 * on that being the main thread.
 */
public class SDKHandler extends Handler
{
	protected AsyncTask<Void, Void, Void> mRegisterTask;
	private Methods methods = Methods.INSTANCE;
	private AppData appData = AppData.INSTANCE;
	private AppConfigData appConfigData = AppConfigData.INSTANCE;
	private static boolean reportCancelled = false;
	
	private BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String newMessage = intent.getExtras().getString("message");
			Log.d("RECEIVE", "message: " + newMessage);
		}
	};

	private DialogButtonListener dialogButtonListener = new DialogButtonListener();
	
	protected void doConnectHwDeviceEnd(Message msg)
	{
		Bundle bundle = msg.getData();
		if (bundle != null)
		{
			// valueOf throws if STATUS is missing or not an AstStatus name; handleMessage catches
			// and logs it, so the callback is then silently dropped.
			AstStatus status = AstStatus.valueOf(bundle.getString("STATUS"));
			if (status == AstStatus.DEVICE_NOT_FOUND)
            {
                // Cancel connectingDialogTimer and remove connecting dialog
                if (appData.appConnectingDlgTimer != null)
                    appData.appConnectingDlgTimer.cancel();
                
                methods.removeConnectingDlg();

				// Under the "both" policy, or when the hardware screen is open, a plain alert is
				// shown instead of the retry alert, and its OK re-enables the device list and
				// search button that were disabled while connecting.
				if (appConfigData.cfgCertificatePolicy != CertificatePolicy.both && methods.activityAvailable("HardwareConnectActivity") == false)
				{
                    MidAppDialogAlert.showRetryAlert(R.string.err_no_hardware_found, "", 0, 0, null);
				}
				else
				{
					MidAppDialogAlert.showAlert(R.string.err_connect_to_device_failed, "", 0, 0, null,
												new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which) 
							{
							
								if (methods.getLastActivity().getClass().getSimpleName().equals("HardwareConnectActivity"))
								{
									methods.getLastActivity().findViewById(R.id.device_list).setEnabled(true);
									methods.getLastActivity().findViewById(R.id.btn_hardware_search).setEnabled(true);
								}
							}
							}, false);
				}
            }
			else
			{
				// Any status other than DEVICE_NOT_FOUND counts as a connection here; under the
				// "both" policy it marks the hardware device as active.
				if (appConfigData.cfgCertificatePolicy == CertificatePolicy.both)
				{
					appData.activeDevice = 1;
				}
			}
		}
	}
	
	/**
	 * Ends a hardware disconnect: drops the connecting dialog, restores login state on the signing
	 * screens, re-enables the hardware search screen, then prunes the queue.
	 */
	protected void doDisconnectHwDeviceEnd()
	{
		// Cancel connectingDialogTimer and remove connecting dialog
		if (appData.appConnectingDlgTimer != null)
			appData.appConnectingDlgTimer.cancel();
		
		methods.removeConnectingDlg();
		
		String actName = methods.getLastActivity().getClass().getSimpleName();
		
		// Under the "both" policy, a disconnect while on a web view, message signing or QR login
		// screen sets loggedInStatus back to 1.
		if (appConfigData.cfgCertificatePolicy == CertificatePolicy.both &&
			( actName.equals("WebViewActivity") || actName.equals("MessageSignActivity") || actName.equals("QrLoginActivity")))
		{
			appData.loggedInStatus = 1;
		}
		
		if (methods.getLastActivity().getClass().getSimpleName().equals("HardwareConnectActivity"))
		{           
			methods.getLastActivity().findViewById(R.id.btn_hardware_search).setEnabled(true);
			methods.getLastActivity().findViewById(R.id.device_list).setEnabled(true);
		}

		cleanQueue();
	}
	
	/**
	 * Only acts under CertificatePolicy.both; under any other policy the queue, the notification
	 * and the device type are left untouched.
	 */
	public final void cleanQueue()
	{
		if (appConfigData.cfgCertificatePolicy == CertificatePolicy.both)
		{
			// Walks forward by index while removing; entries with QUEUE_PRIORITY 3 or 1 are
			// dropped and all others kept in order. For priorities [1,2,3,3] the list ends as [2].
			for (int i = 0; i < appData.messageQueue.size(); i++)
			{
				int priority = appData.messageQueue.get(i).getInt("QUEUE_PRIORITY");
				// A bundle without QUEUE_PRIORITY reads as 0 here, so it is always kept.
				if (priority == 3 || priority == 1)
				{
					appData.messageQueue.remove(i);
					// Stay on this index, the next entry has moved into it
					i--;
				}
			}
			
			if (!appData.messageQueue.isEmpty())
			{
				// The counter view is only updated when the top activity is not the idle view;
				// when the queue is empty the notification is hidden regardless of screen.
				if (!methods.getLastActivity().getClass().getSimpleName().equals(appConfigData.idleView))
				{
					TextView count = (TextView)methods.getLastActivity().findViewById(R.id.notification_count);
					int newSize = appData.messageQueue.size();
					count.setText("" + newSize);
				}
			}
			else
			{
				methods.hideNotification();
			}
			
			// After a hardware disconnect under the "both" policy the app falls back to the
			// virtual device, even if no queue entries were removed.
			appData.appDeviceType = AstDeviceType.VIRTUALDEVICE;
		}
	}

	/**
	 * On a successful deactivation, stores the remaining user ids; if none remain the user is told
	 * and sent back to activation step 2.
	 */
	protected void doDeactivateEnd(Message msg)
	{
		Bundle bundle = msg.getData();
		if (bundle != null)
		{
			AstStatus status = AstStatus.valueOf(bundle.getString("STATUS"));
			if (status == AstStatus.OK)
			{
				// This list is the same object that is extended below, so the added menu entry
				// becomes the last item of appData.appUserIdList.
				appData.appUserIdList = bundle.getStringArrayList("USERID_LIST");

				if (appData.appUserIdList.size() > 0)
				{
					// The request-activation label is appended only when at least one user id is
					// left.
					appData.appUserIdList.add(methods.getLastActivity().getResources().getString(R.string.menu_request_activation));
				}
				else
				{
					MidAppDialogAlert.showAlert(R.string.usered_deleted, "", 0, 0, null, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							appData.changeView = true;
							Intent intent = new Intent(methods.getLastActivity(), MobileSignatureActivationStep2.class);
							methods.getLastActivity().startActivity(intent);
						}
					}, false);
				}
			}
		}
	}
	
	/**
	 * Unlike the plain cancel() calls elsewhere, this also purges the timer and clears the
	 * reference, so the null checks elsewhere see no timer afterwards.
	 */
	private void cancelConnectingDlgTimer()
	{
		if (appData.appConnectingDlgTimer != null)
		{
			try
			{
				D.debug(1, "cancelConnectingDlgTimer", null);
				appData.appConnectingDlgTimer.cancel();
				appData.appConnectingDlgTimer.purge();
				appData.appConnectingDlgTimer = null;
			}
			catch (Exception e)
			{
				D.debug(4, appData.ID, e);
			}
		}
	}
	
	//####################################### MESSAGE ##################################################
	@Override
	public void handleMessage(Message msg)
	{
		// Any exception from a handler is logged and swallowed so the looper keeps running; a
		// failed callback leaves no other trace.
		try
		{
			// Codes 17, 18 and 27 to 30 have no branch and fall to the default log. Codes 2 and 14
			// share one handler.
			switch (msg.what)
			{
				case 0:
					D.debug(1, appData.ID_COMM + "handleMessage: MESSAGE_ALERT", null);
					doAlert(msg);
					break;
				case 1:
					D.debug(1, appData.ID_COMM + "handleMessage: MESSAGE_ACTIVATION_BEGIN", null);
					doActivationBegin(msg);
					break;
				case 2:
				case 14:
					D.debug(1, appData.ID_COMM + "handleMessage: MESSAGE_(RE)ACTIVATION_END", null);
					doActivationEnd(msg);
					break;
				case 3:
					D.debug(1, appData.ID_COMM + "handleMessage: MESSAGE_LOGIN_BEGIN", null);
					doLoginBegin(msg);
					break;
				case 4:
					D.debug(1, appData.ID_COMM + "handleMessage: MESSAGE_LOGIN_END", null);
					doLoginEnd(msg);
					break;
				case 5:
					D.debug(1, appData.ID_COMM + "handleMessage: MESSAGE_TRANSACTION_BEGIN", null);
					doTransactionBegin(msg);
					break;
				case 6:
					D.debug(1, appData.ID_COMM + "handleMessage: MESSAGE_TRANSACTION_END", null);
					doTransactionEnd();
					break;
				case 7:
					D.debug(1, appData.ID_COMM + "handleMessage: MESSAGE_SERVER_CONNECTION", null);
					doServerConnection(msg);
					break;
				case 8:
				{
					D.debug(1, appData.ID_COMM + "handleMessage: MESSAGE_DEVICE_CONNECTION", null);
					doDeviceConnection(msg);
					break;
				}
				case 9:
				{
					D.debug(1, appData.ID_COMM + "handleMessage: MESSAGE_PIN_CHANGE_BEGIN", null);
	            
	            	// The bundle is kept before any check so later screens can read this
	            	// callback's data.
	            	appData.messageBundle = msg.getData();
	            
	            	if (appData.appConnectingDlgTimer != null)
	            		appData.appConnectingDlgTimer.cancel();
	            
	               	methods.removeConnectingDlg();
	            	
					// With the PIN change screen already open it is updated in place; otherwise
					// the flow navigates to activation step 3.
					if (methods.activityAvailable("ChangePinActivity") == true)
	            	{
						Bundle bundle = msg.getData();
						AstStatus status = AstStatus.valueOf(bundle.getString("STATUS"));
						if (status == AstStatus.OK)
						{
							methods.getLastActivity().findViewById(R.id.btn_changepin).setEnabled(true);
							
							appData.appState = MidAppConst.AppState.CHANGING_PIN;
							
							// For a hardware device both appState and hardwareState are set; in
							// the branch below only one of the two is set, depending on the device
							// type.
							if (AstDeviceType.valueOf(bundle.getString("DEVICE")) == AstDeviceType.MIDENTITY)
								appData.hardwareState = MidAppConst.AppState.HARDWARE_PIN_CHANGE_BEGIN;
						}
						else
						{
							// reportCancelled is static, so it is shared by every handler
							// instance.
							reportCancelled = true;
							dialogButtonListener.setAction(4);
							appData.appMessageIsShown = true;
							MidAppDialogAlert.showAlert(R.string.err_invalid_state, null, 0, 0, null, dialogButtonListener, false);
						}
	        		}
					else
	            	{
						Bundle bundle = msg.getData();
						AstStatus status = AstStatus.valueOf(bundle.getString("STATUS"));
						if (status == AstStatus.OK)
						{
							if (AstDeviceType.valueOf(bundle.getString("DEVICE")) == AstDeviceType.MIDENTITY)
		                		appData.hardwareState = MidAppConst.AppState.HARDWARE_PIN_CHANGE_BEGIN;
		                
		                	else
		                		appData.appState = MidAppConst.AppState.SOFTWARE_PIN_CHANGE_BEGIN;
		                
		               	 	// Set before the navigation so callbacks arriving during the switch to
		               	 	// step 3 are queued.
		               	 	appData.queueCallbacks = true;
		                
		                	Intent intent = new Intent(methods.getLastActivity(), MobileSignatureActivationStep3.class);
		                	appData.changeView = true;
		                	methods.getLastActivity().startActivity(intent);
						}
						else
						{
							reportCancelled = true;
							MidAppDialogAlert.showAlert(R.string.err_invalid_state, null, 0, 0, null,
														new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which) 
								{
									// The queued messages resume only once the user dismisses the
									// error.
									methods.runMessageQueue();
								}
							},
														false);
						}
	            	}
						
					break;
				}
				case 10:
					D.debug(1, appData.ID_COMM + "handleMessage: MESSAGE_PIN_CHANGE_END", null);
					doPinChangeEnd(msg);
					break;
				case 11:
					D.debug(1, appData.ID_COMM + "handleMessage: MESSAGE_TRANSACTION_HARDWARE_BEGIN", null);
					doHardwareTransactionBegin();
					break;
				case 12:
					D.debug(1, appData.ID_COMM + "handleMessage: MESSAGE_TRANSACTION_HARDWARE_END", null);
					doHardwareTransactionEnd();
					break;
				case 13:
					D.debug(1, appData.ID_COMM + "handleMessage: MESSAGE_DISPLAY_MESSAGE", null);
					doDisplayMessage(msg);
					break;
				case 15:
					D.debug(1, appData.ID + "MESSAGE_PIN_REQUIRED_BEGIN", null);
					doPinRequiredBegin(msg);
					break;
				case 16:
					D.debug(1, appData.ID + "MESSAGE_PIN_REQUIRED_END", null);
					doPinRequiredEnd(msg);
					break;
				case 19:
					D.debug(1, appData.ID + "MESSAGE_URL_BLOCKED", null);
					doUrlBlocked(msg);
					break;
				case 20:
					D.debug(1, appData.ID_COMM + "handleMessage: MESSAGE_CERTIFICATE", null);
					doCertificate(msg);
					break;
				case 21:
					D.debug(1, appData.ID_COMM + "handleMessage: MESSAGE_EXIT", null);
					doExit();
					break;
				case 22:
					D.debug(1, appData.ID_COMM + "handleMessage: MESSAGE_ON_PROPERTY_AVAILABLE", null);
					doPropertyAvailable(msg);
					break;
				case 23:
					D.debug(1, appData.ID_COMM + "handleMessage: MESSAGE_GET_PROPERTY_BEGIN", null);
					doGetPropertyBegin(msg);
					break;
				case 24:
					D.debug(1, appData.ID_COMM + "handleMessage: MESSAGE_GET_PROPERTY_END", null);
					doGetPropertyEnd(msg);
					break;
				case 25:
					D.debug(1, appData.ID_COMM + "handleMessage: MESSAGE_SET_PROPERTY_BEGIN", null);
					doSetPropertyBegin(msg);
					break;
				case 26:
					D.debug(1, appData.ID_COMM + "handleMessage: MESSAGE_SET_PROPERTY_END", null);
					doSetPropertyEnd(msg);
					break;
				case 31:
					D.debug(1, appData.ID_COMM + "handleMessage: MESSAGE_ON_REPORT", null);
					doReport(msg);
					break;
				case 32:
					D.debug(1, appData.ID_COMM + "handleMessage: MESSAGE_APP_EXIT", null);
					doAppExit(msg);
					break;
				case 33:
					D.debug(1, appData.ID_COMM + "handleMessage: MESSAGE_ON_TRANSPORT_PIN_BEGIN", null);
					doTransportPinBegin(msg);
					break;
				case 34:
					D.debug(1, appData.ID_COMM + "handleMessage: MESSAGE_ON_TRANSPORT_PIN_END", null);
					doTransportPinEnd(msg);
					break;
				case 35:
					D.debug(1, appData.ID_COMM + "handleMessage: MESSAGE_PIN_UNBLOCK_BEGIN", null);
					doPinUnblockBegin();
					break;
				case 36:
					D.debug(1, appData.ID_COMM + "handleMessage: MESSAGE_PIN_UNBLOCK_END", null);
					doPinUnblockEnd(msg);
					break;
				case 37:
					D.debug(1, appData.ID_COMM + "handleMessage: MESSAGE_TRANSACTION_BLOCK_BEGIN", null);
					doTransactionBlockBegin(msg);
					break;
				case 38:
					D.debug(1, appData.ID_COMM + "handleMessage: MESSAGE_TRANSACTION_BLOCK_END", null);
					doTransactionBlockEnd(msg);
					break;
				case 39:
					D.debug(1, appData.ID_COMM + "handleMessage: MESSAGE_ON_DETECT_HW_DEVICES_END", null);
					doDetectHwDevicesEnd(msg);
					break;
				case 40:
					D.debug(1, appData.ID_COMM + "handleMessage: MESSAGE_ON_DEACTIVATE_END", null);
					doDeactivateEnd(msg);
					break;
				case 41:
					D.debug(1, appData.ID_COMM + "handleMessage: ON_CONNCET_HW_DEVICE_END", null);
					doConnectHwDeviceEnd(msg);
					break;
				case 42:
					D.debug(1, appData.ID_COMM + "handleMessage: ON_DISCONNCET_HW_DEVICE_END", null);
					doDisconnectHwDeviceEnd();
					break;
				case 43:
					D.debug(1, appData.ID_COMM + "handleMessage: ON_INFO_HARDWARE_DISPLAY_MESSAGE_BEGIN", null);
					doInfoHardwareDisplayMessageBegin();
					break;
				case 44:
					D.debug(1, appData.ID_COMM + "handleMessage: ON_INFO_HARDWARE_DISPLAY_MESSAGE_END", null);
					doInfoHardwareDisplayMessageEnd();
					break;				
				default:
					D.debug(1, appData.ID_COMM + "handleMessage unknown: " + msg.what, null);
					break;
			}
		}
		catch (Exception e)
		{
			D.debug(4, appData.ID, e);
		}
	}

	private void checkPushNotification(Object reference, String parameter)
	{
		if (reference == null)
		{
			// Fails fast with the config error text naming the missing parameter; the first
			// activity in the list supplies the string resources.
			throw new NullPointerException(appData.appActivityList.get(0).getString(R.string.error_config, parameter));
		}
	}
	
	private void registerPushNotification()
	{
		Log.d("REGISTER", "push notification");
		checkPushNotification("http://push.example:8080/gcm-demo", "SERVER_URL");
		checkPushNotification("YOUR_GCM_SENDER_ID", "SENDER_ID");
		// Make sure the device has the proper dependencies.
		GCMRegistrar.checkDevice(appData.appActivityList.get(0));
		// Make sure the manifest was properly set.
		GCMRegistrar.checkManifest(appData.appActivityList.get(0));
		appData.appActivityList.get(0).registerReceiver(mHandleMessageReceiver, new IntentFilter("com.selrira.midapp.astdemo.DISPLAY_MESSAGE"));
		final String regId = GCMRegistrar.getRegistrationId(appData.appActivityList.get(0));
		// An empty registration id means the device has not yet registered with GCM.
		if (regId.equals(""))
		{
			// Not yet registered with GCM.
			Log.d("GCM", "register");
			GCMRegistrar.register(appData.appActivityList.get(0), "YOUR_GCM_SENDER_ID");
		}
		else
		{
			// Device is already registered on GCM, check server.
			if (GCMRegistrar.isRegisteredOnServer(appData.appActivityList.get(0)))
			{
				// Skips registration.
				if (mRegisterTask != null)
				{
					mRegisterTask.cancel(true);
				}

				// The receiver field is nulled after unregistering so a second call does not
				// unregister it twice.
				if (mHandleMessageReceiver == null)
				{
					Log.d("RECEIVER", "already removed");
				}
				else
				{
					appData.appActivityList.get(0).unregisterReceiver(mHandleMessageReceiver);
					mHandleMessageReceiver = null;
				}
			}
			else
			{
				// Try to register again, but not on the UI thread.
				final Context context = appData.appActivityList.get(0);
				// Server registration does network work, so it runs off the UI thread; on failure
				// the device is also unregistered from GCM, so both sides stay consistent.
				mRegisterTask = new AsyncTask<Void, Void, Void>()
				{
					@Override
					protected Void doInBackground(Void... params)
					{
						boolean registered = ServerUtilities.register(context, regId);
						// Registering with the app server failed, so
						// unregister the device from GCM.
						if (!registered)
						{
							Log.d("GCM", "unregister");
							GCMRegistrar.unregister(context);
						}
						return null;
					}
					@Override
					protected void onPostExecute(Void result)
					{
						// Cleared when done so a later call can tell that no task is running.
						mRegisterTask = null;
					}
				};
				mRegisterTask.execute(null, null, null);
			}
		}
	}
	
	private void AftherUnMapthCertificateReActiveApp()
	{
		try
		{
			appData.appSdkManager.sdkActivation(AstDeviceType.VIRTUALDEVICE, appData.mUserID, MobileSignatureActivationStep3.PinLast, appData.mActivationNumber);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// The state and progress text are set even if sdkActivation threw, since the exception is
		// only printed.
		appData.appState = MidAppConst.AppState.ACTIVATING;
		appData.appProgressDlgText = methods.getLastActivity().getResources().getString(R.string.activating);
	}
}
