package com.soltatec.vakifbankandroid;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;
import com.selrira.midapp.ast.api.enums.AstConfirmationType;
import com.selrira.midapp.ast.api.enums.AstContextType;
import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.api.enums.AstInformationKey;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.astdemo.config.CertificatePolicy;
import com.selrira.midapp.astdemo.util.D;
import com.selrira.midapp.astdemo.util.SysUtils;
import com.ralririx.mobile.R;
import com.soltatec.mainscreen.RalriRixAndroid;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Handler that receives and processes the messages coming from the MIDENTITY SDK.
 */
public class SDKHandler extends Handler
{
	private static boolean reportCancelled = false;

	private long appTransactionStartTime;

	private long hardwareTransactionStartTime;

	private Methods methods = Methods.INSTANCE;
	private AppData appData = AppData.INSTANCE;
	private AppConfigData appConfigData = AppConfigData.INSTANCE;

	private boolean cancelTransaction = false;

	protected void doTransactionBegin(Message msg)
	{

		try
		{
			// Java binds && before ||, so any policy other than both always takes this direct
			// path. Queueing happens only under policy both, while callbacks are queued or a
			// message is already on screen.
			if (!appData.queueCallbacks && !appData.appMessageIsShown
					|| appConfigData.cfgCertificatePolicy != CertificatePolicy.both)
			{
				Bundle bundle = msg.getData();
				// Queue priorities across this handler: hardware transaction 1, transaction 2,
				// hardware display message 3, virtual display message 4. QUEUE_TYPE is 2 for
				// transactions and 3 for messages. sortQueue orders the queue by these values.
				bundle.putInt("QUEUE_PRIORITY", 2);
				bundle.putInt("QUEUE_TYPE", 2);
				appData.messageBundle = bundle;
				// When the device name failed or a message is already shown, the bundle is only
				// queued. It is kept for later rather than shown now.
				if (appData.appState != MidAppConst.AppState.DEVICE_NAME_FAILED && !appData.appMessageIsShown)
	    		{
					// valueOf throws if DEVICE is missing or unknown. The outer catch then logs
					// the error and the callback is dropped.
					appData.appDeviceType = AstDeviceType.valueOf(bundle.getString("DEVICE"));
					appData.appDisplayData = bundle.getString("DISPLAY_DATA");
					appData.mConfirmationType = bundle.getInt("CONFIRMATION_TYPE");

					// activeDevice is 1 for the MIDENTITY device and 0 for any other.
					// doHardwareTransactionEnd relies on this value to decide whether to close the
					// screen.
					if (appData.appDeviceType == AstDeviceType.MIDENTITY)
					{
						appData.activeDevice = 1;
					}
					else
					{
						appData.activeDevice = 0;
					}

					D.debug(1, appData.ID+"Display Data: '" + appData.appDisplayData + "'", null);
					try
					{
						appData.changeView = true;

						// startActivityForResult uses request code 1. doTransactionEnd later
						// closes the screen with result 10.
						Intent intent = new Intent(methods.getLastActivity(), TransactionActivity.class);
						methods.getLastActivity().startActivityForResult(intent, 1);
					}
					catch (Exception ex)
					{
						D.debug(4, appData.ID, ex);
					}
	    		}
				else
				{
					appData.messageQueue.add(bundle);
				}
			}
			else
	    	{
				appData.messageBundle = msg.getData();
	    		appData.requestCancelled = false;

	    		Bundle bundle = msg.getData();
	    		bundle.putInt("QUEUE_PRIORITY", 2);
	    		bundle.putInt("QUEUE_TYPE", 2);
	    		appData.appDisplayData = bundle.getString("DISPLAY_DATA");
	    		appData.messageQueue.add(bundle);

    			Log.d("QUEUE", "transaction added to queue.\n" + appData.appDisplayData);
	    		sortQueue();
	    		// A plain notification is shown only when no PIN, message or transaction screen is
	    		// on top. Otherwise a read-only one is shown so the open screen is not
	    		// interrupted.
	    		if (!methods.getLastActivity().getClass().getSimpleName().equals("EnterPinActivity")
	    				&& !methods.getLastActivity().getClass().getSimpleName().equals("DisplayMessageActivity")
	    				&& !methods.getLastActivity().getClass().getSimpleName().equals("TransactionActivity"))
	    		{
	    			methods.showNotification();
	    		}
	    		else
	    		{
	    			methods.showReadOnlyNotification();
	    		}
	    	}
		}
		catch (Exception ex)
		{
			D.debug(4, appData.ID, ex);
		}
	}

	protected void doTransactionEnd()
	{
		// This only acts when TransactionActivity is on top. It is also the only place here that
		// clears appMessageIsShown.
		if (methods.getLastActivity().getClass().getSimpleName().equals("TransactionActivity"))
    	{
    		methods.getLastActivity().setResult(10);
    		methods.getLastActivity().finish();
    		methods.removeActivity(methods.getLastActivity());
    		appData.appMessageIsShown = false;
    	}
	}

	/**
	 * The hardware callback carries no message data, so an empty bundle is built. It holds only
	 * the queue keys.
	 */
	protected void doHardwareTransactionBegin()
	{
		if (!appData.queueCallbacks && !appData.appMessageIsShown
				|| appConfigData.cfgCertificatePolicy != CertificatePolicy.both)
		{
			Bundle bundle = new Bundle();
			// An existing messageBundle is kept. The empty bundle replaces it only when none is
			// stored.
			if ( appData.messageBundle == null)
    		{
    			appData.messageBundle = bundle;
    		}

			bundle.putInt("QUEUE_PRIORITY", 1);
			bundle.putInt("QUEUE_TYPE", 2);
			if (appData.appState != MidAppConst.AppState.DEVICE_NAME_FAILED && !appData.appMessageIsShown)
    		{
	    		appData.activeDevice = 1;
		    	appData.appDeviceType = AstDeviceType.MIDENTITY;
		    	appData.mConfirmationType = AstConfirmationType.HARDWARE_CONFIRMATION.getKey();
		    	appData.changeView = true;

				Intent intent = new Intent(methods.getLastActivity(), TransactionActivity.class);
				methods.getLastActivity().startActivityForResult(intent, 1);
    		}
			else
			{
				appData.messageQueue.add(bundle);
			}
		}
    	else
    	{
    		Bundle bundle = new Bundle();
    		if ( appData.messageBundle == null)
    		{
    			appData.messageBundle = bundle;
    		}

    		appData.requestCancelled = false;
    		bundle.putInt("QUEUE_PRIORITY", 1);
    		bundle.putInt("QUEUE_TYPE", 2);
    		appData.messageQueue.add(bundle);
    		Log.d("QUEUE", "hardware transaction added to queue.");
    		sortQueue();
    		if (!methods.getLastActivity().getClass().getSimpleName().equals("EnterPinActivity")
    				&& !methods.getLastActivity().getClass().getSimpleName().equals("DisplayMessageActivity")
    				&& !methods.getLastActivity().getClass().getSimpleName().equals("TransactionActivity"))
    		{
    			methods.showNotification();
    		}
    		else
    		{
    			methods.showReadOnlyNotification();
    		}
    	}
	}

	protected void doHardwareTransactionEnd()
	{
		// The open screen is closed only for the hardware device (activeDevice 1). In every other
		// case the head of the queue is consumed instead.
		if ((methods.getLastActivity().getClass().getSimpleName().equals("EnterPinActivity")
				|| methods.getLastActivity().getClass().getSimpleName().equals("TransactionActivity"))
    			&& appData.activeDevice == 1)
        {
    		methods.getLastActivity().setResult(10);
    		methods.getLastActivity().finish();
    		methods.removeActivity(methods.getLastActivity());
        }
		else
		{
			if (!appData.messageQueue.isEmpty())
			{
				// The queue is non-empty here, so dropping index 0 cannot throw.
				appData.messageQueue.remove(0);
				if (!appData.messageQueue.isEmpty())
        		{
					// Pending entries remain, so the next doTransactionBlockEnd skips
					// runMessageQueue once. It resets this flag instead.
					cancelTransaction = true;

					if (appConfigData.cfgCertificatePolicy == CertificatePolicy.both
							&& !methods.getLastActivity().getClass().getSimpleName().equals(appConfigData.idleView))
					{
        				// findViewById returns null if the current screen has no
        				// notification_count view. setText would then throw, and this method has
        				// no catch.
        				TextView counter = (TextView)methods.getLastActivity().findViewById(R.id.notification_count);
	            	    // Example: two entries left in the queue show the text "2".
	            	    counter.setText(new StringBuilder().append(appData.messageQueue.size()).toString());
        			}
        		}
				else
        		{
					// The queue is now empty, so nothing remains to notify about.
					methods.hideNotification();
        		}
			}
		}
	}

	/**
	 * There is no try here. A missing or unknown DEVICE makes valueOf throw out of this method.
	 */
	protected void doTransactionBlockBegin(Message msg)
	{
		Bundle bundle = msg.getData();
    	if (bundle != null)
    	{
    		AstDeviceType device = AstDeviceType.valueOf(bundle.getString("DEVICE"));
    		if (device == AstDeviceType.VIRTUALDEVICE)
    		{
	    		// TIMEOUT defaults to 0 when absent.
	    		appData.appTransactionTime = bundle.getInt("TIMEOUT");
				appTransactionStartTime = System.currentTimeMillis();
				appData.appTransactionTimer = new Timer();
				TimerTask transactionTimeoutTask = new TimerTask() {
					public void run() {
						appTimerTransactionCounter();
					}
				};
				// A delay of 0 with a period of 1000 ms means the first tick fires at once, then
				// once per second until the timer is cancelled.
				appData.appTransactionTimer.schedule(transactionTimeoutTask, 0, 1000);
    		}
    		else
    		{
    			appData.hardwareTransactionTime = bundle.getInt("TIMEOUT");
				hardwareTransactionStartTime = System.currentTimeMillis();
				appData.hardwareTransactionTimer = new Timer();
				TimerTask transactionTimeoutTask = new TimerTask() {
					public void run() {
						hardwareTimerTransactionCounter();
					}
				};
				appData.hardwareTransactionTimer.schedule(transactionTimeoutTask, 0, 1000);
    		}
    	}
	}

	protected void appTimerTransactionCounter()
	{
		// TimerTask runs on a background thread. The countdown is posted to the UI thread because
		// it touches views.
		methods.getLastActivity().runOnUiThread(appTransactionTimeoutCounter);
	}

	protected void hardwareTimerTransactionCounter()
	{
		methods.getLastActivity().runOnUiThread(hardwareTransactionTimeoutCounter);
	}

	/**
	 * This ends the matching timer from doTransactionBlockBegin. Without it, the per-second task
	 * would keep running.
	 */
	protected void doTransactionBlockEnd(Message msg)
	{
		Bundle bundle = msg.getData();
		AstDeviceType device = AstDeviceType.valueOf(bundle.getString("DEVICE"));
		if (device == AstDeviceType.VIRTUALDEVICE)
		{
			methods.cancelTransactionTimer(AstDeviceType.VIRTUALDEVICE);
		}
		else
		{
			methods.cancelTransactionTimer(AstDeviceType.MIDENTITY);
		}

		// A set cancelTransaction suppresses exactly one queue run. This avoids starting the next
		// entry while the hardware end is still being handled.
		if (!cancelTransaction)
		{
			methods.runMessageQueue();
		}
		else
		{
			cancelTransaction = false;
		}
	}

	protected void doDisplayMessage(Message msg)
	{
		try
		{
			if (!appData.queueCallbacks && !appData.appMessageIsShown
					|| appConfigData.cfgCertificatePolicy != CertificatePolicy.both)
			{
				Bundle bundle = msg.getData();

    	    	// getString returns null when DEVICE is absent. equals would then throw, and the
    	    	// outer catch would log the error and drop the message.
    	    	if (bundle.getString("DEVICE").equals(AstDeviceType.VIRTUALDEVICE.name()))
    	    	{
    	    		bundle.putInt("QUEUE_PRIORITY", 4);
    	    	}
    	    	else
    	    	{
    	    		bundle.putInt("QUEUE_PRIORITY", 3);
    	    	}
    	    	bundle.putInt("QUEUE_TYPE", 3);

    			appData.messageBundle = bundle;

    			// A message is shown directly only when no request was cancelled and no message
    			// screen or message is already open. Otherwise it waits in the queue.
    			if (appData.appState != MidAppConst.AppState.DEVICE_NAME_FAILED && !appData.requestCancelled
    	    			&& !methods.getLastActivity().getClass().getSimpleName().equals("DisplayMessageActivity")
    	    			&& !appData.appMessageIsShown)
    	    	{
    	    		appData.appState = MidAppConst.AppState.APP_DISPLAY_MESSAGE;
    	    		appData.appDeviceType = AstDeviceType.valueOf(bundle.getString("DEVICE"));
    	    		String displayMessage = bundle.getString("DISPLAY_DATA");
    	    		String messageType = bundle.getString("MESSAGE_TYPE");
    	    		Intent intent = new Intent(methods.getLastActivity(), DisplayMessageActivity.class);
    	    		intent.putExtra("DISPLAY_DATA", displayMessage);
    	    		intent.putExtra("MESSAGE_TYPE", messageType);
    	    		D.debug(1, appData.ID+"Display Data: '" + displayMessage + "'", null);
    	    		appData.changeView = true;
    	    		methods.getLastActivity().startActivityForResult(intent, 1);
    	    	}
    			else
    			{
    				appData.messageQueue.add(bundle);
    			}
			}
			else
    		{
    			Bundle bundle = msg.getData();
    	    	if (bundle.getString("DEVICE").equals(AstDeviceType.VIRTUALDEVICE.name()))
    	    	{
    	    		bundle.putInt("QUEUE_PRIORITY", 4);
    	    	}
    	    	else
    	    	{
    	    		bundle.putInt("QUEUE_PRIORITY", 3);
    	    	}
    	    	bundle.putInt("QUEUE_TYPE", 3);
    	    	appData.messageQueue.add(bundle);

    	    	appData.requestCancelled = false;
    	    	Log.d("QUEUE", "Display massage added to queue.");
    	    	sortQueue();
    	    	// Unlike the transaction callbacks, this check also requires policy both. Under
    	    	// any other policy the read-only notification is used.
    	    	if (!methods.getLastActivity().getClass().getSimpleName().equals("EnterPinActivity") &&
    	    			!methods.getLastActivity().getClass().getSimpleName().equals("DisplayMessageActivity") &&
    	    			!methods.getLastActivity().getClass().getSimpleName().equals("TransactionActivity") &&
    	    			appConfigData.cfgCertificatePolicy == CertificatePolicy.both)
    	    	{
    	    		methods.showNotification();
    	    	}
    	    	else
    	    	{
    	    		methods.showReadOnlyNotification();
    	    	}
    		}
		}
		catch (Exception ex)
		{
			D.debug(4, appData.ID, ex);
		}
	}

	protected void doAppExit(Message msg)
	{
		// The exit code stays 0 when there is no bundle or no REASON key.
		int reason = 0;
		try
		{
			Bundle bundle = msg.getData();
			if (bundle != null)
			{
				reason = bundle.getInt("REASON");
			}
		}
		catch (Exception ex)
		{
			D.debug(4, appData.ID, ex);
		}

		// Activities are finished from the newest to the oldest. Any already finishing are
		// skipped.
		for (int i = appData.appActivityList.size() - 1; i >= 0 ; i--)
    	{
			if (!appData.appActivityList.get(i).isFinishing())
			{
				appData.appActivityList.get(i).finish();
			}
    	}

		// This ends the whole process. Nothing after this line runs.
		System.exit(reason);
	}

	protected void doExit()
	{
		cancelConnectingDlgTimer();

    	// appInit takes precedence. A pending re-init after logout waits until appInit is clear.
    	if (appData.appInit)
    	{
    		appData.appInit = false;
    		methods.appInit();
    	}
    	else if (appData.appInitAfterLogout)
    	{
    		appData.appInitAfterLogout = false;
    		appData.appState = MidAppConst.AppState.START;
    		Intent intent = new Intent(methods.getLastActivity(), RalriRixAndroid.class);
			// CLEAR_TASK together with NEW_TASK starts RalriRixAndroid in a fresh task,
			// discarding the existing back stack.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			methods.getLastActivity().startActivity(intent);
    	}
	}

	protected void doPropertyAvailable(Message msg)
	{
		try
		{
			Bundle bundle = msg.getData();
    	    if (bundle != null)
    	    {
    	    	Log.d("CONTEXT", bundle.getString("AST_CONTEXT_TYPE"));
    	    	Log.d("KEY", bundle.getString("AST_PROPERTY_KEY"));
    	    	// The data may be absent. Only this log call is guarded; the property branches
    	    	// below build Strings from it unguarded.
    	    	if (bundle.getByteArray("AST_PROPERTY_DATA") != null)
    	    	{
    	    		Log.d("NAME", new String(bundle.getByteArray("AST_PROPERTY_DATA")));
    	    	}

    	    	// A null AST_PROPERTY_KEY makes equals throw. The catch below then logs it and
    	    	// skips the rest of the property handling.
    	    	if (bundle.getString("AST_PROPERTY_KEY").equals("DEVICE_HARDWARE_VERSION"))
    	    	{
    	    		appData.hardwareVersionNumber = bundle.getByteArray("AST_PROPERTY_DATA");
    	    	}

    	    	if (bundle.getString("AST_PROPERTY_KEY").equals("DEVICE_SERIAL_NUMBER"))
    	    	{
    	    		// new String(byte[]) decodes the bytes with the platform default charset.
    	    		appData.mHardwareSerialNumber = new String(bundle.getByteArray("AST_PROPERTY_DATA"));
    	    	}

    	    	if (bundle.getString("AST_PROPERTY_KEY").equals("LOCAL_KS_DEVICE_NAME"))
    	    	{
	    	    	if (bundle.getString("AST_CONTEXT_TYPE").equals("VIRTUAL_DEVICE"))
    	    		{
						appData.mSoftwareDeviceName = new String(bundle.getByteArray("AST_PROPERTY_DATA"));
    	    		}
        	    	else
        	    	{
        	    		appData.mHardwareDeviceName = new String(bundle.getByteArray("AST_PROPERTY_DATA"));
        	    	}
    	    	}

    	    	if (bundle.getString("AST_CONTEXT_TYPE").equals(AstContextType.SYSTEM.name())
    	    			&& bundle.getString("AST_PROPERTY_KEY").equals(AstInformationKey.UNSUPPORTED_HOST_DEVICE.name()))
    	    	{
    	    		appData.changeView = true;
    	    	}
    	     }
		}
		catch (Exception ex)
		{
			D.debug(4, appData.ID, ex);
		}
	}

	protected void doGetPropertyBegin(Message msg)
	{
		try
    	{
    		Bundle bundle = msg.getData();
    	    if (bundle != null)
    	    {
    	    	AstStatus status = AstStatus.valueOf(bundle.getString("STATUS"));
    	    	if (status == AstStatus.OK)
    	    	{
    	    		// A successful start goes on to read the KS.DeviceName property. Any other
    	    		// status stops the flow and removes the connecting dialog.
    	    		appData.appSdkManager.sdkDoGetProperty("KS.DeviceName", AstDeviceType.valueOf(bundle.getString("DEVICE")));
    	    	}
    	    	else
    	    	{
    	    		reportCancelled = true;
    	    		methods.removeConnectingDlg();
            		if (appData.appConnectingDlgTimer != null)
					{
            			appData.appConnectingDlgTimer.cancel();
					}
    	    	}
    	     }
    	}
    	catch (Exception ex)
    	{
    		D.debug(4, appData.ID, ex);
    	}
	}

	protected void doGetPropertyEnd(Message msg)
	{
		try
    	{
            if (appData.appConnectingDlgTimer != null)
			{
            	appData.appConnectingDlgTimer.cancel();
			}

            // The dialog is removed before the status is checked, so it disappears on every
            // outcome.
            methods.removeConnectingDlg();

    		Bundle bundle = msg.getData();
    	    if (bundle != null)
    	    {
    	    	AstStatus status = AstStatus.valueOf(bundle.getString("STATUS"));

    	    	// A missing property is created through a set request instead of showing the
    	    	// device name.
    	    	if (status == AstStatus.PROPERTY_NOT_EXISTS)
    	    	{
    	    		appData.appSdkManager.sdkDoSetPropertyRequest();
    	    	}
    	    	else
    	    	{
    	    		methods.getLastActivity().setVisible(true);
    	    		appData.activityVisibility = true;
    	    		try
    	    		{
    	    			if (appConfigData.cfgCertificatePolicy != CertificatePolicy.both)
    	    			{
    	    				String deviceType = bundle.getString("DEVICE");
    	    				if (bundle.getByteArray("DEVICE_NAME") != null)
        	    			{
    	    					if (deviceType.equals(AstDeviceType.VIRTUALDEVICE.name()))
    	    					{
    	    						appData.mSoftwareDeviceName = new String(bundle.getByteArray("DEVICE_NAME"));
    	    					}
    	    					else
    	    					{
    	    						appData.mHardwareDeviceName = new String(bundle.getByteArray("DEVICE_NAME"));
    	    					}
        	    			}

    	    				if (appConfigData.cfgCertificatePolicy == CertificatePolicy.software)
    	    				{
    	    					SysUtils.setViewText(methods.getLastActivity(), R.id.dlg_about_device_name, appData.mSoftwareDeviceName);
    	    				}
    	    				else
    	    				{
    	    					SysUtils.setViewText(methods.getLastActivity(), R.id.dlg_about_hardware_device_name, appData.mHardwareDeviceName);
    	    				}

    	    				methods.removeConnectingDlg();
            				appData.appState = MidAppConst.AppState.LOGGED_IN;

            				if (appConfigData.cfgCertificatePolicy == CertificatePolicy.hardware)
            				{
            					appData.activityVisibility = true;
            					methods.getLastActivity().setVisible(true);
            				}
    	    			}
    	    			else
    	    			{
    	    				String deviceType = bundle.getString("DEVICE");
    	    				if (bundle.getByteArray("DEVICE_NAME") != null)
        	    			{
    	    					if (deviceType.equals(AstDeviceType.VIRTUALDEVICE.name()))
    	    					{
    	    						appData.mSoftwareDeviceName = new String(bundle.getByteArray("DEVICE_NAME"));
    	    					}
    	    					else
    	    					{
    	    						appData.mHardwareDeviceName = new String(bundle.getByteArray("DEVICE_NAME"));
    	    					}
        	    			}

    	    				if (appConfigData.cfgCertificatePolicy == CertificatePolicy.software)
       	    				{
       	    					SysUtils.setViewText(methods.getLastActivity(), R.id.dlg_about_device_name, appData.mSoftwareDeviceName);
       	    				}
       	    				else if (appConfigData.cfgCertificatePolicy == CertificatePolicy.hardware)
       	    				{
       	    					SysUtils.setViewText(methods.getLastActivity(), R.id.dlg_about_hardware_device_name, appData.mHardwareDeviceName);
       	    				}

    	    				// Under policy both, a MIDENTITY result completes login and switches
    	    				// the active type back to VIRTUALDEVICE.
    	    				if (AstDeviceType.valueOf(deviceType) == AstDeviceType.MIDENTITY)
    	    				{
    	    					methods.removeConnectingDlg();
               					appData.appState = MidAppConst.AppState.LOGGED_IN;
               					appData.appDeviceType = AstDeviceType.VIRTUALDEVICE;
    	    				}
    	    				else
    	    				{
    	    					// When loggedInStatus is 2, the virtual result is followed by a
    	    					// property request for the MIDENTITY device. The two results
    	    					// chain, and login completes on the second.
    	    					if (appData.loggedInStatus == 2)
    	    					{
    	    						appData.appDeviceType = AstDeviceType.MIDENTITY;
    	    						appData.appSdkManager.sdkDoGetPropertyRequest();
    	    					}
    	    					else
    	    					{
    	    						methods.removeConnectingDlg();
                					appData.appState = MidAppConst.AppState.LOGGED_IN;
    	    					}
    	    				}
    	    			}
    	    		}
    	    		catch (Exception ex)
     	        	{
    	    			D.debug(4, appData.ID, ex);
     	        	}
    	    	}
    	     }
    	}
    	catch (Exception ex)
    	{
    		D.debug(4, appData.ID, ex);
    	}
	}
}
