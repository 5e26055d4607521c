/*
 * Turns the numbered callback messages that arrive from the SDK layer into screen changes, dialogs
 * and updates of the shared AppData and AppConfigData singletons. handleMessage dispatches on
 * msg.what to one do… method per event. Most of these read a Bundle with keys such as STATUS,
 * DEVICE and DISPLAY_DATA, set appState, and open or finish activities through Methods, which
 * keeps the tracked activity list. Under the both certificate policy, PIN, transaction and display
 * requests that arrive while another is on screen are tagged with QUEUE_PRIORITY and QUEUE_TYPE,
 * kept sorted in messageQueue and replayed later. Success dialogs all share btnListenerDialog,
 * which picks the next screen from the appState set just before the dialog, and transaction blocks
 * run one-second timers that drive a countdown and drop the waiting request when time runs out.
 */
package com.soltatec.vakifbankandroid;

import ServiceHttp.OtpUpdate;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import com.selrira.midapp.ast.api.enums.AstConfirmationType;
import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.astdemo.config.CertificatePolicy;
import com.selrira.midapp.astdemo.util.D;
import com.ralririx.mobile.R;
import com.soltatec.mainscreen.RalriRixAndroid;
import com.soltatec.vakifbankandroid.MidAppConst.AppState;
import com.soltatec.vakifbankandroid.MidAppConst.AppTask;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import com.selrira.midapp.astdemo.util.SysUtils;
import com.soltatec.helper.RecordHelper;
import android.os.Message;
import com.selrira.midapp.ast.api.enums.AstConfirmation;
import com.selrira.midapp.ast.api.enums.AstPinReason;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.astdemo.sdk.SdkManager;
import java.util.Collections;
import java.util.Comparator;
import android.app.Activity;
import com.selrira.midapp.ast.api.enums.AstConnectionState;
import com.google.android.gcm.GCMRegistrar;
import com.soltatec.helper.APPMethods;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.view.ContextThemeWrapper;
import com.selrira.midapp.ast.api.enums.AstContextType;
import com.selrira.midapp.ast.api.enums.AstInformationKey;
import java.util.Timer;
import java.util.TimerTask;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ListView;
import java.util.ArrayList;
import android.content.IntentFilter;

/**
 * As a Handler, every do… method runs on the looper this instance is bound to, one message at a
 * time. State is shared with the rest of the app only through the AppData/AppConfigData singletons
 * and the static fields below, so any method here may see values left by an earlier message.
 */
public class SDKHandler extends Handler {

	/**
	 * Guards btnListenerDialog against a second press on the same success dialog. The first click
	 * sets it, and showMessageDialog clears it again after each new dialog is built.
	 */
	private boolean btnMessageClicked = false;
	

	//Variables
	private Methods methods = Methods.INSTANCE;
	/**
	 * Singleton holding the mutable session state (appState, messageQueue, the tracked activity
	 * list, typed PINs and flags). Every handler here reads and writes it directly, so the order
	 * in which messages arrive decides what each handler sees.
	 */
	private AppData appData = AppData.INSTANCE;
	/**
	 * Only read in this class: the certificate policy (software, hardware or both) and the feature
	 * switches choose most branches below.
	 */
	private AppConfigData appConfigData = AppConfigData.INSTANCE;

	/**
	 * One-shot flag. A timeout, or doHardwareTransactionEnd when entries remain, sets it after a
	 * request has already been taken out of the queue; doTransactionBlockEnd then skips
	 * runMessageQueue once and clears it, and doPinRequiredEnd leaves appMessageIsShown untouched
	 * while it is set.
	 */
	private boolean cancelTransaction = false;
	/**
	 * Wall-clock start in milliseconds of the current virtual-device transaction block, written by
	 * doTransactionBlockBegin and subtracted from the current time on each tick of
	 * appTransactionTimeoutCounter.
	 */
	private long appTransactionStartTime;
	/**
	 * Start time in milliseconds of the current hardware transaction block, used the same way by
	 * hardwareTransactionTimeoutCounter.
	 */
	private long hardwareTransactionStartTime;
	/**
	 * Background task that registers the GCM id with the app server. Kept so that
	 * registerPushNotification and doSetPropertyEnd can cancel it; its onPostExecute sets it back
	 * to null, so a non-null value means a run is still pending.
	 */
	protected AsyncTask<Void, Void, Void> mRegisterTask;
	/**
	 * Set by doLoginBegin when a login starts while a screen other than LoginActivity is on top.
	 * The UNBLOCK_PIN case of btnListenerDialog consumes it: only while it is false does PinScreen
	 * receive the DISABLE_LOGIN extra.
	 */
	private boolean loginBegin = false;

	/**
	 * Static so cancelReport can set it without an instance. When true, the next doReport call
	 * shows nothing and clears the flag, so a handler that already showed its own failure alert
	 * suppresses exactly one generic report alert.
	 */
	private static boolean reportCancelled = false;

	/**
	 * Camera handed over through setQrCamera. doServerConnection stops its preview on
	 * CONNECTION_LOST and starts it again on RECONNECTED; null skips both steps.
	 */
	private static Camera qrCamera;

	/**
	 * Button listener for the rejected-QR-code alert shown by doSetPropertyEnd, supplied from
	 * outside through setOnDialogClickListener.
	 */
	private static DialogInterface.OnClickListener qrCodeDialogOnClickListener;
	private static View.OnClickListener qrCodeOnClickListener;

	//OnClickListener for Button Message in Menu Layout
	private DialogInterface.OnClickListener btnListenerDialog =  new DialogInterface.OnClickListener() {
		// Positive-button listener shared by every dialog from showMessageDialog. The appState set
		// just before that dialog (for example ACTIVATE_SOFTWARE_FINISHED, LOGGED_IN or
		// SOFTWARE_PIN_CHANGED) selects where the user goes next. Any exception lands in the outer
		// catch and is only logged, so a failing step leaves the stack as far as it got.
		@Override
		public void onClick(DialogInterface dialog, int which) {
			try{
				// Without this guard a double tap would run the navigation twice and finish two
				// activities per step.
				if(btnMessageClicked)
				{
					D.debug(1, appData.ID + "button message clicked again", null);
					return;
				}
				btnMessageClicked = true;

				// The dialog is closing, so the transaction, display and PIN-required handlers,
				// which hold back while appMessageIsShown is true, may act on new callbacks again.
				appData.appMessageIsShown = false;
				Log.d("STATUS", "appState: " + appData.appState);
				switch (appData.appState)
				{
				case ACTIVATE:
				{
					// Hardware app registration finished: everything above the root activity is
					// closed and restartApp is called with false.
					if(appData.appTask == MidAppConst.AppTask.APP_REGISTRATION_HARDWARE)
					{
						appData.changeView = true;
						// Counts i down from the list size to 2 and finishes index i-1, so indices
						// size-1 down to 1 go, newest first, and index 0 stays. With 4 tracked
						// activities it finishes 3, 2 and then 1.
						for(int i = appData.appActivityList.size(); i> 1; i--)
						{
							appData.appActivityList.get(i-1).finish();
							methods.removeActivity(appData.appActivityList.get(i-1));
						}
						methods.restartApp(false);


					}
					else
					{
						appData.changeView = true;

						// Needs at least three tracked activities. Index 2 goes before index 1 so
						// that, if removeActivity shrinks the list, index 1 still names the same
						// activity; a shorter list throws IndexOutOfBoundsException into the outer
						// catch.
						appData.appActivityList.get(2).finish();
						methods.removeActivity(appData.appActivityList.get(2));
						appData.appActivityList.get(1).finish();
						methods.removeActivity(appData.appActivityList.get(1));

						// Whatever activity is now on top opens activation step 2.
						Intent intent = new Intent(methods.getLastActivity(), MobileSignatureActivationStep2.class);
						methods.getLastActivity().startActivity(intent);
					}
					break;
				}
				case ACTIVATE_HARDWARE_FINISHED:
				{
					// With auto-login configured, the PIN just set (mPin) is used at once: a login
					// starts on the current device type, the state moves to LOGIN and the
					// connecting dialog shows appProgressDlgText.
					if (appConfigData.useAutoLogin) {
						appData.changeView = true;
						appData.appProgressDlgText = methods.getLastActivity().getString(R.string.connecting_ssms);
						appData.appSdkManager.sdkLogin(appData.appDeviceType, appData.mPin, null);
						appData.appState = AppState.LOGIN;
						methods.showConnectingDlg();
					}
					else
					{
						// Without auto-login the typed PIN repeat and the hardware activation
						// number are wiped, the top screen is closed and the app restarted so the
						// user logs in by hand.
						appData.mPinReenter = "";
						appData.mActivationHardwareNumber ="";
						appData.changeView = true;
						methods.getLastActivity().finish();
						methods.removeActivity(methods.getLastActivity());
						methods.restartApp(false);
					}
					break;
				}
				case ACTIVATE_SOFTWARE_FINISHED:
				{
					// Same auto-login step as in the hardware case, for a finished software
					// activation.
					if (appConfigData.useAutoLogin) {
						appData.changeView = true;
						appData.appProgressDlgText = methods.getLastActivity().getString(R.string.connecting_ssms);
						appData.appSdkManager.sdkLogin(appData.appDeviceType, appData.mPin, null);
						appData.appState = AppState.LOGIN;
						methods.showConnectingDlg();
					}
					else
					{
						// Without auto-login two screens are closed, the top one twice in a row,
						// then the main screen is started with CLEAR_TASK and NEW_TASK, which
						// drops the old task, before restartApp(true).
						appData.mPinReenter = "";
						appData.mActivationNumber ="";
						appData.changeView = true;
						methods.getLastActivity().finish();
						methods.removeActivity(methods.getLastActivity());
						methods.getLastActivity().finish();
						methods.removeActivity(methods.getLastActivity());

						Intent intent = new Intent(methods.getLastActivity(), RalriRixAndroid.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						methods.getLastActivity().startActivity(intent);
						methods.restartApp(true);
					}
					// Cleared because the device-name and LOGGED_IN cases test messageBundle and
					// would otherwise act on the activation callback again.
					appData.messageBundle = null;
					break;
				}
				case SOFTWARE_PIN_UNBLOCK_FINISHED:
				{
					// State set by doActivationEnd for a reactivation end (msg.what 14): only the
					// top screen is closed.
					appData.changeView = true;

					methods.getLastActivity().finish();
					methods.removeActivity(methods.getLastActivity());

					break;
				}
				case SOFTWARE_DEVICE_NAME_FINISHED:
				{
					// Device name stored (state set by doSetPropertyEnd): the naming screen
					// closes, then either messageAvailable replays the head of the queue when a
					// callback bundle is waiting, or the configured default page is shown.
					appData.appTask = AppTask.DEFAULT_PAGE;

					methods.getLastActivity().finish();
					methods.removeActivity(methods.getLastActivity());

					appData.activityVisibility = true;

					if(appData.messageBundle != null)
					{
						messageAvailable();
					}
					else
					{
						// getDefaultLoginPage is compared with menu string resources: the web-view
						// choice only marks the activity as visible, the message-sign choice opens
						// MessageSignActivity and clears appTask.
						String defaultPage = methods.getDefaultLoginPage();
						if(defaultPage.equals(methods.getLastActivity().getString(R.string.menu_web_view)))
						{
							appData.activityVisibility = true;
						}
						else if (defaultPage.equals(methods.getLastActivity().getString(R.string.menu_message_sign)))
						{
							Intent intent = new Intent(methods.getLastActivity(), MessageSignActivity.class);
							appData.appTask = null;
							methods.getLastActivity().startActivity(intent);
						}
					}

					break;
				}
				case HARDWARE_DEVICE_NAME_FINISHED:
				{
					appData.appTask = AppTask.DEFAULT_PAGE;

					methods.getLastActivity().finish();
					methods.removeActivity(methods.getLastActivity());

					appData.activityVisibility = true;

					if(appData.messageBundle != null)
					{
						messageAvailable();
					}
					else
					{

						// The hardware-only policy shows the default page as in the software case;
						// any other policy unwinds the stack to the first logged-in screen
						// instead.
						if(appConfigData.cfgCertificatePolicy == CertificatePolicy.hardware)
						{
							String defaultPage = methods.getDefaultLoginPage();
							if(defaultPage.equals(methods.getLastActivity().getString(R.string.menu_web_view)))
							{
								appData.activityVisibility = true;
							}
							else if (defaultPage.equals(methods.getLastActivity().getString(R.string.menu_message_sign)))
							{
								Intent intent = new Intent(methods.getLastActivity(), MessageSignActivity.class);
								appData.appTask = null;
								methods.getLastActivity().startActivity(intent);
							}
						}
						else
						{
							// Walks from the newest activity down, finishing each one until the
							// first WebViewActivity, MessageSignActivity or QrLoginActivity; from
							// then on the flag keeps every older entry. Example: a list [Main,
							// WebView, A, B] loses B and A only.
							boolean defaultActivityFound = false;
							for(int i = appData.appActivityList.size()-1; i >= 0; i--)
							{
								String activityName = appData.appActivityList.get(i).getClass().getSimpleName();
								if(activityName.equals("WebViewActivity") || activityName.equals("MessageSignActivity") || activityName.equals("QrLoginActivity") || defaultActivityFound)
								{
									defaultActivityFound = true;
								}
								else
								{
									appData.appActivityList.get(i).finish();
									methods.removeActivity(appData.appActivityList.get(i));
								}
							}
							appData.activeDevice = 0;//active device is set to virtual
							// Callbacks arriving from now on are handled directly instead of being
							// queued.
							appData.queueCallbacks = false;
						}
					}
					break;
				}
				// Only when ChangePinActivity is on top is appTask cleared; any other screen sets
				// DEFAULT_PAGE, which the branch further down uses to open the default page.
				case LOGGED_IN:
				{
					if (! methods.getLastActivity().getClass().getSimpleName().equals("ChangePinActivity"))
					{
						appData.appTask = AppTask.DEFAULT_PAGE;
					}
					else
					{
						appData.appTask = null;
					}
					methods.getLastActivity().finish();
					methods.removeActivity(methods.getLastActivity());

					// A stored callback decides the next screen: DEVICE picks the device type and
					// a CONFIRMATION_TYPE of 0 leads to activation step 1, any other value to
					// TransactionActivity with the stored display data. DEVICE must be present, or
					// equals throws and the outer catch ends the click.
					if(appData.messageBundle != null)
					{
						String device = appData.messageBundle.getString("DEVICE");
						if(device.equals(AstDeviceType.VIRTUALDEVICE.name()))
						{
							appData.appDeviceType = AstDeviceType.VIRTUALDEVICE;
						}
						else
						{
							appData.appDeviceType = AstDeviceType.MIDENTITY;
						}

						int confirmationType = appData.messageBundle.getInt("CONFIRMATION_TYPE");
						if(confirmationType == 0)
						{
							//activate devices, last messages of activate methods

							appData.changeView = true;

							Intent intent = new Intent(methods.getLastActivity(), MobileSignatureActivationStep1.class);
							methods.getLastActivity().startActivity(intent);
							appData.appState = AppState.LOGGED_IN;
						}
						else
						{
							appData.appDisplayData = appData.messageBundle.getString("DISPLAY_DATA");
							appData.mConfirmationType = appData.messageBundle.getInt("CONFIRMATION_TYPE");

							try
							{
								appData.changeView = true;

								Intent intent = new Intent(methods.getLastActivity(), TransactionActivity.class);						    		  
								methods.getLastActivity().startActivity(intent);
							}catch(Exception e)
							{
								D.debug(4, appData.ID, e);
							}
						}
					}
					else
					{
						// Without a stored callback only a DEFAULT_PAGE task opens the default
						// page; when ChangePinActivity was on top (appTask null) closing it is all
						// that happens.
						if(appData.appTask == AppTask.DEFAULT_PAGE)
						{
							String defaultPage = methods.getDefaultLoginPage();
							if(defaultPage.equals(methods.getLastActivity().getString(R.string.menu_web_view)))
							{
								appData.activityVisibility = true;
							}
							else if (defaultPage.equals(methods.getLastActivity().getString(R.string.menu_message_sign)))
							{
								Intent intent = new Intent(methods.getLastActivity(), MessageSignActivity.class);
								appData.appTask = null;
								methods.getLastActivity().startActivity(intent);
							}
						}
					}
					break;
				}

				// PIN change confirmed on the virtual device (state from doPinChangeEnd). Queueing
				// is switched off and the head of the sorted queue, the waiting entry with the
				// lowest priority number, is replayed before returning home.
				case SOFTWARE_PIN_CHANGED:{
					appData.appTask = null;

					methods.getLastActivity().finish();
					methods.removeActivity(methods.getLastActivity());
					// queue functionality
					appData.queueCallbacks = false;

					if( !appData.messageQueue.isEmpty() )
					{
						// Under the both policy the queue stays untouched when the screen now on
						// top is the configured idle view.
						if(!(appConfigData.cfgCertificatePolicy == CertificatePolicy.both && methods.getLastActivity().getClass().getSimpleName().equals(appConfigData.idleView)))
						{

							// there are some messages to process before home screen
							Bundle bufferedMessage = appData.messageQueue.get(0);
							appData.messageQueue.remove(0);

							String device = bufferedMessage.getString("DEVICE");
							// Bundles queued by doHardwareTransactionBegin and
							// doInfoHardwareDisplayMessageBegin carry no DEVICE key, so a null
							// device is handled as a hardware request (activeDevice 1, MIDENTITY).
							if(device != null)
							{
								if(device.equals(AstDeviceType.VIRTUALDEVICE.name()))
								{
									appData.activeDevice = 0;
									appData.appDeviceType = AstDeviceType.VIRTUALDEVICE;
								}
								else
								{
									appData.activeDevice = 1;
									appData.appDeviceType = AstDeviceType.MIDENTITY;
								}
							}
							else
							{
								appData.appDeviceType = AstDeviceType.MIDENTITY;
								appData.activeDevice = 1;
							}

							// Tags as assigned in this class: priority 1 hardware and 2 virtual
							// for PIN-required and transaction requests, 3 hardware and 4 virtual
							// for display messages; QUEUE_TYPE is 1 for PIN-required, 2 for
							// transactions and 3 for display messages. Missing keys read as 0.
							int priority = bufferedMessage.getInt("QUEUE_PRIORITY");
							int type = bufferedMessage.getInt("QUEUE_TYPE");

							if(priority == 1 || priority == 2)
							{

								int confirmationType = bufferedMessage.getInt("CONFIRMATION_TYPE");
								// A PIN-required entry (type 1) with confirmation type 0 and a
								// known device opens activation step 3 here; the
								// HARDWARE_PIN_CHANGED case and messageAvailable open step 1 for
								// the same kind of entry.
								if(confirmationType == 0 && device != null && type == 1)
								{
									//activate devices, last messages of activate methods

									appData.changeView = true;

									Intent intent = new Intent(methods.getLastActivity(), MobileSignatureActivationStep3.class); 
									methods.getLastActivity().startActivity(intent); 
									appData.appState = AppState.LOGGED_IN; 
								}
								else if(device == null)
								{
									// A hardware transaction without its own data:
									// TransactionActivity is switched to hardware confirmation.
									appData.mConfirmationType = AstConfirmationType.HARDWARE_CONFIRMATION.getKey();

									appData.changeView = true;

									{
										Intent intent = new Intent(methods.getLastActivity(), TransactionActivity.class);						    		  
										methods.getLastActivity().startActivity(intent);
									}
								}
								else
								{
									// An entry that carries its own data: display text and
									// confirmation type are copied from the bundle into AppData
									// before TransactionActivity opens.
									appData.appDisplayData = bufferedMessage.getString("DISPLAY_DATA");
									appData.mConfirmationType = bufferedMessage.getInt("CONFIRMATION_TYPE");

									D.debug(1, appData.ID + "Display Data: '" + appData.appDisplayData + "'", null);

									try
									{								    	  								    	  
										appData.changeView = true;

										Intent intent = new Intent(methods.getLastActivity(), TransactionActivity.class);						    		  
										methods.getLastActivity().startActivity(intent);
									}catch(Exception e)
									{
										D.debug(4, appData.ID, e);
									}
								}

							}
							else if(priority == 3 || priority == 4 )
							{
								// A display message without DEVICE comes from
								// doInfoHardwareDisplayMessageBegin and is shown by
								// TransactionActivity in HARDWARE_DISPLAY_MESSAGE state; with a
								// device, DisplayMessageActivity gets the text and message type as
								// extras.
								if(device == null){
									appData.mConfirmationType = AstConfirmationType.HARDWARE_CONFIRMATION.getKey();

									appData.changeView = true;

									appData.appState = AppState.HARDWARE_DISPLAY_MESSAGE;

									Intent intent = new Intent(methods.getLastActivity(), TransactionActivity.class);
									methods.getLastActivity().startActivity(intent);

								}
								else {
									// valueOf needs the exact enum name; any other string throws
									// IllegalArgumentException into the outer catch after the
									// entry has already been removed from the queue.
									appData.appDeviceType = AstDeviceType.valueOf(bufferedMessage.getString("DEVICE"));
									String displayData = bufferedMessage.getString("DISPLAY_DATA");
									String messageType = bufferedMessage.getString("MESSAGE_TYPE");


									Intent intent = new Intent(methods.getLastActivity(), DisplayMessageActivity.class);
									intent.putExtra("DISPLAY_DATA", displayData);
									intent.putExtra("MESSAGE_TYPE", messageType);

									D.debug(1, appData.ID + "Display Data: '" + displayData + "'", null);

									appData.changeView = true;

									methods.getLastActivity().startActivity(intent);
								}

							}

						}



					}

					break;
				}

				// Same replay as SOFTWARE_PIN_CHANGED, reached after a PIN change on the hardware
				// device; only the screen for a type-1 entry with confirmation type 0 differs
				// (step 1 instead of step 3).
				case HARDWARE_PIN_CHANGED:{
					appData.appTask = null;

					methods.getLastActivity().finish();
					methods.removeActivity(methods.getLastActivity());
					// queue functionality
					appData.queueCallbacks = false;

					if( !appData.messageQueue.isEmpty() )
					{
						if(!(appConfigData.cfgCertificatePolicy == CertificatePolicy.both && methods.getLastActivity().getClass().getSimpleName().equals(appConfigData.idleView)))
						{

							// there are some messages to process before home screen
							Bundle bufferedMessage = appData.messageQueue.get(0);
							appData.messageQueue.remove(0);

							String device = bufferedMessage.getString("DEVICE");
							if(device != null)
							{
								if(device.equals(AstDeviceType.VIRTUALDEVICE.name()))
								{
									appData.activeDevice = 0;
									appData.appDeviceType = AstDeviceType.VIRTUALDEVICE;
								}
								else
								{
									appData.activeDevice = 1;
									appData.appDeviceType = AstDeviceType.MIDENTITY;
								}
							}
							else
							{
								appData.appDeviceType = AstDeviceType.MIDENTITY;
								appData.activeDevice = 1;
							}

							int priority = bufferedMessage.getInt("QUEUE_PRIORITY");
							int type = bufferedMessage.getInt("QUEUE_TYPE");

							if(priority == 1 || priority == 2)
							{

								int confirmationType = bufferedMessage.getInt("CONFIRMATION_TYPE");
								if(confirmationType == 0 && device != null && type == 1)
								{
									//activate devices, last messages of activate methods

									appData.changeView = true;

									Intent intent = new Intent(methods.getLastActivity(), MobileSignatureActivationStep1.class); 
									methods.getLastActivity().startActivity(intent); 
									appData.appState = AppState.LOGGED_IN; 
								}
								else if(device == null)
								{
									appData.mConfirmationType = AstConfirmationType.HARDWARE_CONFIRMATION.getKey();

									appData.changeView = true;

									{
										Intent intent = new Intent(methods.getLastActivity(), TransactionActivity.class);						    		  
										methods.getLastActivity().startActivity(intent);
									}
								}
								else
								{
									appData.appDisplayData = bufferedMessage.getString("DISPLAY_DATA");
									appData.mConfirmationType = bufferedMessage.getInt("CONFIRMATION_TYPE");

									D.debug(1, appData.ID + "Display Data: '" + appData.appDisplayData + "'", null);

									try
									{								    	  								    	  
										appData.changeView = true;

										Intent intent = new Intent(methods.getLastActivity(), TransactionActivity.class);						    		  
										methods.getLastActivity().startActivity(intent);
									}catch(Exception e)
									{
										D.debug(4, appData.ID, e);
									}
								}

							}
							else if(priority == 3 || priority == 4 )
							{
								if(device == null){
									appData.mConfirmationType = AstConfirmationType.HARDWARE_CONFIRMATION.getKey();

									appData.changeView = true;

									appData.appState = AppState.HARDWARE_DISPLAY_MESSAGE;

									Intent intent = new Intent(methods.getLastActivity(), TransactionActivity.class);
									methods.getLastActivity().startActivity(intent);

								}
								else {
									appData.appDeviceType = AstDeviceType.valueOf(bufferedMessage.getString("DEVICE"));
									String displayData = bufferedMessage.getString("DISPLAY_DATA");
									String messageType = bufferedMessage.getString("MESSAGE_TYPE");


									Intent intent = new Intent(methods.getLastActivity(), DisplayMessageActivity.class);
									intent.putExtra("DISPLAY_DATA", displayData);
									intent.putExtra("MESSAGE_TYPE", messageType);

									D.debug(1, appData.ID + "Display Data: '" + displayData + "'", null);

									appData.changeView = true;

									methods.getLastActivity().startActivity(intent);
								}

							}

						}



					}

					break;
				}
				// If the activity just below the top one is LoginActivity, closing the top returns
				// to it; otherwise PinScreen is opened. Needs at least two tracked activities, or
				// size()-2 is out of range and the outer catch ends the click.
				case UNBLOCK_PIN:{
					appData.changeView = true;

					if(appData.appActivityList.get(appData.appActivityList.size()-2).getClass().getSimpleName().equals("LoginActivity"))
					{
						methods.getLastActivity().finish();
						methods.removeActivity(methods.getLastActivity());
					}
					else
					{
						Intent lIntent = new Intent(methods.getLastActivity(), PinScreen.class);

						// loginBegin is only true after doLoginBegin saw a login start away from
						// LoginActivity; it is consumed here, and while it is false PinScreen
						// receives DISABLE_LOGIN.
						if(!loginBegin)
						{
							lIntent.putExtra("DISABLE_LOGIN", true);
						}
						else
						{
							loginBegin = false;
						}

						methods.getLastActivity().startActivity(lIntent);
					}

					break;

				}

				// Opens UpdateActivity with the update details from messageBundle. getInt yields 0
				// for a missing EXPIRES_IN_SECONDS and getString yields null for missing text
				// keys, so incomplete bundles still start the screen.
				case UPDATE_AVAILABLE: {

					Intent intent = new Intent(methods.getLastActivity(), UpdateActivity.class); 
					intent.putExtra("STATUS", appData.messageBundle.getString("STATUS")); 
					intent.putExtra("UPDATE_URL", appData.messageBundle.getString("UPDATE_URL"));
					intent.putExtra("INFO_URL", appData.messageBundle.getString("INFO_URL")); 
					intent.putExtra("UPDATE_TYPE", appData.messageBundle.getString("UPDATE_TYPE")); 
					intent.putExtra("EXPIRES_IN_SECONDS", appData.messageBundle.getInt("EXPIRES_IN_SECONDS"));
					appData.changeView = true;
					methods.getLastActivity().startActivity(intent); 
					methods.getLastActivity().finish(); 
					methods.removeActivity(methods.getLastActivity()); 

					break; 

				}

				// Any other state: appInitAfterLogout is set before restartApp, and doExit later
				// reads and clears it to start the main screen in a fresh task.
				default:{
					appData.appInitAfterLogout = true;
					methods.restartApp(false);
					break;

				}
				};
			}catch(Exception e)
			{
				D.debug(4, appData.ID, e);
			}

		}
	};

    /**
     * Listener of the unmapped-certificate alert shown by doLoginEnd and doActivationEnd. The
     * positive button forgets the current user's registration and returns to the main screen; the
     * negative one only removes the connecting dialog.
     */
    private DialogInterface.OnClickListener btnListenerUnmappedCertificate = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            D.debug(1, appData.ID + "UNMAPPED_CERTIFICATE dialog clicked: " + which, null);
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    appData.mSoftwareDeviceName = "";
                    // In the family scenario several user ids share the device: the stored
                    // customer-number record is wiped, the shared customer number blanked, and
                    // only the current id is taken out of the list.
                    if (appConfigData.supportFamilyScenario) {
                        try {
                            RecordHelper _recordHe = new RecordHelper("_CusNum");
                            _recordHe.REC_removeAllData(methods.getLastActivity());
                            MobileSignatureActivationStep1.strCustomerNumber = "";
                        } catch (Exception e) {
                            Log.i("Error : ", e.toString() + "");
                        }
                        for (int i = 0; i < appData.appUserIdList.size(); i++) {
                            if (appData.appUserIdList.get(i).equals(appData.appUserId)) {
                                appData.appUserIdList.remove(i);
                            }
                        }
                        // doLoginBegin and doDeactivateEnd end the list with the
                        // request-activation menu entry, so when the list was built there, more
                        // than one entry means at least one real user id remains and the spinner
                        // is refilled with it.
                        if (appData.appUserIdList.size() > 1) {
                            ArrayAdapter<String> userIdAdapter = new ArrayAdapter<String>(methods.getLastActivity(), android.R.layout.simple_spinner_item, appData.appUserIdList);
                            userIdAdapter.setDropDownViewResource(R.layout.user_list_item);
                            Spinner userIdList = (Spinner) methods.getLastActivity().findViewById(R.id.userIdList);
                            userIdList.setAdapter(userIdAdapter);
                            userIdList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> arg0, View arg1, int userPosition, long arg3) {
                                    // The last spinner position is the request-activation entry
                                    // and opens the main screen; any other position becomes the
                                    // current user id.
                                    if (userPosition == appData.appUserIdList.size() - 1) {
                                        appData.changeView = true;
                                        Intent intent = new Intent(methods.getLastActivity(), RalriRixAndroid.class);
                                        methods.getLastActivity().startActivity(intent);
                                    } else {
                                        appData.appUserId = appData.appUserIdList.get(userPosition);
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> arg0) {
                                }
                            });
                            // The current user becomes whatever the spinner now shows, since the
                            // removed id may have been the selected one.
                            appData.appUserId = appData.appUserIdList.get(userIdList.getSelectedItemPosition());
                        } else {
                            // No other user left: the app is deactivated, the user id reset to the
                            // not-logged-in text, the certificate bytes cleared and saved,
                            // DoNotLogOut cleared and the app restarted with appInitAfterLogout.
                            methods.appDeactivate();
                            methods.removeConnectingDlg();
                            appData.appUserId = methods.getLastActivity().getResources().getString(R.string.dlg_about_not_logged_in);
                            appData.appCertificateBytes = null;
                            methods.savePreferences();
                            RalriRixAndroid.DoNotLogOut = false;
                            appData.appInitAfterLogout = true;
                            methods.restartApp(false);
                        }
                    } else {
                        // Outside the family scenario, deactivation only runs while
                        // ReactivateActivity is on the stack; the rest of the reset is the same as
                        // above.
                        if (methods.activityAvailable("ReactivateActivity")) {
                            methods.appDeactivate();
                        }
                        methods.removeConnectingDlg();
                        appData.appUserId = methods.getLastActivity().getResources().getString(R.string.dlg_about_not_logged_in);
                        appData.appCertificateBytes = null;
                        methods.savePreferences();
                        RalriRixAndroid.DoNotLogOut = false;
                        appData.appInitAfterLogout = true;
                        methods.restartApp(false);
                    }
                    // In every positive-button path the main screen is started afterwards, also
                    // after restartApp was called.
                    appData.changeView = true;
                    Intent myIntent = new Intent(methods.getLastActivity(), RalriRixAndroid.class);
                    methods.getLastActivity().startActivity(myIntent);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    methods.removeConnectingDlg();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Per-second tick of a virtual-device transaction block, posted to the UI thread by
     * appTimerTransactionCounter. While time is left it updates the countdown on
     * TransactionActivity or EnterPinActivity; once the elapsed time reaches appTransactionTime
     * seconds it drops the waiting request and cancels the timer.
     */
    private Runnable appTransactionTimeoutCounter = new Runnable() {
        // Tick counter used only in the log line; it is never reset, so it keeps counting across
        // transaction blocks.
        private int time = 0;

        @Override
        public void run() {
            D.debug(1, appData.ID + "appTransactionTimeoutCounter " + time, null);
            try {
                time++;
                // Elapsed milliseconds since doTransactionBlockBegin recorded the start.
                long currentTime = System.currentTimeMillis() - appTransactionStartTime;
                long appTran = appData.appTransactionTime * 1000;
                if (currentTime >= appTran) {
                    try {
                        // Nothing is removed while an alert is up or without an SDK manager, but
                        // the finally block still cancels the timer.
                        if ((appData.appSdkManager != null) && (appData.appState != MidAppConst.AppState.ALERT)) {
                            cancelTransaction = true;
                            if (!appData.messageQueue.isEmpty()) {
                                // A QUEUE_TYPE still 0 after the scan (no priority-2 entry, or one
                                // without the key) means nothing to remove and clears
                                // cancelTransaction again.
                                int toBeRemovednewType = 0;
                                int toBeRemovednewIndex = 0;
                                // find the last queued item with priority 2
                                for (int i = 0; i < appData.messageQueue.size(); i++) {
                                    Bundle currentBundle = appData.messageQueue.get(i);
                                    int priority = currentBundle.getInt("QUEUE_PRIORITY");
                                    if (priority == 2) {
                                        toBeRemovednewType = currentBundle.getInt("QUEUE_TYPE");
                                        toBeRemovednewIndex = i;
                                    }
                                }
                                // A queued transaction (type 2) is removed through
                                // removeVDTransaction; a queued PIN request (type 1) is removed
                                // here and the notification counter refreshed, or the notification
                                // hidden once the queue is empty.
                                if (toBeRemovednewType == 0) {
                                    cancelTransaction = false;
                                } else if (toBeRemovednewType == 2) {
                                    methods.removeVDTransaction();
                                } else if (toBeRemovednewType == 1) {
                                    appData.messageQueue.remove(toBeRemovednewIndex);
                                    if (!appData.messageQueue.isEmpty()) {
                                        if (!methods.getLastActivity().getClass().getSimpleName().equals(appConfigData.idleView)) {
                                            TextView queueCount = (TextView) methods.getLastActivity().findViewById(R.id.notification_count);
                                            int queueNo = appData.messageQueue.size();
                                            queueCount.setText(queueNo + "");
                                        }
                                    } else {
                                        methods.hideNotification();
                                    }
                                }
                            }
                            // SENDING_TRANSACTION keeps doInfoHardwareDisplayMessageEnd from
                            // closing the confirmation screen.
                            appData.appState = MidAppConst.AppState.SENDING_TRANSACTION;
                        }
                    } catch (Exception e) {
                        D.debug(4, appData.ID, e);
                    } finally {
                        // The finally block stops the timer after the first expired tick, even
                        // when the timeout handling threw.
                        methods.cancelTransactionTimer(AstDeviceType.VIRTUALDEVICE);
                    }
                } else if (((methods.getLastActivity().getClass().getSimpleName().equals("TransactionActivity")) || (methods.getLastActivity().getClass().getSimpleName().equals("EnterPinActivity")))
                        && (appData.appDeviceType == AstDeviceType.VIRTUALDEVICE)) {
                    ProgressBar progressBar = (ProgressBar) methods.getLastActivity().findViewById(R.id.progress_bar);
                    if (progressBar != null) {
                        // Worked example: appTransactionTime 60 s and 45 300 ms elapsed give delta
                        // 14 700 ms and diff 14 s (integer division), so the text shows 14 and the
                        // bar is set to 60 - 14 = 46, filling up as time runs out.
                        long delta = appData.appTransactionTime * 1000 - currentTime;
                        long diff = delta / 1000L;
                        String text = methods.getLastActivity().getResources().getString(R.string.dlg_trn_progress_text);
                        String timeRemaining = String.format(text, diff);
                        SysUtils.setViewText(methods.getLastActivity(), R.id.progress_text, timeRemaining);
                        progressBar.setProgress(appData.appTransactionTime - (int) diff);
                    }
                }

            } catch (Exception e) {
                D.debug(4, appData.ID, e);
            }
        }
    };

    /**
     * Hardware counterpart of appTransactionTimeoutCounter, driven by hardwareTransactionStartTime
     * and hardwareTransactionTime, acting only while the device type is MIDENTITY.
     */
    private Runnable hardwareTransactionTimeoutCounter = new Runnable() {
        private int time = 0;

        @Override
        public void run() {
            D.debug(1, appData.ID + "hardwareTransactionTimeoutCounter " + time, null);
            try {
                long currentTime = System.currentTimeMillis() - hardwareTransactionStartTime;
                long transactionTime = appData.hardwareTransactionTime * 1000;
                time++;
                if (currentTime >= transactionTime) {
                    try {
                        if ((appData.appSdkManager != null) && (appData.appState != MidAppConst.AppState.ALERT)) {
                            cancelTransaction = true;
                            if (!appData.messageQueue.isEmpty()) {
                                int toBeRemovednewType = 0;
                                int toBeRemovednewIndex = 0;
                                // find the last queued item with priority 1
                                for (int i = 0; i < appData.messageQueue.size(); i++) {
                                    Bundle currentBundle = appData.messageQueue.get(i);
                                    int priority = currentBundle.getInt("QUEUE_PRIORITY");
                                    if (priority == 1) {
                                        toBeRemovednewType = currentBundle.getInt("QUEUE_TYPE");
                                        toBeRemovednewIndex = i;
                                    }
                                }
                                // Here the scan looks for the last priority-1 entry; a queued
                                // transaction (type 2) and a queued PIN request (type 1) are both
                                // removed directly, and for type 1 the device type is set back to
                                // MIDENTITY.
                                if (toBeRemovednewType == 2) {
                                    appData.messageQueue.remove(toBeRemovednewIndex);
                                    if (!appData.messageQueue.isEmpty()) {
                                        if (!methods.getLastActivity().getClass().getSimpleName().equals(appConfigData.idleView)) {
                                            TextView queueCount = (TextView) methods.getLastActivity().findViewById(R.id.notification_count);
                                            int queueNo = appData.messageQueue.size();
                                            queueCount.setText(queueNo + "");
                                        }
                                    } else {
                                        methods.hideNotification();
                                    }
                                } else if (toBeRemovednewType == 1) {
                                    appData.appDeviceType = AstDeviceType.MIDENTITY;
                                    appData.messageQueue.remove(toBeRemovednewIndex);
                                    if (!appData.messageQueue.isEmpty()) {
                                        if (!methods.getLastActivity().getClass().getSimpleName().equals(appConfigData.idleView)) {
                                            TextView queueCount = (TextView) methods.getLastActivity().findViewById(R.id.notification_count);
                                            int queueNo = appData.messageQueue.size();
                                            queueCount.setText(queueNo + "");
                                        }
                                    } else {
                                        methods.hideNotification();
                                    }
                                }
                            } else if (methods.getLastActivity().getClass().getSimpleName().equals("EnterPinActivity")) {
                                // Nothing queued but the PIN screen is on top: the device type is
                                // still reset to MIDENTITY.
                                appData.appDeviceType = AstDeviceType.MIDENTITY;
                            }
                            appData.appState = MidAppConst.AppState.SENDING_TRANSACTION;
                        }
                    } catch (Exception e) {
                        D.debug(4, appData.ID, e);
                    } finally {
                        methods.cancelTransactionTimer(AstDeviceType.MIDENTITY);
                    }
                } else if (((methods.getLastActivity().getClass().getSimpleName().equals("TransactionActivity")) || (methods.getLastActivity().getClass().getSimpleName().equals("EnterPinActivity")))
                        && (appData.appDeviceType == AstDeviceType.MIDENTITY)) {
                    ProgressBar progressBar = (ProgressBar) methods.getLastActivity().findViewById(R.id.progress_bar);
                    if (progressBar != null) {
                        // Same countdown as the virtual one: a 30 s limit and 12 800 ms elapsed
                        // give 17 200 ms, so 17 s left and progress 30 - 17 = 13.
                        long delta = appData.hardwareTransactionTime * 1000 - currentTime;
                        long diff = delta / 1000L;
                        String text = methods.getLastActivity().getResources().getString(R.string.dlg_trn_progress_text);
                        String timeRemaining = String.format(text, diff);
                        SysUtils.setViewText(methods.getLastActivity(), R.id.progress_text, timeRemaining);
                        progressBar.setProgress(appData.hardwareTransactionTime - (int) diff);
                    }
                }
            } catch (Exception e) {
                D.debug(4, appData.ID, e);
            }
        }
    };

    private DialogButtonListener dialogButtonListener = new DialogButtonListener();
    /**
     * Receiver registered by registerPushNotification for the display-message broadcast; it only
     * logs the message extra. It is set to null once unregistered.
     */
    private BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String newMessage = intent.getExtras().getString("message");
            Log.d("RECEIVE", "message: " + newMessage);
        }
    };

	/**
	 * Static setter; the listener becomes the button handler of the rejected-QR-code alert in
	 * doSetPropertyEnd.
	 */
	public static void setOnDialogClickListener(DialogInterface.OnClickListener listener)
	{
		qrCodeDialogOnClickListener = listener;
	}

	public static void setOnQrCodeClickListener(View.OnClickListener listener)
	{
		qrCodeOnClickListener = listener;
	}

	/**
	 * Static so the QR screen can hand over its camera without a handler instance; null turns off
	 * the preview handling in doServerConnection.
	 */
	public static void setQrCamera(Camera camera)
	{
		qrCamera = camera;
	}


	/**
	 * Makes the next doReport call show nothing; doReport clears the flag again.
	 */
	public static void cancelReport()
	{
		reportCancelled = true;
	}

	/**
	 * Handles MESSAGE_ALERT (what 0): reads DEVICE, ERROR and SUBSYSTEM, looks up the SDK error
	 * text, moves the state to ALERT (or re-initialises while logging off), removes any progress
	 * dialog and shows one alert chosen by the (subSystem, error) pair. The pairs are checked in
	 * order, so the first matching branch wins.
	 */
	protected void doAlert( Message msg )
	{
		int error = 0;
		int subSystem = 0;
		String errorText = "";

		try
		{
			// get message bundle
			Bundle bundle = msg.getData();
			// A missing bundle leaves error and subSystem at 0 and errorText empty; an unknown
			// DEVICE name throws before ERROR is read and leaves them at 0 as well.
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
		// START and every other state apart from LOGGING_OFF become ALERT here; while logging off,
		// appInit runs and this code leaves the state as it was.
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
			// The managed dialog with id 1 is dismissed and removed in the same try, so a dialog
			// that is already gone only logs at level 3 and the progress fields are still reset.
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

			// This pair alone moves on to ERROR instead of ALERT; doServerConnection also turns
			// ALERT into ERROR on a later disconnect.
			if (subSystem == 1 && (error == 101
					   || error == 1005)){
				appData.appState = MidAppConst.AppState.ERROR;
			}


			// Re-enables the search button and device list that the tap handler in
			// doDetectHwDevicesEnd disabled while connecting.
			if (methods.getLastActivity().getClass().getSimpleName().equals("HardwareConnectActivity")){
				methods.getLastActivity().findViewById(R.id.btn_hardware_search).setEnabled(true);
				methods.getLastActivity().findViewById(R.id.device_list).setEnabled(true);
			}

			Log.d("E-TEXT", "Error: " + errorText);

				 // Taken when SdkErrors.find maps the pair to its ERROR_0_0 entry: the (15, 8)
				 // pair then gets the internal-error alert with button action 1, any other pair a
				 // retry alert with the SDK text.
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
				  // Pair (10, 107) while ChangePinActivity is on the stack: the PIN-not-changed
				  // alert, with button action 13 under the both policy on the hardware device and
				  // 1 otherwise.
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
				// (17, 1006) sets ALERT again and shows the retry alert through the delayed
				// variant.
				MidAppDialogAlert.showRetryAlertWithDelay( R.string.err_internal_error, errorText, error, subSystem, null);
			}
			else if (subSystem == 5 && error == 13025){
				MidAppDialogAlert.showRetryAlert(R.string.empty_string, errorText, error, subSystem, null);
			}
			else if (subSystem == 5 && error == 13003){
				// (5, 13003) shows the SDK text with the pair appended, e.g. the text followed by
				// " 5-13003", and a button that does nothing.
				MidAppDialogAlert.showAlert(R.string.empty_string, errorText + " " + subSystem + "-" + error, error, subSystem, null, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
					}
				}, true);
			}
			else if (subSystem == 5 && error == 13024)
			{
				// (5, 13024): with the hardware-only policy outside the connect screen a retry
				// alert appears; otherwise the alert's button disconnects the hardware device.
				// Because this branch comes first, the range branch below only receives 13012 to
				// 13023.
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
					// The hardware countdown is stopped so it cannot expire behind the
					// connection-lost alert.
					appData.hardwareTransactionTimer.cancel();
				}
				appData.appMessageIsShown = true;
				MidAppDialogAlert.showAlert(R.string.err_connection_to_device_lost, "", 0, 0, null, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// Hardware-only policy restarts with appInitAfterLogout. Otherwise one of
						// three unwinds runs: back to the hardware connect screen, closing a
						// hardware PIN change, or closing a hardware confirmation screen on top.
						if (appConfigData.cfgCertificatePolicy == CertificatePolicy.hardware) {
							appData.appInitAfterLogout = true;
							methods.restartApp(true);
						} else {
							// finish the activities above HardwareConnectActivity, newest first
							boolean hardwareActivityRemoved = false;
							// Newest first, every activity above HardwareConnectActivity is
							// finished except TransactionActivity, EnterPinActivity and
							// DisplayMessageActivity; when HardwareConnectActivity is met its
							// controls are re-enabled and the flag stops any further finishing.
							if (methods.activityAvailable("HardwareConnectActivity")){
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
							    // ChangePinActivity is closed only when a hardware PIN change was
							    // begun, which case 9 of handleMessage records in hardwareState.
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
						// Whatever was closed, loggedInStatus drops to 1 (the value doLoginEnd
						// sets for a virtual-device login), hardwareState restarts at START and
						// the message flag is released.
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
				// (500, 52) shows the SDK text with " 500-52" appended and button action 1.
				dialogButtonListener.setAction(1);
				appData.appMessageIsShown = true;
				MidAppDialogAlert.showAlert(R.string.empty_string, errorText + " 500-52", error, subSystem, null, dialogButtonListener, true);
			}
			else if (subSystem == 401 && error == 17)
			{
				  // (401, 17): PIN-blocked alert with action 1 for hardware-only and 10 otherwise;
				  // the extra line depends on whether the showPinUnblockDialog string equals
				  // "true" in any letter case.
				  if (appConfigData.cfgCertificatePolicy == CertificatePolicy.hardware){
					  dialogButtonListener.setAction( 1 );
				  } else {
					  dialogButtonListener.setAction( 10 );
				  }
				  appData.appMessageIsShown = true;
				  String additionalText = " ";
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
					// Fallback for every other pair: action 9 when a LOGIN task failed with none
					// of the logged-in screens and no ReactivateActivity on the stack, action 1
					// otherwise.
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
					// Two pairs get a local text on particular screens: (500, 29) on PinScreen and
					// (500, 33) on activation step 3; here the class is compared by its full name.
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
	 * Handles MESSAGE_PIN_REQUIRED_END (what 16): stops the connecting dialog, returns to
	 * LOGGED_IN and either closes the PIN screen (OK, user cancel, timeout) or shows the reason
	 * with the remaining retries and button action 7.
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
				// LOGGED_IN is set before the status is checked, so success and failure both end
				// in that state.
				appData.appState = MidAppConst.AppState.LOGGED_IN;

				// get data from bundle
				int retryCounter = bundle.getInt("RETRY_COUNTER");
				int id;
				AstStatus status = AstStatus.valueOf(bundle.getString("STATUS"));

				// OK closes whatever activity is on top with result 10 and ends queueing; cancel
				// and timeout close only an EnterPinActivity and reset appAlreadyNotified.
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

					// While cancelTransaction is set the message flag stays as it is;
					// doTransactionBlockEnd clears cancelTransaction later.
					if (!cancelTransaction){
						appData.appMessageIsShown = false;
					}

				} else {
					id = getStatusMessage(status, msg.what);

					String reason = methods.getLastActivity().getResources().getString(id);

					// Example: RETRY_COUNTER 2 appends the retries text and 2 on a new line; 0,
					// also the value of a missing key, appends the maximum-retries text instead.
					if (retryCounter > 0)
					{
						reason += "\n" + methods.getLastActivity().getResources().getString(R.string.err_retries) + " " + retryCounter;
					} else {
						reason += "\n" + methods.getLastActivity().getResources().getString(R.string.err_max_retries_change_pin);
					}

					dialogButtonListener.setAction( 7 );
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
	 * Orders messageQueue by ascending QUEUE_PRIORITY, so hardware PIN and transaction entries (1)
	 * come first and virtual display messages (4) last. Collections.sort is stable, so entries
	 * with equal priority keep their arrival order; priorities [4, 2, 1, 2] become [1, 2, 2, 4].
	 */
	private void sortQueue(){
		// A single entry is only logged; an empty queue still goes through the sort, which changes
		// nothing.
		if(appData.messageQueue.size() != 1){
			Comparator<Bundle> sortComparator = new Comparator<Bundle>()
			{
				public int compare(Bundle bundle1, Bundle bundle2)
				{
					int tmpLeft = bundle1.getInt("QUEUE_PRIORITY");
					int tmpRight = bundle2.getInt("QUEUE_PRIORITY");
					// Returns -1, 0 or 1 by priority; an entry without the key reads as 0 and
					// sorts before all tagged ones.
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
	 * Handles MESSAGE_PIN_REQUIRED_BEGIN (what 15). The bundle is tagged priority 2 for the
	 * virtual device or 1 for hardware, type 1, and is either queued with a notification or stored
	 * as messageBundle and answered by opening activation step 3.
	 */
	protected void doPinRequiredBegin( Message msg )
	{
		try
		{
			// Under the both policy a PIN request arriving while queueing is on or a message is
			// shown is only queued; it also becomes messageBundle.
			if ((appData.queueCallbacks || appData.appMessageIsShown) && appConfigData.cfgCertificatePolicy == CertificatePolicy.both){
				appData.messageBundle = msg.getData();
				Bundle tmpBundle = msg.getData();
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
				// Over the PIN, display and transaction screens showReadOnlyNotification is used
				// instead of showNotification.
				if (!methods.getLastActivity().getClass().getSimpleName().equals("EnterPinActivity") && !methods.getLastActivity().getClass().getSimpleName().equals("DisplayMessageActivity") && !methods.getLastActivity().getClass().getSimpleName().equals("TransactionActivity")){
					methods.showNotification();
				} else {
					methods.showReadOnlyNotification();
				}
			} else {
				// get message bundle
				Bundle bundle = msg.getData();
				// The tags are added before the state check because the bundle may end up in the
				// queue at the end of this branch.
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
							// activeDevice mirrors the device type: 1 for MIDENTITY, 0 for the
							// virtual device.
							if (appData.appDeviceType == AstDeviceType.MIDENTITY){
								appData.activeDevice = 1;
							} else {
								appData.activeDevice = 0;
							}
							appData.changeView = true;
							int reason = bundle.getInt( "REASON");

							// the app password screen answers the PIN request (step 2 asks for the bank's OTP)
							Intent DisplayMessageAct = new Intent( methods.getLastActivity(), MobileSignatureActivationStep3.class);
							// Only the TRANSACTION, PREVIOUS_PIN_WRONG and TRANSPORT_PIN reasons
							// open the screen and set LOGGED_IN; for any other reason the bundle
							// stays stored and nothing is shown.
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
	 * Answers a PIN change callback. On OK the PIN pair typed earlier is sent to the SDK;
	 * otherwise the failure reason is shown, the next report alert suppressed and the state
	 * returned to LOGGED_IN.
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
						// mCurrentPin and mNewPin must be filled before this callback; both are
						// blanked right after the call so the PINs are not kept in AppData.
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

						MidAppDialogAlert.showAlert(R.string.pin_change_request_failed, reason, 1200 +status.ordinal(), 0, null, false );

						appData.appState = MidAppConst.AppState.LOGGED_IN;
					}
				}
			}
		catch( Exception ex ) {
			D.debug( 4, appData.ID, ex);
		}
	}

	
	/**
	 * Handles MESSAGE_PIN_CHANGE_END (what 10). Success sets SOFTWARE_ or HARDWARE_PIN_CHANGED and
	 * shows the success dialog, whose button replays the queue in btnListenerDialog; a real
	 * failure sets the matching *_PIN_CHANGE_FAILED state and shows the reason with retries, while
	 * user cancel and timeout end silently.
	 */
	protected void doPinChangeEnd(Message msg) {
		try {
			if (appData.appConnectingDlgTimer != null) {
				appData.appConnectingDlgTimer.cancel();
			}
			methods.removeConnectingDlg();
			Bundle bundle = msg.getData();
			if (bundle != null) {
				// LOGGED_IN first; success and failure overwrite it below, while cancel and
				// timeout keep it and the cleared messageBundle.
				appData.appState = MidAppConst.AppState.LOGGED_IN;
				appData.messageBundle = null;
				methods.removeConnectingDlg();
				AstStatus status = AstStatus.valueOf(bundle.getString("STATUS"));
				appData.appDeviceType = AstDeviceType.valueOf(bundle.getString("DEVICE"));
				if (status == AstStatus.OK) {
					if (appData.appDeviceType == AstDeviceType.VIRTUALDEVICE) {
						appData.appState = MidAppConst.AppState.SOFTWARE_PIN_CHANGED;
					} else {
						appData.appState = MidAppConst.AppState.HARDWARE_PIN_CHANGED;
						// hardwareState is kept apart from appState; the device-lost handlers read
						// it to tell whether a hardware PIN change is running.
						appData.hardwareState = MidAppConst.AppState.HARDWARE_PIN_CHANGED;
					}
					showMessageDialog(R.string.pin_changed_ok);
				} else {
					if (status != AstStatus.USER_CANCEL && status != AstStatus.USER_CONFIRMATION_TIMEOUT) {
						int retryCounter = bundle.getInt("RETRY_COUNTER");
						int id = getStatusMessage(status, msg.what);
						String reason = methods.getLastActivity().getResources().getString(id);
						if (retryCounter > 0) {
							reason += "\n" + methods.getLastActivity().getResources().getString(R.string.err_retries) + " " + retryCounter;
						} else {
							reason += "\n" + methods.getLastActivity().getResources().getString(R.string.err_max_retries_change_pin);
						}
						if (appData.appDeviceType == AstDeviceType.VIRTUALDEVICE) {
							appData.appState = MidAppConst.AppState.SOFTWARE_PIN_CHANGE_FAILED;
						} else {
							appData.appState = MidAppConst.AppState.HARDWARE_PIN_CHANGE_FAILED;
							// doInfoHardwareDisplayMessageEnd requests the PIN change again when
							// it finds one of these failed states with ChangePinActivity open.
							appData.hardwareState = MidAppConst.AppState.HARDWARE_PIN_CHANGE_FAILED;
						}
						dialogButtonListener.setAction(4);
						appData.appMessageIsShown = true;
						MidAppDialogAlert.showAlert(R.string.pin_change_failure, " " + reason,
								status.ordinal()+1300, 0, null, dialogButtonListener, true);
					}
				}
			}
		} catch (Exception exc) {
			D.debug(4, appData.ID, exc);
		}		
	}
	
	/**
	 * Handles MESSAGE_URL_BLOCKED (what 19): the special close-browser command URL closes the web
	 * view screen, about:blank is ignored, and any other URL shows a blocked-URL alert only once,
	 * since whitelistNotified is set afterwards and nothing here clears it.
	 */
	protected void doUrlBlocked(Message msg) {
		Bundle bundle = msg.getData();
		if (bundle != null) {
			// A bundle without URL throws here, outside the try; handleMessage's catch logs it.
			if (bundle.getString("URL").equals("https://selrira/SpecialCommand/closeWebBrowser")) {
				appData.showMaintenanceUrl = false;
				// The activity is finished first, then the SDK closes its web view, then it is
				// dropped from the tracked list.
				methods.getLastActivity().finish();
				appData.appSdkManager.sdkCloseWebView(methods.getLastActivity());
				methods.removeActivity(methods.getLastActivity());			
			} else {
				String url = bundle.getString("URL");
				if ("about:blank".equals(url)) {
					D.debug(4, appData.ID + "This URL is ignored: " + url, null);
				} else {
					try {
						if (!appData.whitelistNotified) {
							if (methods.getLastActivity().getClass().getSimpleName().equals("MaintenanceActivity")) {
								// Button action 14 on MaintenanceActivity, 5 elsewhere; each
								// branch below shows the same blocked-URL title with the URL
								// appended.
								dialogButtonListener.setAction(14);
							} else {
								dialogButtonListener.setAction(5);
							}
							appData.showError = true;
							if (url.equals("")) {
								MidAppDialogAlert.showAlert(R.string.err_url_blocked, " " + url, 0, 0, null, dialogButtonListener, true);
							} else {
								if (url.startsWith("data:")) {
									MidAppDialogAlert.showAlert(R.string.err_url_blocked, " " + url, 0, 0, null, dialogButtonListener, true);
								} else {
									MidAppDialogAlert.showAlert(R.string.err_url_blocked, " " + url, 0, 0, null, dialogButtonListener, true);
								}
							}
							appData.whitelistNotified = true;
						}
					} catch (Exception exc) {
						D.debug(4, appData.ID, exc);					
					}
				}
			}
		}
	}
	
	/**
	 * Handles MESSAGE_ON_REPORT (what 31). Unless a handler just set reportCancelled, a retry
	 * alert for an SDK exception appears, but only while RalriRixAndroid is on top; a set flag is
	 * consumed and that one report dropped.
	 */
	protected void doReport(Message msg) {
		Bundle bundle = msg.getData();
		if (bundle != null) {
			try {
				if (!reportCancelled) {
					int errorEventId = bundle.getInt("ERROR_EVENT_ID");
					Log.d("REPORT", "id: " + errorEventId);
					if (methods.getLastActivity().getClass().getSimpleName().equals("RalriRixAndroid")) {
						MidAppDialogAlert.showRetryAlert(R.string.err_sdk_exception, "", 0, 0, null);
					}
				} else {
					reportCancelled = false;
				}
			} catch (Exception exc) {
				D.debug(4, appData.ID, exc);					
			}
			
		}
	}

	/**
	 * Stores the certificate bytes of MESSAGE_CERTIFICATE in the virtual or hardware slot by
	 * DEVICE; any DEVICE other than the virtual name counts as hardware, and a missing DEVICE
	 * throws into the catch.
	 */
	protected void doCertificate(Message msg) {
		try {
			Bundle bundle = msg.getData();
			if (bundle != null) {
				String device = bundle.getString("DEVICE");
				if (device.equals(AstDeviceType.VIRTUALDEVICE.name())){
					appData.appDeviceType = AstDeviceType.VIRTUALDEVICE;
					appData.appCertificateBytes = bundle.getByteArray("CERTIFICATE");
				} else {
					appData.appDeviceType = AstDeviceType.MIDENTITY;
					appData.hardwareCertificateBytes = bundle.getByteArray("CERTIFICATE");
				}					
			}
		} catch (Exception exc) {
			D.debug(4, appData.ID, exc);					
		}
	}
	
	/**
	 * Handles MESSAGE_DEVICE_CONNECTION (what 8). Only DISCONNECTED under the both or hardware
	 * policy acts: the SDK side is disconnected too, and the loss alert appears only for a
	 * disconnect the user did not start, with no message shown and outside START.
	 */
	protected void doDeviceConnection(Message msg) {
		try {
			Bundle bundle = msg.getData();
			if (bundle != null) {
				int state = bundle.getInt("CONNECTION_STATE");
				AstConnectionState connectionState = AstConnectionState.find(state);
				appData.appDeviceType = AstDeviceType.valueOf(bundle.getString("DEVICE"));
				D.debug(1, appData.ID + "Device connection: '" + connectionState + "'", null);
				// Only DISCONNECTED reacts to a device connection change.
				switch (connectionState) {
					case DISCONNECTED:
						// With the software-only policy a hardware disconnect changes nothing
						// here.
						if (appConfigData.cfgCertificatePolicy == CertificatePolicy.both || appConfigData.cfgCertificatePolicy == CertificatePolicy.hardware) {
							appData.appSdkManager.sdkDoDisconnectHwDevice();
							if (!appData.disconnectByUser && !appData.appMessageIsShown && appData.appState != MidAppConst.AppState.START) {
								if (appData.hardwareTransactionTimer != null) {
									appData.hardwareTransactionTimer.cancel();
								}
								appData.appMessageIsShown = true;
								MidAppDialogAlert.showAlert(R.string.err_connection_to_device_lost, "", 0, 0, null, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (appConfigData.cfgCertificatePolicy == CertificatePolicy.hardware) {
											appData.appInitAfterLogout = true;
											methods.restartApp(true);
										} else {
											// Same unwinding as in doAlert's lost-connection
											// alert: newest first, every activity above
											// HardwareConnectActivity except the confirmation and
											// display screens is finished; here the controls of
											// the connect screen are not re-enabled.
											boolean hwFound = false;
											if (methods.activityAvailable("HardwareConnectActivity")) {
												for (int i = appData.appActivityList.size()-1;i >= 0;i--) {
													if (!appData.appActivityList.get(i).getClass().getSimpleName().equals("HardwareConnectActivity") && !appData.appActivityList.get(i).getClass().getSimpleName().equals("TransactionActivity") && !appData.appActivityList.get(i).getClass().getSimpleName().equals("EnterPinActivity") && !appData.appActivityList.get(i).getClass().getSimpleName().equals("DisplayMessageActivity")) {
														if (!hwFound) {
															appData.appActivityList.get(i).finish();
															methods.removeActivity(appData.appActivityList.get(i));
														}
													} else if(appData.appActivityList.get(i).getClass().getSimpleName().equals("HardwareConnectActivity")) {
														hwFound = true;
													}
												}
											} else if (methods.activityAvailable("ChangePinActivity") && appData.hardwareState == MidAppConst.AppState.HARDWARE_PIN_CHANGE_BEGIN) {
												for (int i = 0; i < appData.appActivityList.size(); i++) {
													if (appData.appActivityList.get(i).getClass().getSimpleName().equals("ChangePinActivity")) {
														appData.appActivityList.get(i).finish();
														methods.removeActivity(appData.appActivityList.get(i));
													}
												}
											} else  {
												if ((methods.getLastActivity().getClass().getSimpleName().equals("EnterPinActivity") || methods.getLastActivity().getClass().getSimpleName().equals("TransactionActivity")) && appData.activeDevice == 1) {
													methods.getLastActivity().finish();
													methods.removeActivity(methods.getLastActivity());
												}
											}
										}
										appData.loggedInStatus = 1;
										appData.hardwareState = MidAppConst.AppState.START;
										appData.appMessageIsShown = false;
									}
								}, true);
							} 
							// disconnectByUser only covers one disconnect event; the device tap
							// handler in doDetectHwDevicesEnd also clears it before connecting.
							appData.disconnectByUser = false;
						}
						break;
					default:
						break;
				}
			}				
		} catch (Exception exc) {
			D.debug(4, appData.ID, exc);					
		}
	}

	/**
	 * Handles MESSAGE_SERVER_CONNECTION (what 7). The top activity and its simple name are
	 * captured once at the start, before any screen is closed, and every branch below compares
	 * against that captured name.
	 */
	protected void doServerConnection(Message msg) {
		try {
			Activity activity = methods.getLastActivity();
			String activityName = activity.getClass().getSimpleName();
			Bundle bundle = msg.getData();
			if (bundle != null) {
				int state = bundle.getInt("CONNECTION_STATE");
				AstConnectionState connectionState = AstConnectionState.find(state);
				appData.appDeviceType = AstDeviceType.valueOf(bundle.getString("DEVICE"));
				D.debug(1, appData.ID + "SSMS connection: '" + connectionState + "'", null);
				// The four connection states are handled and any other state is ignored.
				switch (connectionState) {
					case CONNECTED:
						// While a hardware login is connecting, the connecting dialog text
						// switches to the hardware wording, both in the stored text and in an open
						// dialog.
						if (appData.appState == MidAppConst.AppState.CONNECTING) {
							try {
								if (appData.appDeviceType != AstDeviceType.VIRTUALDEVICE) {
									String msgTxt = activity.getResources().getString(R.string.connecting_midentity);
									appData.appProgressDlgText = msgTxt;
									if (appData.appProgressDlg != null) {
										appData.appProgressDlg.setMessage(msgTxt);
									}
								}
							} catch (Exception exc) {
								D.debug(4, appData.ID, exc);					
							}
							
						}
						break;
					case DISCONNECTED:
						// Any running countdown for the reported device stops first.
						if (appData.appDeviceType == AstDeviceType.VIRTUALDEVICE) {
							methods.cancelTransactionTimer(AstDeviceType.VIRTUALDEVICE);
						} else {
							methods.cancelTransactionTimer(AstDeviceType.MIDENTITY);
						}
						// Both policy, hardware device dropped, away from confirmation and display
						// screens and outside the logged-in home screens: the stack is unwound to
						// HardwareConnectActivity and queueing switched on, with activeDevice back
						// on the virtual device.
						if (appConfigData.cfgCertificatePolicy == CertificatePolicy.both && appData.appDeviceType == AstDeviceType.MIDENTITY
								&& !activityName.equals("TransactionActivity") && !activityName.equals("DisplayMessageActivity")) {
							if (!activityName.equals("MessageSignActivity") && !activityName.equals("WebViewActivity") && !activityName.equals("QrLoginActivity")) {
								// Grouping: the middle part is (not ALERT and not LOGGED_IN) or
								// not ChangePinActivity, so only ChangePinActivity in ALERT or
								// LOGGED_IN is excluded; START, LoginActivity and
								// ActivateHardwareActivity are excluded in every case.
								if (appData.appState != MidAppConst.AppState.START && (appData.appState != MidAppConst.AppState.ALERT && appData.appState != MidAppConst.AppState.LOGGED_IN || !activityName.equals("ChangePinActivity")) && !activityName.equals("LoginActivity") && !activityName.equals("ActivateHardwareActivity")) {
									if (!appData.appMessageIsShown) {
										boolean hardwareActivityFound = false;
										// Newest first, finishing until HardwareConnectActivity is
										// met; that screen and every older one stay. With no
										// HardwareConnectActivity on the stack, every tracked
										// activity is finished.
										for (int i = appData.appActivityList.size()-1;i >= 0;i--) {
											if (!appData.appActivityList.get(i).getClass().getSimpleName().equals("HardwareConnectActivity") && !hardwareActivityFound) {
												appData.appActivityList.get(i).finish();
												methods.removeActivity(appData.appActivityList.get(i));
											} else {
												hardwareActivityFound = true;
											}
										}
										appData.activeDevice = 0;
										appData.queueCallbacks = true;
									}	
								}		
							}
						} else {
							// Other disconnects: after an alert the state becomes ERROR;
							// otherwise, with a single-device policy, the app restarts unless it
							// is initialising, updating, logging off, told to deny this
							// disconnect, or showing a message under the hardware policy.
							if (appData.appActivityList.size() > 0) {
								appData.appProgressDlgText = activity.getResources().getString(R.string.loggin_off_ssms);
								if (appData.appState == MidAppConst.AppState.ALERT) {
									appData.messageBundle = null;
									appData.appState = MidAppConst.AppState.ERROR;
								} else {
								if (appConfigData.cfgCertificatePolicy == CertificatePolicy.software || appConfigData.cfgCertificatePolicy == CertificatePolicy.hardware) {
										if (!appData.appInit && appData.appState != MidAppConst.AppState.UPDATE && !(appConfigData.cfgCertificatePolicy == CertificatePolicy.hardware && appData.appMessageIsShown)) {
											if (activity.isFinishing()) {
												Log.d("DISCONNECTED", "Activity " +activityName +" already finished");
											} else {
											Log.d("DISCONNECTED", "restart, Status: "+appData.appState);
												// A drop during a PIN change shows the
												// PIN-not-changed alert instead of restarting.
												if (appData.appState == MidAppConst.AppState.CHANGING_PIN) {
													dialogButtonListener.setAction(1);
													MidAppDialogAlert.showAlert(R.string.err_ssms_server_not_established_pin_not_changed, "", 0, 0, null, dialogButtonListener, true);
												} else {
													// denyDisconnect suppresses one restart and is
													// cleared right away.
													if (appData.appState != MidAppConst.AppState.LOGGING_OFF && !appData.denyDisconnect) {
														appData.appInitAfterLogout = true;
														methods.restartApp(true);
													} else {
														appData.denyDisconnect = false;
													}
												}
											}
										}														
								} else if (appData.appDeviceType == AstDeviceType.VIRTUALDEVICE && !methods.activityAvailable("HardwareConnectActivity") && !appData.appInit && appData.appState != MidAppConst.AppState.UPDATE) {
									// Both policy on the virtual device, outside the hardware
									// connect flow: the same restart rules as for a single-device
									// policy.
									if (activity.isFinishing()) {
										Log.d("DISCONNECTED", "Activity " +activityName +" already finished");
									} else {
										Log.d("DISCONNECTED", "restart, Status: "+appData.appState);
										if (appData.appState == MidAppConst.AppState.CHANGING_PIN) {
											dialogButtonListener.setAction(1);
											MidAppDialogAlert.showAlert(R.string.err_ssms_server_not_established_pin_not_changed, "", 0, 0, null, dialogButtonListener, true);
										} else {
											if (appData.appState != MidAppConst.AppState.LOGGING_OFF && !appData.denyDisconnect) {
												appData.appInitAfterLogout = true;
												methods.restartApp(true);
											} else {
												appData.denyDisconnect = false;
											}
										}
									}																
								}
							}	
						}							
						}
						break;
					case CONNECTION_LOST:
						appData.appState = MidAppConst.AppState.CONNECTION_LOST;
						
						// The QR preview is paused while the server is unreachable, and
						// cameraRunning records that it is off.
						if (qrCamera != null) {
							appData.cameraRunning = false;
							qrCamera.stopPreview();
							qrCamera.cancelAutoFocus();
						}
						
						// Only one blocking dialog at a time: the connection-lost spinner is
						// skipped when a progress dialog or a message is already up.
						if (appData.appProgressDlg == null && !appData.appMessageIsShown) {
							if (appData.appConnectingDlgTimer != null) {
								appData.appConnectingDlgTimer.cancel();
							}
							showConnectionLostDialog(R.string.err_ssms_server_connection_lost);												
						}
						break;
					case RECONNECTED:
						// The state is restored from the stack: hardware activation, PIN/PUK
						// setting, or LOGGED_IN. On LoginActivity the break leaves state, camera,
						// message flag and dialog as they are.
						if (methods.activityAvailable("ActivateHardwareActivity")) {
							appData.appState = MidAppConst.AppState.ACTIVATING_HARDWARE;
						} else if (methods.activityAvailable("ActivatePinActivity") || methods.activityAvailable("ActivatePukActivity")) {
							appData.appState = MidAppConst.AppState.SET_PIN_PUK;
						} else {
							// On the login screen the state and views are left untouched
							if (methods.getLastActivity().getClass().getSimpleName().equals("LoginActivity")) {
								break;
							}
							appData.appState = MidAppConst.AppState.LOGGED_IN;
						}
						if (qrCamera != null) {
							appData.cameraRunning = true;
							qrCamera.startPreview();
						}
						appData.appMessageIsShown = false;

						// A web view showing about:blank or any URL not starting with http goes
						// back one page.
						if (activityName.equals("WebViewActivity")) {
							if (appData.appWebView.getUrl().equals("about:blank") || !appData.appWebView.getUrl().startsWith("http")) {
								appData.appWebView.goBack();
							}
						}
						// This dismisses the spinner built by showConnectionLostDialog, which is
						// kept in appProgressDlg.
						if (appData.appProgressDlg != null) {
							appData.appProgressDlg.dismiss();
							appData.appProgressDlg = null;
							appData.appProgressDlgText = null;
							appData.appProgressDlgIsShown = false;
						}
						break;
					default:
						break;
				}
			}
		} catch (Exception exc) {
			D.debug(4, appData.ID, exc);					
		}
		
	}
	
	/**
	 * Handles MESSAGE_ACTIVATION_BEGIN (what 1). A virtual device enters ACTIVATE and, outside
	 * ActivateActivity, the main screen's buttons are updated; a hardware device either re-enables
	 * the activation buttons or only sets changeView, depending on state.
	 */
	protected void doActivationBegin(Message msg) {
		try {
			Bundle bundle = msg.getData();
			if (bundle != null) {
				String device = bundle.getString("DEVICE");
				if (device.equals(AstDeviceType.VIRTUALDEVICE.name())) {
					appData.appState = MidAppConst.AppState.ACTIVATE;
					appData.appDeviceType = AstDeviceType.VIRTUALDEVICE;
					if (!methods.activityAvailable("ActivateActivity")) {
						appData.changeView = true;
						try {
							// The cast expects the main screen on top; any other activity throws
							// ClassCastException, which is swallowed, leaving only changeView set.
							RalriRixAndroid MainIntent = (RalriRixAndroid) methods.getLastActivity();
							MainIntent.changeButtons();
						} catch (Exception exc) {
						}
					}
				} else {
					appData.appDeviceType = AstDeviceType.MIDENTITY;
					if (appData.appState == MidAppConst.AppState.ACTIVATING_HARDWARE) {
						if (methods.activityAvailable("ActivateHardwareActivity")) {
							methods.getLastActivity().findViewById(R.id.btn_init_hardware_activate_cancel).setEnabled(true);
							methods.getLastActivity().findViewById(R.id.btn_init_hardware_activate_ok).setEnabled(true);
						} else {
							appData.changeView = true;
						}
					} else {
						if (appData.appState == MidAppConst.AppState.APP_REGISTRATION_HARDWARE) {
							if (!methods.activityAvailable("ActivateActivity")) {
								appData.changeView = true;
							}
						}
					}
				}
			}				
		} catch (Exception exc) {
			D.debug(4, appData.ID, exc);					
		}
	}

    /**
     * Handles activation end (what 2) and reactivation end (what 14) in the ACTIVATING or
     * ACTIVATING_HARDWARE state. It records APPMethods.appStatus and iReActiationStatus, saves the
     * user id on success, and shows either a success dialog, whose button continues in
     * btnListenerDialog from the state set here, or a failure alert with a button action.
     */
    protected void doActivationEnd(Message msg)
    {
		try
        {
			Bundle bundle = msg.getData();
			if(bundle != null)
            {
                AstStatus status = AstStatus.valueOf(bundle.getString("STATUS"));
				// appStatus 1 marks INVALID_STATE and INVALID_USER_ID, 0 any other status; the
				// failure path sets it again before its alert.
				if(status == AstStatus.INVALID_STATE || status == AstStatus.INVALID_USER_ID)
                {
					APPMethods.appStatus = 1;
				}
				else	
					APPMethods.appStatus = 0;
				D.debug(1, appData.ID + "Activation end status: " + status.name(), null);

                if(appData.appState == MidAppConst.AppState.ACTIVATING)
                {
                    // A reactivation end (14) saves the user id whatever its status; an activation
                    // only on OK or an update status.
                    if(msg.what == 14 || status == AstStatus.OK || status == AstStatus.UPDATE_AVAILABLE || status == AstStatus.UPDATE_NECESSARY)
                    {
                        // save preferences
                        appData.appUserId = appData.mUserID;
                        methods.savePreferences();
                    }
                    else
                    {
                        // new state
                        appData.appState = MidAppConst.AppState.ACTIVATE;
                    }

                    int resMessage;
                    // resMessage is picked by what; a reactivation also moves to
                    // SOFTWARE_PIN_UNBLOCK_FINISHED, replacing the ACTIVATE set just above.
                    if (msg.what == 2)
                    {
                        resMessage = R.string.app_activated;
                        APPMethods.iReActiationStatus = 1;
                    }
                    else
                    {
                        appData.appState = MidAppConst.AppState.SOFTWARE_PIN_UNBLOCK_FINISHED;
                        resMessage = R.string.app_reactivated;
                        APPMethods.iReActiationStatus = 1;
                    }

                    if(status == AstStatus.OK)
                    {
                        // Inside reactivation (ReactivateActivity on the stack) the state chosen
                        // above stays, so the dialog button only closes the reactivation screen.
                        if (methods.activityAvailable("ReactivateActivity") == false)
                            appData.appState = MidAppConst.AppState.ACTIVATE_SOFTWARE_FINISHED;
                        showMessageDialog(resMessage);
                        // The bank is told the activation code is used; its answer, kept in the
                        // "otpupdatefor" record, makes the main screen offer the login buttons.
                        final OtpUpdate otpUpdate = new OtpUpdate();
                        // The service call gets the first 12 characters of mUserID; a shorter id
                        // throws StringIndexOutOfBoundsException into the outer catch after the
                        // success dialog has already been shown.
                        otpUpdate.StrvakifNoField = appData.mUserID.substring(0, 12);
                        otpUpdate.StrcustomerCodeField = appData.mUserCode;
                        otpUpdate.StractivationCodeField = appData.mActivationNumber;
                        // The call runs on its own thread so this handler's thread is not held by
                        // the network request; its result is not awaited here.
                        new Thread() { public void run() { otpUpdate.callWebService(); } }.start();
                        // With push notifications configured, the GCM registration is dropped
                        // through the root activity; doLoginEnd and doSetPropertyEnd may register
                        // again later.
                        if (appConfigData.mUsePushNotification)
                            GCMRegistrar.unregister(appData.appActivityList.get(0));
                    }
                    else if(status == AstStatus.APP_REGISTERED)
                    {
                        // APP_REGISTERED returns to ACTIVATE, so the dialog button follows the
                        // ACTIVATE case of btnListenerDialog.
                        appData.appState = MidAppConst.AppState.ACTIVATE;
                        // Bu esnada App başarıyla kayıt edilmiştir.
                        showMessageDialog(R.string.app_registered);
                        APPMethods.iReActiationStatus = 1;
                    }
                    else
                    {
                        int status_message_id = getStatusMessage(status, msg.what);

                        String msg_text = methods.getLastActivity().getResources().getString(status_message_id);
                        // UPDATE_AVAILABLE still counts as activated: the success text is shown,
                        // and inside reactivation the UPDATE_AVAILABLE state makes the dialog
                        // button open UpdateActivity.
                        if (status == AstStatus.UPDATE_AVAILABLE)
                        {
                            if (methods.activityAvailable("ReactivateActivity") == false)
                                appData.appState = MidAppConst.AppState.ACTIVATE_SOFTWARE_FINISHED;
                            else
                                appData.appState = MidAppConst.AppState.UPDATE_AVAILABLE;
                            showMessageDialog(resMessage);
                        }
                        else if (status == AstStatus.UPDATE_NECESSARY)
                        {
                        }
                        else
                        {
                            // Failure titles: a first activation gets app_not_activated; a
                            // reactivation picks its text from the APPMethods flags that tell
                            // which link started it.
                            if (msg.what == 2)
                            {
                                resMessage = R.string.app_not_activated;
                                APPMethods.iReActiationStatus = 1;
                            }
                            else
                            {
                                if (APPMethods.bFromForgatPasswordLing)
                                    resMessage = R.string.app_not_reactivated;
                                else if (APPMethods.bFromReActivateLing)
                                    resMessage = R.string.app_not_reactivated;
                                else
                                    resMessage = R.string.app_reactivated;
                                APPMethods.iReActiationStatus = 1;
                            }

                            appData.appMessageIsShown = true;

                            // An unmapped certificate either shows the unmapped-certificate alert
                            // with btnListenerUnmappedCertificate or restarts the activation
                            // through AftherUnMapthCertificateReActiveApp, depending on the status
                            // ordinal.
                            if (status == AstStatus.UNKNOWN_CERTIFICATE)
                            {
                                if ((status.ordinal() + 1000) == 1021)
                                    MidAppDialogAlert.showAlert(R.string.err_unmapped_certificate_reactivation, "", status.ordinal() + 1000, 0, null, btnListenerUnmappedCertificate, false);
                                else
                                    AftherUnMapthCertificateReActiveApp();
                            }
                            else
                            {
                                // Button action 3 for a failed reactivation, 12 for a user id that
                                // already exists, 8 for other activation failures; the alert
                                // itself shows resMessage as its title.
                                if (msg.what == 14)
                                    dialogButtonListener.setAction(3);
                                else
                                {
                                    if (status == AstStatus.USER_ID_ALREADY_EXISTS)
                                    {
                                        msg_text = methods.getLastActivity().getResources().getString(R.string.err_user_id_alreadyexists);
                                        dialogButtonListener.setAction(12);
                                    }
                                    else
                                    {
                                        if (APPMethods.bFromForgatPasswordLing)
                                            resMessage = R.string.app_not_reactivated;
                                        else if (APPMethods.bFromReActivateLing)
                                            resMessage = R.string.app_not_reactivated_reactive;
                                        else
                                            resMessage = R.string.app_not_activated;
                                        APPMethods.bFromReActivateLing = false;
                                        dialogButtonListener.setAction(8);
                                    }
                                }

                                APPMethods.iReActiationStatus = 2;

                                if (msg_text.contains("TAG_VERSION"))
                                {
                                    String tagName = "";
                                    if ((appConfigData.cfgCertificatePolicy == CertificatePolicy.software) || ((appConfigData.cfgCertificatePolicy == CertificatePolicy.both) && (appData.activeDevice == 0)))
                                        tagName = methods.getLastActivity().getResources().getString(R.string.app_name_software);
                                    else
                                        tagName = methods.getLastActivity().getResources().getString(R.string.app_name_hardware);
                                    msg_text = msg_text.replace("TAG_NAME", "(" + tagName + ")");
                                    msg_text = msg_text.replace("TAG_VERSION", appData.appVersion);
                                }

                                if(status == AstStatus.INVALID_STATE || status == AstStatus.INVALID_USER_ID)
                                {
                                    APPMethods.appStatus = 1;
                                }
                                else
                                    APPMethods.appStatus = 0;
                                MidAppDialogAlert.showAlert(resMessage, " ", status.ordinal() + 1400, 0, null, dialogButtonListener, true);
                            }
                        }
                    }
                }
                else if(appData.appState == MidAppConst.AppState.ACTIVATING_HARDWARE)
                {
                    if(status == AstStatus.OK)
                    {
                        // ACTIVATE_HARDWARE_FINISHED makes the dialog button either log in at once
                        // or restart, depending on useAutoLogin.
                        appData.appState = MidAppConst.AppState.ACTIVATE_HARDWARE_FINISHED;
                        showMessageDialog(R.string.app_activated_hardware);
                    }
                    else if (status == AstStatus.WRONG_CREDENTIALS)
                    {
                        appData.appMessageIsShown = true;
                        int status_message_id = getStatusMessage(status, msg.what);
                        String msg_text = methods.getLastActivity().getResources().getString(status_message_id);

                        methods.removeConnectingDlg();
                        MidAppDialogAlert.showAlert(R.string.app_not_activated_hardware, " " + msg_text, status.ordinal() + 1400, 0, null, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                            }
                        }, false);
                    }
                    else if (status == AstStatus.MISMATCHED_USER)
                    {
                        appData.appMessageIsShown = true;

                        methods.removeConnectingDlg();
                        MidAppDialogAlert.showAlert(R.string.err_mismatched_user, "", status.ordinal() + 1400, 0, null, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                            }
                        }, false);
                    }
                    else if (status == AstStatus.ACTIVATION_CODE_EXPIRED)
                    {
                        appData.appMessageIsShown = true;

                        methods.removeConnectingDlg();

                        // An expired code leaves the activation form usable: its OK and cancel
                        // buttons are re-enabled for another attempt.
                        methods.getLastActivity().findViewById(R.id.btn_init_hardware_activate_ok).setEnabled(true);
                        methods.getLastActivity().findViewById(R.id.btn_init_hardware_activate_cancel).setEnabled(true);

                        MidAppDialogAlert.showAlert(R.string.err_activation_number_expired, "", status.ordinal() + 1400, 0, null, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                            }
                        }, false);
                    }
                    else
                    {
                        appData.appMessageIsShown = true;
                        int status_message_id = getStatusMessage(status, msg.what);
                        String msg_text = methods.getLastActivity().getResources().getString(status_message_id);

                        // Any other hardware failure shows the status text but leaves the
                        // connecting dialog in place.
                        MidAppDialogAlert.showAlert(R.string.app_not_activated_hardware, msg_text, status.ordinal() + 1400, 0, null, false);
                    }
                }
				// should not happen
                else
				{
                    D.debug(4, appData.ID + "Wrong app state(" + appData.appState + "). Should not happen.", null);
				}
			}
		}
        catch (Exception e)
        {
			D.debug(4, appData.ID, e);
		}
	}
	
	/**
	 * Handles MESSAGE_LOGIN_BEGIN (what 3). After a PIN/PUK was set on the token it logs in on the
	 * hardware device; with a login-related screen on the stack it refreshes the user id list and
	 * may mark loginBegin; otherwise it fills the list and opens the main screen.
	 */
	protected void doLoginBegin(Message msg)
	{
		try
		{
            if (appData.appState == MidAppConst.AppState.SET_PIN_PUK_FINISHED)
            {
                // SET_PIN_PUK_FINISHED comes from doTransportPinEnd; mPin must hold the new PIN,
                // and the PIN repeat and both activation numbers are wiped after the call.
                appData.appSdkManager.sdkLogin(AstDeviceType.MIDENTITY, appData.mPin, null);

                appData.mPinReenter = "";
                appData.mActivationNumber = "";
                appData.mActivationHardwareNumber = "";
            }
			else if(methods.activityAvailable("LoginActivity") == true || methods.activityAvailable("WebViewActivity") == true || 
							methods.activityAvailable("MessageSignActivity") == true || methods.activityAvailable("QrLoginActivity") == true || methods.activityAvailable("RalriRixAndroid") == true)
			{
				methods.getLastActivity().getClass().getSimpleName().equals("RalriRixAndroid");
				Bundle bundle = msg.getData();
				// The SDK's USERID_LIST gets the request-activation menu entry appended as its
				// last item; a missing list makes add throw into the catch.
				appData.appUserIdList = bundle.getStringArrayList("USERID_LIST");
				appData.appUserIdList.add(methods.getLastActivity().getResources().getString(R.string.menu_request_activation));
				// Both policy with the hardware device active, outside a just-finished hardware
				// activation or a PIN unblock: inputs and dialogs are cleared and the app
				// restarted on MIDENTITY.
				if((appConfigData.cfgCertificatePolicy == CertificatePolicy.both) && appData.activeDevice == 1 && appData.appState != MidAppConst.AppState.ACTIVATE_HARDWARE_FINISHED && appData.appState != MidAppConst.AppState.UNBLOCK_PIN)
				{
					if(appData.appConnectingDlgTimer != null)
						appData.appConnectingDlgTimer.cancel();
					appData.mPinReenter = "";
					appData.mActivationNumber = "";
                    appData.mActivationHardwareNumber = "";
					methods.removeConnectingDlg();
					appData.changeView = true;
					
					appData.appDeviceType = AstDeviceType.MIDENTITY;
					methods.restartApp(false);
				}
				else if(!methods.getLastActivity().getClass().getSimpleName().equals("LoginActivity"))
				{
					loginBegin = true;
				}
			}
			else
			{
				Bundle bundle = msg.getData();
				if(bundle != null)
				{
					String device = bundle.getString("DEVICE");
					if(device.equals(AstDeviceType.VIRTUALDEVICE.name()))
						appData.appDeviceType = AstDeviceType.VIRTUALDEVICE;
					else
						appData.appDeviceType = AstDeviceType.MIDENTITY;

					// The main-screen intent is built first; the user id list gets the same
					// request-activation entry as above.
					Intent intent = new Intent(methods.getLastActivity(), RalriRixAndroid.class);
					appData.appUserIdList = bundle.getStringArrayList("USERID_LIST");
					appData.appUserIdList.add(methods.getLastActivity().getResources().getString(R.string.menu_request_activation));
					
					if(appData.appMessageIsShown == false)
					{
						// A login from the LOGIN state closes everything above the root before the
						// main screen opens; with 3 tracked activities it finishes indices 2 and
						// 1.
						if(appData.appState == MidAppConst.AppState.LOGIN)
						{
							for(int i = appData.appActivityList.size(); i > 1; i--)
							{
								appData.changeView = true;
								appData.appActivityList.get(i - 1).finish();
								methods.removeActivity(appData.appActivityList.get(i - 1));
							}
						}
						appData.changeView = true;

						appData.mPinReenter = "";
						appData.mActivationNumber = "";
                        appData.mActivationHardwareNumber = "";

						methods.removeConnectingDlg();
						methods.getLastActivity().startActivity(intent);
					}
					else if(!methods.getLastActivity().getClass().getSimpleName().equals("LoginActivity"))
					{
						// While a message is shown the main screen is not opened; loginBegin makes
						// the UNBLOCK_PIN dialog case open PinScreen without DISABLE_LOGIN.
						loginBegin = true;
					}
				}
			}
		}
		catch (Exception e)
		{
			D.debug(4, appData.ID, e);
		}
	}
	
	// Handles the result of a login reported by the SDK
	protected void doLoginEnd(android.os.Message msg) {
		try {

			// STATUS and DEVICE must be present; the status text id is resolved up front and used
			// only by the failure alerts.
			Bundle b = msg.getData();

			if (b != null) {
				AstStatus status = AstStatus.valueOf(b.getString("STATUS"));
				int id = getStatusMessage(status, msg.what);
				
				String type = b.getString("DEVICE");
				if (type.equals(AstDeviceType.VIRTUALDEVICE.name())) {
					appData.appDeviceType = AstDeviceType.VIRTUALDEVICE;
				} else
					appData.appDeviceType = AstDeviceType.MIDENTITY;

				if (appData.appDeviceType == AstDeviceType.VIRTUALDEVICE) {
					D.debug(1, appData.ID+ "Login end status: " + status, null);
				} 
				
				// A login the user cancelled while connecting is only logged; nothing else
				// changes.
				if (!appData.appConnectionCancelled) {
					
					// OK and UPDATE_AVAILABLE both count as logged in: notification 0 is
					// cancelled, inputs reset, LOGGED_IN set, and loggedInStatus/activeDevice
					// become 1/0 for the virtual device and 2/1 for hardware.
					if (status == AstStatus.OK || status == AstStatus.UPDATE_AVAILABLE) {
						NotificationManager nMgr = (NotificationManager)methods.getLastActivity().getSystemService(Context.NOTIFICATION_SERVICE);
						nMgr.cancel(0);
						// get login OTP for Web-Portal usage
						String loginOTP = b.getString("LOGIN_OTP");
						// LOGIN_OTP is appended to the web portal URL further down.
						appData.appTask = null;
						methods.resetInputappData();
										
						appData.appState = MidAppConst.AppState.LOGGED_IN;
							
						if (appData.appDeviceType == AstDeviceType.VIRTUALDEVICE) {
							appData.loggedInStatus = 1;
							appData.activeDevice = 0;
						} else {
							appData.loggedInStatus = 2;
							appData.activeDevice = 1;
						}
								
						boolean changingName = false;
							
						// Check if Device Name is set
						if ((appConfigData.cfgCertificatePolicy == CertificatePolicy.both) && (appData.activeDevice == 1)) {
						
							// Both policy, hardware login: a missing hardware device name starts a
							// property request and CHANGING_DEVICE_NAME unless an update is
							// pending; a known name or a disabled name feature registers push
							// notifications instead.
							if (appConfigData.mUseDeviceNameHardware && appData.mHardwareDeviceName.equals("")) {
								
								if (status != AstStatus.UPDATE_AVAILABLE) {
									appData.appSdkManager.sdkDoGetPropertyRequest();
									appData.appState = MidAppConst.AppState.CHANGING_DEVICE_NAME;
									changingName = true;
								}
							} else if (!appConfigData.mUseDeviceNameHardware || !appData.mHardwareDeviceName.equals("")) {
								if (appConfigData.mUsePushNotification) {
									registerPushNotification();
								}
							} 
						
							// Check for available update
							if(status == AstStatus.OK) {
								// Plain OK with no naming in progress: the stack is unwound to the
								// first web, message-sign or QR screen, queueing is turned off and
								// queued callbacks run before the early return.
								if (!changingName) {
									
									appData.loggedInStatus = 2;
									
									// Close the activities stacked above the web view, message sign or QR login screens
									boolean findSameActivity = false;
									
									for(int i=appData.appActivityList.size()-1;i>=0;i--) {
										String activityName = appData.appActivityList.get(i).getClass().getSimpleName();
										
										if(activityName.equals("WebViewActivity") || activityName.equals("MessageSignActivity") || activityName.equals("QrLoginActivity") || findSameActivity) {
											findSameActivity = true;
										}	else {
											appData.appActivityList.get(i).finish();
											methods.removeActivity(appData.appActivityList.get(i));
										}
									}
									
									// .. and process fetched messages
									appData.activeDevice = 0;
									// activeDevice returns to 0 before the queue runs, while
									// loggedInStatus stays 2.
									appData.queueCallbacks = false;
									
									if (!appData.messageQueue.isEmpty()) {
										methods.runMessageQueue();
									}
									
									return;

								}
							} else if (status == AstStatus.UPDATE_AVAILABLE) {
								// An update on the hardware login only sets the UPDATE task.
								appData.appTask = MidAppConst.AppTask.UPDATE;
							} else if (status != AstStatus.UPDATE_NECESSARY) {
								if (status == AstStatus.REGISTER_APP) {
									appData.appState = MidAppConst.AppState.APP_REGISTRATION_HARDWARE;
									appData.appTask = MidAppConst.AppTask.APP_REGISTRATION_HARDWARE;
									appData.changeView = true;
								} else {
									int retries = b.getInt("RETRY_COUNTER");
									String errorMsg = methods.getLastActivity().getResources().getString(id);

									if (status == AstStatus.WRONG_CREDENTIALS) {
										if (retries > 0)
											errorMsg += "\n" + methods.getLastActivity().getResources().getString(R.string.err_retries)+ " " + retries;
										else
											errorMsg += "\n" + methods.getLastActivity().getResources().getString(R.string.err_max_retries);
									} else if (status == AstStatus.INVALID_PIN) {
										if (retries > 0)
											errorMsg += "\n" + methods.getLastActivity().getResources().getString(R.string.err_retries)+ " " + retries;
										else
											errorMsg += "\n" + methods.getLastActivity().getResources().getString(R.string.err_max_retries);
									}

									if (status == AstStatus.UNKNOWN_CERTIFICATE) {
										MidAppDialogAlert.showAlert(R.string.err_unmapped_certificate, "", status.ordinal()+1000, 0, null, btnListenerUnmappedCertificate, false);
									} else {
										dialogButtonListener.setAction(2);
										methods.removeConnectingDlg();
										MidAppDialogAlert.showAlert(R.string.app_not_logged_in, errorMsg, status.ordinal()+1000, 0, null, dialogButtonListener, true);
									}
								}
							}
						} else {
							// Set name of mobile device
							if ((appConfigData.cfgCertificatePolicy == CertificatePolicy.software)||((appConfigData.cfgCertificatePolicy == CertificatePolicy.both)&&(appData.activeDevice == 0))) {
								// Single-device policy, or the virtual device under both: the
								// device name of the active device is fetched when missing,
								// otherwise push registration runs, with the same update rule as
								// above.
								if (appConfigData.mUseDeviceNameSoftware && appData.mSoftwareDeviceName.equals("")) {
									if (status != AstStatus.UPDATE_AVAILABLE) {
										appData.appSdkManager.sdkDoGetPropertyRequest();
										appData.appState = MidAppConst.AppState.CHANGING_DEVICE_NAME;
										changingName = true;
									}
								} else if (!appConfigData.mUseDeviceNameSoftware || !appData.mSoftwareDeviceName.equals("")) {
									if (appConfigData.mUsePushNotification) {
										registerPushNotification();
									}
								}
							} else {
								if (appConfigData.mUseDeviceNameHardware && appData.mHardwareDeviceName.equals("")) {
									if (status != AstStatus.UPDATE_AVAILABLE) {
										appData.appSdkManager.sdkDoGetPropertyRequest();
										appData.appState = MidAppConst.AppState.CHANGING_DEVICE_NAME;
										changingName = true;
									}
									
								} else if (!appConfigData.mUseDeviceNameHardware || !appData.mHardwareDeviceName.equals("")) {
									if (appConfigData.mUsePushNotification) {
										registerPushNotification();
									}
								}
							}
							
							String defaultLoginPage = methods.getDefaultLoginPage();
							// PinScreen.type holds a view id; when it is the btnmobilbank id, the
							// portal screen opens with the OTP appended to cfgWebPortalUrl and
							// also passed as LOGIN_OTP.
							if (PinScreen.type == R.id.btnmobilbank) {
								
								MobilBankPhoneGap.url =  appConfigData.cfgWebPortalUrl + loginOTP;
								Intent intent = new Intent(methods.getLastActivity(), MobilBankPhoneGap.class);
								intent.putExtra("LOGIN_OTP", loginOTP);
								
								if (status == AstStatus.OK) {
									// The portal opens plainly when it is the default page and no
									// naming runs; otherwise activityVisibility is cleared and the
									// intent carries DEVICE_NAME or DEFAULT_PAGE.
									if (!changingName && defaultLoginPage.equals(methods.getLastActivity().getString(R.string.menu_web_view))) {
										methods.getLastActivity().startActivity(intent);
									} else {
										appData.activityVisibility = false;
										
										if (changingName)
											intent.putExtra("DEVICE_NAME", true);
										else
											intent.putExtra("DEFAULT_PAGE", defaultLoginPage);
										
										methods.getLastActivity().startActivity(intent);
									}
								} else if (status == AstStatus.UPDATE_AVAILABLE) {
									appData.activityVisibility = false;
									intent.putExtra("UPDATE_AVAILABLE", true); 
									methods.getLastActivity().startActivity(intent);
								}
							} 
							
							else if (!changingName && status == AstStatus.OK) {
								// Other logins open MessageSignActivity directly when the status
								// is OK and no naming runs; an available update only sets the
								// UPDATE task.
								Intent intent = new Intent(methods.getLastActivity(), MessageSignActivity.class);
								methods.getLastActivity().startActivity(intent);
								
							} else if (status == AstStatus.UPDATE_AVAILABLE) {
								appData.appTask = MidAppConst.AppTask.UPDATE;
							}
						}
					} else if (status != AstStatus.UPDATE_NECESSARY) {
						// Failure paths: ACTIVATE_CERTIFICATE switches to hardware activation with
						// the device name cleared, REGISTER_APP to hardware app registration.
						if (status == AstStatus.ACTIVATE_CERTIFICATE) {
							appData.appState = MidAppConst.AppState.ACTIVATING_HARDWARE;
							appData.appTask = MidAppConst.AppTask.ACTIVATE_HARDWARE;
							appData.mHardwareDeviceName = "";
							appData.changeView = true;
						} else if (status == AstStatus.REGISTER_APP) {
							appData.appState = MidAppConst.AppState.APP_REGISTRATION_HARDWARE;
							appData.appTask = MidAppConst.AppTask.APP_REGISTRATION_HARDWARE;
							appData.changeView = true;
						} else {
							if (appData.appConnectingDlgTimer != null)
								appData.appConnectingDlgTimer.cancel();

							// For WRONG_CREDENTIALS and INVALID_PIN the retry information is
							// appended straight after the status text, e.g. the wrong-PIN text
							// followed by the retries text and 2.
							int retries = b.getInt("RETRY_COUNTER");
							String errorMsg = methods.getLastActivity().getResources().getString(id);

							if (status == AstStatus.WRONG_CREDENTIALS) {
								if (retries > 0)
									errorMsg += methods.getLastActivity().getResources().getString(R.string.err_retries)+ " " + retries;
								else
									errorMsg += methods.getLastActivity().getResources().getString(R.string.err_max_retries);
							} else if (status == AstStatus.INVALID_PIN) {
								if (retries > 0)
									errorMsg += methods.getLastActivity().getResources().getString(R.string.err_retries)+ " " + retries;
								else
									errorMsg += methods.getLastActivity().getResources().getString(R.string.err_max_retries);
							}

							// Worked example: RETRY_DELAY 7200 is over 3600, so the first
							// time_retry_delay entry and 7200/3600 = 2 replace %t and %z; 90 gives
							// the second entry and 1 (integer division); 60 is not over 60 and
							// stays 60 with the third entry.
							if (status == AstStatus.TEMPORARY_LOCKED) {
								String valueType = "";
								int retryDelay = b.getInt("RETRY_DELAY");
								String msgTemp = methods.getLastActivity().getResources().getString(R.string.err_retries_delay);
								String[] delayTypeArray = methods.getLastActivity().getResources().getStringArray(R.array.time_retry_delay);
								if (retryDelay > 3600) {
									valueType = delayTypeArray[0];
									retryDelay = retryDelay / 3600;
								} else if (retryDelay > 60) {
									valueType = delayTypeArray[1];
									retryDelay = retryDelay / 60;
								} else {
									valueType = delayTypeArray[2];
								}

								dialogButtonListener.setAction(2);
								methods.removeConnectingDlg();
								msgTemp = msgTemp.replace("%z", retryDelay+"");
								msgTemp = msgTemp.replace("%t", valueType);

								// The locked alert shows the retries line followed by the delay
								// text; retries is 0 when the key is missing.
								String lockedMsg = methods.getLastActivity().getResources().getString(R.string.err_retries)+ " " + retries + "\n" +msgTemp;
								MidAppDialogAlert.showAlert(R.string.app_not_logged_in, lockedMsg, status.ordinal()+1000, 0, null, dialogButtonListener, true);

							} else if (status == AstStatus.UNKNOWN_CERTIFICATE) {
								MidAppDialogAlert.showAlert(R.string.err_unmapped_certificate, "", status.ordinal()+1000, 0, null, btnListenerUnmappedCertificate, false);

							} else {
								dialogButtonListener.setAction(2);
								methods.removeConnectingDlg();
								MidAppDialogAlert.showAlert(R.string.app_not_logged_in, " " + errorMsg , status.ordinal()+1000, 0, null, dialogButtonListener, true);
							}
						}
					}
				} else {
					D.debug(1, appData.ID+ "Connection was cancelled", null);
				}
			}
		} catch (Exception e) {
			D.debug(4, appData.ID, e);
		}
	}
	
	/*************** Create an alert dialog message *****************/
	private void showMessageDialog(int id) {

		// Shows a non-cancelable themed alert whose only button, next, runs btnListenerDialog;
		// callers set appState first because that listener branches on it. changeView is cleared
		// and the connecting dialog removed before the alert appears.
		try {
			appData.appMessageIsShown = true;
			appData.changeView = false;
						
			methods.removeConnectingDlg();
			
			D.debug(1, appData.ID+"showDlg on Activity: "+ methods.getLastActivity().getClass().getSimpleName(), null);
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(methods.getLastActivity(), R.style.MidAppProgress));

			// The text is padded with one newline above and below.
			String msg = "\n" + methods.getLastActivity().getString(id) + "\n";
			builder.setMessage(msg);
			builder.setPositiveButton(R.string.next,
					btnListenerDialog);
			builder.setCancelable(false);

			AlertDialog dlg = builder.create();
			dlg.show();

		} catch (Exception e) {

			D.debug(4, appData.ID, e);
		}

		// Re-arms btnListenerDialog for this dialog, even when building it failed, and sets
		// appMessageIsShown again after the catch.
		btnMessageClicked = false;
		appData.appMessageIsShown = true;
	}
	
	/*************** Create a Progress Dialog *******************************************/
	
	private void showConnectionLostDialog(int id) {

		// Spinner dialog with the connection-lost text, kept in appProgressDlg so that RECONNECTED
		// in doServerConnection, or doAlert, can dismiss it; the user cannot cancel it.
		try {
			appData.appMessageIsShown = true;
			
			D.debug(1, appData.ID+"showConnectionLostDilog on Activity: "+ methods.getLastActivity().getClass().getSimpleName(), null);
			String msg = "\n" + methods.getLastActivity().getString(id) + "\n";

			appData.appProgressDlg = new ProgressDialog(methods.getLastActivity(), R.style.MidAppProgress);
			appData.appProgressDlg.setMessage(msg);
			appData.appProgressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			appData.appProgressDlg.setCancelable(false);
			appData.appProgressDlg.show();
			
		} catch (Exception e) {

			D.debug(4, appData.ID, e);
		}

	}
	
	/**
	 * Pops the head of the sorted queue and opens the matching screen, with the same rules as the
	 * PIN-changed cases of btnListenerDialog. Queueing is switched off first; an empty queue does
	 * nothing else.
	 */
	private void messageAvailable() {
		appData.queueCallbacks = false;

		if (!appData.messageQueue.isEmpty()) {
			Bundle b = appData.messageQueue.get(0);
			appData.messageQueue.remove(0);
			
			String type = b.getString("DEVICE");
			
			if (type != null) {
				if (type.equals(AstDeviceType.VIRTUALDEVICE.name())) {
					appData.activeDevice = 0;
					appData.appDeviceType = AstDeviceType.VIRTUALDEVICE;
				} else {
					appData.activeDevice = 1;
					appData.appDeviceType = AstDeviceType.MIDENTITY;
				}
			} else {
				appData.appDeviceType = AstDeviceType.MIDENTITY;
				appData.activeDevice = 1;
			}
			
			// Priorities 1 and 2 lead to the PIN or transaction screens, 3 and 4 to display
			// messages; an entry with another priority is removed without opening a screen.
			final int messageType = b.getInt("QUEUE_PRIORITY");
			final int queType = b.getInt("QUEUE_TYPE");
			
			if (messageType == 1
					|| messageType == 2) {
				int confirmationType = b.getInt("CONFIRMATION_TYPE");
				if(confirmationType == 0 && type != null && queType == 1) {
					
					appData.changeView = true;
		            
					Intent intent = new Intent(methods.getLastActivity(), MobileSignatureActivationStep1.class);
					methods.getLastActivity().startActivity(intent);
					appData.appState = MidAppConst.AppState.LOGGED_IN;
				} else  if (type == null) {
					appData.mConfirmationType = AstConfirmationType.HARDWARE_CONFIRMATION.getKey();
					appData.changeView = true;
					
					Intent intent = new Intent(methods.getLastActivity(), TransactionActivity.class);
					methods.getLastActivity().startActivity(intent);
				} else {
					appData.appDisplayData = b.getString("DISPLAY_DATA");
					appData.mConfirmationType = b.getInt("CONFIRMATION_TYPE");

					D.debug(1, appData.ID
									+ "Display Data: '" + appData.appDisplayData
									+ "'", null);
					try {
						appData.changeView = true;
						Intent intent = new Intent(methods.getLastActivity(), TransactionActivity.class);
						methods.getLastActivity().startActivity(intent);
					} catch (Exception e) {
						D.debug(4, appData.ID, e);
					}
				}

			} else if (messageType == 3
					|| messageType == 4) {
				
				if(type == null) {
					appData.mConfirmationType = AstConfirmationType.HARDWARE_CONFIRMATION.getKey();
					appData.changeView = true;
					appData.appState = MidAppConst.AppState.HARDWARE_DISPLAY_MESSAGE;
					
					Intent intent = new Intent(methods.getLastActivity(), TransactionActivity.class);
					methods.getLastActivity().startActivity(intent);
				} else {
					appData.appDeviceType = AstDeviceType.valueOf(b.getString("DEVICE"));
					String message_data = b.getString("DISPLAY_DATA");
					String message_type = b.getString("MESSAGE_TYPE");
					
					Intent intent = new Intent(methods.getLastActivity(), DisplayMessageActivity.class);
					intent.putExtra("DISPLAY_DATA", message_data);
					intent.putExtra("MESSAGE_TYPE", message_type);
					
					D.debug(1, appData.ID + "Display Data: '" + message_data + "'", null);
					
					appData.changeView = true;
					methods.getLastActivity().startActivity(intent);
					
				}
			}
		}
	}

	/**
	 * The argument "what" only changes the text for WRONG_CREDENTIALS. A value
	 * of 2 selects credentials, 14 selects the activation number, and any other value selects the
	 * wrong-PIN text.
	 */
	private int getStatusMessage(AstStatus status, int what) {
		
		switch (status) {
		case OK:
			return R.string.empty_string;
		case UPDATE_AVAILABLE:
			return R.string.update_available;
		case UNKNOWN_CERTIFICATE:
			return R.string.err_unmapped_certificate;
		case INVALID_PIN:
			return R.string.err_wrong_pin;
		case INVALID_NEW_PIN_FORMAT:
			return R.string.err_invalid_new_pin_format;
		case WRONG_CREDENTIALS:
			// Example: WRONG_CREDENTIALS reported by doLoginEnd (what 4) falls to the default
			// branch and yields the wrong-PIN text.
			switch(what) {
				case 2:
					return R.string.err_wrong_credentials;
				case 14:
					return R.string.err_wrong_activation_number;
				default:
					return R.string.err_wrong_pin;
			}
		case LOCKED_USER:
			return R.string.err_locked_user;
		case LOCKED_CERTIFICATE:
			return R.string.err_locked;
		case UNKNOWN_VERSION:
			return R.string.err_unknown_version;
		case UNKNOWN_CLIENT_TYPE:
			return R.string.err_unknown_client_type;
		case UPDATE_NECESSARY:
			return R.string.err_update_necessary;
		case ACTIVATION_CODE_EXPIRED:
			return R.string.err_activation_number_expired;
		
		case INTERNAL_ERROR:
		
		// INTERNAL_ERROR and unlisted statuses get the internal error text, except the two ordinal
		// positions checked below.
		default:
			// the statuses at positions 4 and 5 of AstStatus carry no message either
			if (status.ordinal() == 4 || status.ordinal() == 5)
				return R.string.empty_string;
			return R.string.err_internal_error;
		}
	}

	/**
	 * Handles MESSAGE_TRANSACTION_BEGIN (what 5). The bundle is tagged priority 2, type 2 and
	 * either opens TransactionActivity with request code 1 or goes into messageQueue.
	 */
	protected void doTransactionBegin(Message msg)
	{

		try
		{
			// && binds tighter than ||: with any policy other than both the direct path is taken;
			// with both, only when queueing is off and no message is shown.
			if (!appData.queueCallbacks && !appData.appMessageIsShown
					|| appConfigData.cfgCertificatePolicy != CertificatePolicy.both)
			{
				Bundle bundle = msg.getData();
				bundle.putInt("QUEUE_PRIORITY", 2);
				bundle.putInt("QUEUE_TYPE", 2);
				appData.messageBundle = bundle;
				// Even on the direct path the request is only queued, without a notification,
				// while the device name setting failed or a message is shown.
				if (appData.appState != MidAppConst.AppState.DEVICE_NAME_FAILED && !appData.appMessageIsShown)
	    		{
					appData.appDeviceType = AstDeviceType.valueOf(bundle.getString("DEVICE"));
					appData.appDisplayData = bundle.getString("DISPLAY_DATA");
					appData.mConfirmationType = bundle.getInt("CONFIRMATION_TYPE");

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
				// Queued path: the bundle becomes messageBundle and its text appDisplayData at
				// once, then the queue is re-sorted and a notification shown.
				appData.messageBundle = msg.getData();
	    		appData.requestCancelled = false;

	    		Bundle bundle = msg.getData();
	    		bundle.putInt("QUEUE_PRIORITY", 2);
	    		bundle.putInt("QUEUE_TYPE", 2);
	    		appData.appDisplayData = bundle.getString("DISPLAY_DATA");
	    		appData.messageQueue.add(bundle);

    			Log.d("QUEUE", "transaction added to queue.\n" + appData.appDisplayData);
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
		catch (Exception ex)
		{
			D.debug(4, appData.ID, ex);
		}
	}

	/**
	 * Handles MESSAGE_TRANSACTION_END (what 6): closes TransactionActivity with result 10 when it
	 * is on top and releases appMessageIsShown; on any other screen nothing happens.
	 */
	protected void doTransactionEnd()
	{
		if (methods.getLastActivity().getClass().getSimpleName().equals("TransactionActivity"))
    	{
    		methods.getLastActivity().setResult(10);
    		methods.getLastActivity().finish();
    		methods.removeActivity(methods.getLastActivity());
    		appData.appMessageIsShown = false;
    	}
	}

	/**
	 * Handles MESSAGE_TRANSACTION_HARDWARE_BEGIN (what 11), which carries no data: a new empty
	 * bundle tagged priority 1, type 2 is used for the request and becomes messageBundle only when
	 * none is stored.
	 */
	protected void doHardwareTransactionBegin()
	{
		if (!appData.queueCallbacks && !appData.appMessageIsShown
				|| appConfigData.cfgCertificatePolicy != CertificatePolicy.both)
		{
			// It has no DEVICE key, which the queue consumers read as a hardware request needing
			// hardware confirmation.
			Bundle bundle = new Bundle();
			if ( appData.messageBundle == null)
    		{
    			appData.messageBundle = bundle;
    		}

			bundle.putInt("QUEUE_PRIORITY", 1);
			bundle.putInt("QUEUE_TYPE", 2);
			if (appData.appState != MidAppConst.AppState.DEVICE_NAME_FAILED && !appData.appMessageIsShown)
    		{
	    		// The direct path opens TransactionActivity for the token with
	    		// HARDWARE_CONFIRMATION and activeDevice 1.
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

	/**
	 * Handles MESSAGE_TRANSACTION_HARDWARE_END (what 12): closes the PIN or transaction screen
	 * with result 10 when it is on top for activeDevice 1; otherwise the head of the queue is
	 * removed.
	 */
	protected void doHardwareTransactionEnd()
	{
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
				appData.messageQueue.remove(0);
				if (!appData.messageQueue.isEmpty())
        		{
					// cancelTransaction makes the next doTransactionBlockEnd skip runMessageQueue;
					// the notification counter shows the new size unless the idle view is on top.
					cancelTransaction = true;

					if (appConfigData.cfgCertificatePolicy == CertificatePolicy.both
							&& !methods.getLastActivity().getClass().getSimpleName().equals(appConfigData.idleView))
					{
        				TextView counter = (TextView)methods.getLastActivity().findViewById(R.id.notification_count);
	            	    counter.setText(new StringBuilder().append(appData.messageQueue.size()).toString());
        			}
        		}
				else
        		{
					methods.hideNotification();
        		}
			}
		}
	}

	/**
	 * Handles MESSAGE_TRANSACTION_BLOCK_BEGIN (what 37): records the start time and TIMEOUT for
	 * the reported device and starts a Timer that ticks at once and then every 1000 ms.
	 */
	protected void doTransactionBlockBegin(Message msg)
	{
		Bundle bundle = msg.getData();
    	if (bundle != null)
    	{
    		AstDeviceType device = AstDeviceType.valueOf(bundle.getString("DEVICE"));
    		if (device == AstDeviceType.VIRTUALDEVICE)
    		{
	    		// TIMEOUT is taken as seconds, since the counters multiply it by 1000; a missing
	    		// key gives 0, so the first tick already counts as expired.
	    		appData.appTransactionTime = bundle.getInt("TIMEOUT");
				appTransactionStartTime = System.currentTimeMillis();
				appData.appTransactionTimer = new Timer();
				TimerTask transactionTimeoutTask = new TimerTask() {
					public void run() {
						appTimerTransactionCounter();
					}
				};
				// Initial delay 0 and period 1000 ms; the timer is stopped through
				// cancelTransactionTimer by doTransactionBlockEnd or by the counter itself once
				// time is up.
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

	/**
	 * Called on the Timer's background thread; views may only be changed on the UI thread, so the
	 * tick is posted through the current top activity.
	 */
	protected void appTimerTransactionCounter()
	{
		methods.getLastActivity().runOnUiThread(appTransactionTimeoutCounter);
	}

	protected void hardwareTimerTransactionCounter()
	{
		methods.getLastActivity().runOnUiThread(hardwareTransactionTimeoutCounter);
	}

	/**
	 * Handles MESSAGE_TRANSACTION_BLOCK_END (what 38): stops the device's countdown and runs the
	 * message queue, unless a timeout or a hardware end already handled the queue, in which case
	 * the one-shot cancelTransaction flag is just cleared.
	 */
	protected void doTransactionBlockEnd(Message msg)
	{
		Bundle bundle = msg.getData();
		// A missing bundle or DEVICE throws here and handleMessage's catch logs it.
		AstDeviceType device = AstDeviceType.valueOf(bundle.getString("DEVICE"));
		if (device == AstDeviceType.VIRTUALDEVICE)
		{
			methods.cancelTransactionTimer(AstDeviceType.VIRTUALDEVICE);
		}
		else
		{
			methods.cancelTransactionTimer(AstDeviceType.MIDENTITY);
		}

		if (!cancelTransaction)
		{
			methods.runMessageQueue();
		}
		else
		{
			cancelTransaction = false;
		}
	}

	/**
	 * Handles MESSAGE_DISPLAY_MESSAGE (what 13): priority 4 for the virtual device, 3 for
	 * hardware, type 3. The direct path opens DisplayMessageActivity for result 1 with
	 * DISPLAY_DATA and MESSAGE_TYPE extras unless a request was cancelled, a message is already
	 * displayed or a dialog is up; then it is queued.
	 */
	protected void doDisplayMessage(Message msg)
	{
		try
		{
			if (!appData.queueCallbacks && !appData.appMessageIsShown
					|| appConfigData.cfgCertificatePolicy != CertificatePolicy.both)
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

    			appData.messageBundle = bundle;

    			if (appData.appState != MidAppConst.AppState.DEVICE_NAME_FAILED && !appData.requestCancelled
    	    			&& !methods.getLastActivity().getClass().getSimpleName().equals("DisplayMessageActivity")
    	    			&& !appData.appMessageIsShown)
    	    	{
    	    		// APP_DISPLAY_MESSAGE keeps doInfoHardwareDisplayMessageEnd from closing the
    	    		// confirmation screen.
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

	/**
	 * Handles MESSAGE_APP_EXIT (what 32): finishes every tracked activity that is not already
	 * finishing, newest first, then ends the process with REASON as exit status, 0 without a
	 * bundle or after an error.
	 */
	protected void doAppExit(Message msg)
	{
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

		for (int i = appData.appActivityList.size() - 1; i >= 0 ; i--)
    	{
			// Activities already finishing are skipped so finish is not called on them again.
			if (!appData.appActivityList.get(i).isFinishing())
			{
				appData.appActivityList.get(i).finish();
			}
    	}

		// The process ends right after the finish calls, without waiting for the activities to be
		// torn down.
		System.exit(reason);
	}

	/**
	 * Handles MESSAGE_EXIT (what 21): after the connecting timer is cancelled, a pending appInit
	 * wins over a pending logout restart. Each flag is cleared before it is acted on, so a
	 * repeated exit message does not run the same step twice.
	 */
	protected void doExit()
	{
		cancelConnectingDlgTimer();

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

	/**
	 * Handles MESSAGE_ON_PROPERTY_AVAILABLE (what 22): logs context, key and data, stores the
	 * hardware version bytes, serial number or device name by key, and sets changeView when the
	 * system context reports an unsupported host device.
	 */
	protected void doPropertyAvailable(Message msg)
	{
		try
		{
			Bundle bundle = msg.getData();
    	    if (bundle != null)
    	    {
    	    	Log.d("CONTEXT", bundle.getString("AST_CONTEXT_TYPE"));
    	    	Log.d("KEY", bundle.getString("AST_PROPERTY_KEY"));
    	    	if (bundle.getByteArray("AST_PROPERTY_DATA") != null)
    	    	{
    	    		// new String(byte[]) decodes with the platform default charset, UTF-8 on
    	    		// Android.
    	    		Log.d("NAME", new String(bundle.getByteArray("AST_PROPERTY_DATA")));
    	    	}

    	    	// AST_PROPERTY_KEY and AST_CONTEXT_TYPE must be present: the equals calls throw on
    	    	// null and the catch only logs it.
    	    	if (bundle.getString("AST_PROPERTY_KEY").equals("DEVICE_HARDWARE_VERSION"))
    	    	{
    	    		appData.hardwareVersionNumber = bundle.getByteArray("AST_PROPERTY_DATA");
    	    	}

    	    	if (bundle.getString("AST_PROPERTY_KEY").equals("DEVICE_SERIAL_NUMBER"))
    	    	{
    	    		appData.mHardwareSerialNumber = new String(bundle.getByteArray("AST_PROPERTY_DATA"));
    	    	}

    	    	if (bundle.getString("AST_PROPERTY_KEY").equals("LOCAL_KS_DEVICE_NAME"))
    	    	{
	    	    	// The name goes to the software slot only for context VIRTUAL_DEVICE; any
	    	    	// other context fills the hardware name.
	    	    	if (bundle.getString("AST_CONTEXT_TYPE").equals("VIRTUAL_DEVICE"))
    	    		{
						appData.mSoftwareDeviceName = new String(bundle.getByteArray("AST_PROPERTY_DATA"));
    	    		}
        	    	else
        	    	{
        	    		appData.mHardwareDeviceName = new String(bundle.getByteArray("AST_PROPERTY_DATA"));
        	    	}
    	    	}

    	    	// The bundle carries enum names as strings, so they are compared with name().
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

	/**
	 * Handles MESSAGE_GET_PROPERTY_BEGIN (what 23): on OK asks the SDK for KS.DeviceName on the
	 * reported device; otherwise suppresses the next report alert and removes the connecting
	 * dialog.
	 */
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

	/**
	 * Handles MESSAGE_GET_PROPERTY_END (what 24). A missing name triggers a set-property request,
	 * continued in doSetPropertyBegin; a returned name is stored for its device and shown in the
	 * about view, and under the both policy a virtual-device result is followed by a hardware
	 * query when the hardware login is active.
	 */
	protected void doGetPropertyEnd(Message msg)
	{
		try
    	{
            if (appData.appConnectingDlgTimer != null)
			{
            	appData.appConnectingDlgTimer.cancel();
			}

            methods.removeConnectingDlg();

    		Bundle bundle = msg.getData();
    	    if (bundle != null)
    	    {
    	    	AstStatus status = AstStatus.valueOf(bundle.getString("STATUS"));

    	    	if (status == AstStatus.PROPERTY_NOT_EXISTS)
    	    	{
    	    		appData.appSdkManager.sdkDoSetPropertyRequest();
    	    	}
    	    	else
    	    	{
    	    		// The current activity is made visible again before the name is processed.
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

    	    				// Both-policy chain: the virtual name comes first; with loggedInStatus
    	    				// 2 the hardware name is requested next, and the hardware result ends
    	    				// in LOGGED_IN with the device type set back to virtual.
    	    				if (AstDeviceType.valueOf(deviceType) == AstDeviceType.MIDENTITY)
    	    				{
    	    					methods.removeConnectingDlg();
               					appData.appState = MidAppConst.AppState.LOGGED_IN;
               					appData.appDeviceType = AstDeviceType.VIRTUALDEVICE;
    	    				}
    	    				else
    	    				{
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

	/**
	 * Handles MESSAGE_SET_PROPERTY_BEGIN (what 25). AppData.setPropertyMod tells which write is
	 * pending: "qrcode" sends the scanned nonce, "pushNotification" sends the GCM token, and any
	 * other value is the device-name flow, which only updates the screens here.
	 */
	protected void doSetPropertyBegin(Message msg) {
		try {
			Bundle bundle = msg.getData();
			if (null != bundle) {
				AstStatus status = AstStatus.valueOf(bundle.getString("STATUS"));
				// setPropertyMod must not be null, since equals is called on it directly.
				if (AppData.INSTANCE.setPropertyMod.equals("qrcode")) {
					if (status == AstStatus.OK) {
						Log.d("QR-Mode", "Sent data: " + AppData.INSTANCE.qrCode);
						AppData.INSTANCE.appSdkManager.sdkDoSetProperty("KS.qrcodeNonce", AppData.INSTANCE.qrCode);
					} else {
						// Set status was not valid
						reportCancelled = true;
						MidAppDialogAlert.showAlert(R.string.err_invalid_state, null, 0, 0, null, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}, false);
					}
				} else if (AppData.INSTANCE.setPropertyMod.equals("pushNotification")) {
					// Send registration id (push notification token) to SDK
					Log.d("PN-Mode", "Sent data: " + "GCM:" + AppData.INSTANCE.pushNotification);
					if (status == AstStatus.OK) {
						// The token is sent with a GCM: prefix, e.g. a registration id abc is
						// written as GCM:abc.
						AppData.INSTANCE.appSdkManager.sdkDoSetProperty("KS.pushNotificationToken", "GCM:" + AppData.INSTANCE.pushNotification);
					} else {
						reportCancelled = true;
						MidAppDialogAlert.showAlert(R.string.err_invalid_state, null, 0, 0, null, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}, false);
					}
				} else {
					Log.d("DN-Mode", "");
					if (status == AstStatus.OK) {
						// Device-name flow: on DeviceNameActivity its confirm button is
						// re-enabled; otherwise, when UpdateActivity is anywhere on the stack, the
						// top screen is finished.
						if (methods.getLastActivity().getClass().getSimpleName().equals("DeviceNameActivity")) {
							methods.getLastActivity().findViewById(R.id.btn_init_device_name).setEnabled(true);
						} else if (methods.activityAvailable("UpdateActivity")) {
							methods.getLastActivity().finish();
							methods.removeActivity(methods.getLastActivity());
						}
					} else {
						D.debug(1, "SET_PROPERTY_BEGIN status: " + status, null);
						reportCancelled = true;
						AppData.INSTANCE.requestCancelled = false;
					}
				}
			}
		} catch (Exception e) {
			D.debug(4, AppData.INSTANCE.ID, e);
		}
	}

	/**
	 * Handles MESSAGE_SET_PROPERTY_END (what 26) for the same three modes; the QR and push
	 * branches reset setPropertyMod to "" so the next write falls to the device-name flow.
	 */
	protected void doSetPropertyEnd(Message msg) {
		try {
			if (AppData.INSTANCE.setPropertyMod.equals("qrcode")) {
				// set qr-property finished
				Log.d("FIN", "set qr-property finished");
				AppData.INSTANCE.setPropertyMod = "";

				Bundle bundle = msg.getData();
				if (null != bundle) {
					AstStatus status = AstStatus.valueOf(bundle.getString("STATUS"));
					// Only NEGATIVE gets an alert, with the listener set through
					// setOnDialogClickListener; other statuses end silently.
					if (status == AstStatus.NEGATIVE) {
						// QR code was rejected
						MidAppDialogAlert.showAlert(R.string.err_wrong_qr_code, null, 115, 0, null, qrCodeDialogOnClickListener, false);
					}
				}
			} else if (AppData.INSTANCE.setPropertyMod.equals("pushNotification")) {
				// set pn-property finished
				Log.d("FIN", "set pn-property finished");
				AppData.INSTANCE.setPropertyMod = "";
				if (mRegisterTask != null) {
					mRegisterTask.cancel(true);
				}
				// The receiver from registerPushNotification is removed from the root activity and
				// the field cleared, so this branch does not unregister it twice.
				if (mHandleMessageReceiver != null) {
					AppData.INSTANCE.appActivityList.get(0).unregisterReceiver(mHandleMessageReceiver);
					mHandleMessageReceiver = null;
				}
			} else {
				// set dn-property finished
				Log.d("FIN", "set dn-property finished");

				Bundle bundle = msg.getData();
				if (null != bundle) {
					if (AppData.INSTANCE.appConnectingDlgTimer != null)
						AppData.INSTANCE.appConnectingDlgTimer.cancel();
					methods.removeConnectingDlg();

					AstStatus status = AstStatus.valueOf(bundle.getString("STATUS"));
					// The name only counts when DeviceNameActivity is on top: the typed
					// mInputDeviceName becomes the stored name and the *_DEVICE_NAME_FINISHED
					// state picks the next screen in btnListenerDialog.
					if (status == AstStatus.OK && methods.getLastActivity().getClass().getSimpleName().equals("DeviceNameActivity")) {
						if (AppConfigData.INSTANCE.mUsePushNotification) {
							registerPushNotification();
						}
						String device = bundle.getString("DEVICE");
						if (device.equals(AstDeviceType.VIRTUALDEVICE.name())) {
							AppData.INSTANCE.mSoftwareDeviceName = AppData.INSTANCE.mInputDeviceName;
							AppData.INSTANCE.appState = MidAppConst.AppState.SOFTWARE_DEVICE_NAME_FINISHED;
						} else {
							AppData.INSTANCE.mHardwareDeviceName = AppData.INSTANCE.mInputDeviceName;
							AppData.INSTANCE.appState = MidAppConst.AppState.HARDWARE_DEVICE_NAME_FINISHED;
						}
						showMessageDialog(R.string.device_name_changed);
					} else if (status == AstStatus.TEXT_TOO_LONG) {
						// DEVICE_NAME_FAILED makes the transaction, display and PIN-required
						// handlers queue callbacks instead of showing them.
						AppData.INSTANCE.appState = MidAppConst.AppState.DEVICE_NAME_FAILED;
						dialogButtonListener.setAction(6);
						MidAppDialogAlert.showAlert(R.string.err_device_name_length, "", 112 + status.ordinal(), 0, null, dialogButtonListener, false);
					} else if (status == AstStatus.NOT_UNIQUE) {
						AppData.INSTANCE.appState = MidAppConst.AppState.DEVICE_NAME_FAILED;
						dialogButtonListener.setAction(6);
						MidAppDialogAlert.showAlert(R.string.err_device_name_input, "", 114 + status.ordinal(), 0, null, dialogButtonListener, true);
					} else if (status == AstStatus.INVALID_PARAMETER) {
						AppData.INSTANCE.appState = MidAppConst.AppState.DEVICE_NAME_FAILED;
						dialogButtonListener.setAction(6);
						MidAppDialogAlert.showAlert(R.string.err_wrong_device_name, "", 113 + status.ordinal(), 0, null, dialogButtonListener, false);
					}
				}
			}
		} catch (Exception e) {
			D.debug(4, AppData.INSTANCE.ID, e);
		}
	}

	/**
	 * Handles ON_INFO_HARDWARE_DISPLAY_MESSAGE_BEGIN (what 43) like doHardwareTransactionBegin,
	 * with priority 3 and type 3: shown at once in TransactionActivity with hardware confirmation
	 * and HARDWARE_DISPLAY_MESSAGE state, or queued with a notification.
	 */
	protected void doInfoHardwareDisplayMessageBegin() {
		if ((!AppData.INSTANCE.queueCallbacks && !AppData.INSTANCE.appMessageIsShown) || AppConfigData.INSTANCE.cfgCertificatePolicy != CertificatePolicy.both) {
			// queueing not enabled or boths policy not used or no callback in
			// screen

			Bundle bundle = new Bundle();
			if (AppData.INSTANCE.messageBundle == null)
				AppData.INSTANCE.messageBundle = bundle;
			bundle.putInt("QUEUE_PRIORITY", 3);
			bundle.putInt("QUEUE_TYPE", 3);

			if ((AppData.INSTANCE.appState != MidAppConst.AppState.DEVICE_NAME_FAILED) && (!AppData.INSTANCE.appMessageIsShown)) {
				// no messages shown
				AppData.INSTANCE.mConfirmationType = AstConfirmationType.HARDWARE_CONFIRMATION.getKey();
				AppData.INSTANCE.changeView = true;
				AppData.INSTANCE.appState = MidAppConst.AppState.HARDWARE_DISPLAY_MESSAGE;
				Intent intent = new Intent(methods.getLastActivity(), TransactionActivity.class);
				methods.getLastActivity().startActivityForResult(intent, 1);
			} else {
				// messages already shown: message will be added to queue
				AppData.INSTANCE.messageQueue.add(bundle);
			}
		} else {
			Bundle bundle = new Bundle();
			if (AppData.INSTANCE.messageBundle == null)
				AppData.INSTANCE.messageBundle = bundle;
			bundle.putInt("QUEUE_PRIORITY", 3);
			bundle.putInt("QUEUE_TYPE", 3);
			AppData.INSTANCE.messageQueue.add(bundle);
			AppData.INSTANCE.requestCancelled = false;
			Log.d("QUEUE", "hardware message added to queue.");
			sortQueue();
			if (methods.getLastActivity().getClass().getSimpleName().equals("EnterPinActivity") || methods.getLastActivity().getClass().getSimpleName().equals("DisplayMessageActivity") || methods.getLastActivity().getClass().getSimpleName().equals("TransactionActivity"))
				methods.showReadOnlyNotification();
			else
				methods.showNotification();
		}
	}

	/**
	 * Handles ON_INFO_HARDWARE_DISPLAY_MESSAGE_END (what 44). The top activity and its name are
	 * captured first, so the later checks refer to the screen that was on top when the message
	 * ended, even after it has been closed.
	 */
	protected void doInfoHardwareDisplayMessageEnd() {
		Activity lastActivity = methods.getLastActivity();
		String lastActivityName = lastActivity.getClass().getSimpleName();
		if ((lastActivityName.equals("EnterPinActivity") || lastActivityName.equals("TransactionActivity"))
                && AppData.INSTANCE.appState != MidAppConst.AppState.APP_DISPLAY_MESSAGE && AppData.INSTANCE.appState != MidAppConst.AppState.SENDING_TRANSACTION) {
			// close the confirmation screen unless a message or transaction is in progress
			lastActivity.finish();
			methods.removeActivity(lastActivity);
		}

		// Both policy: removeHDElement drops the finished hardware entry; remaining entries run at
		// once when the closed screen was a confirmation or display screen, otherwise the
		// notification is refreshed.
		if (!AppData.INSTANCE.messageQueue.isEmpty() && AppConfigData.INSTANCE.cfgCertificatePolicy == CertificatePolicy.both) {
			// queue not empty and boths policy is used => test for callbacks
			// in the queue
			methods.removeHDElement();

			if (!AppData.INSTANCE.messageQueue.isEmpty()) {
				if (lastActivityName.equals("EnterPinActivity") || lastActivityName.equals("TransactionActivity") || lastActivityName.equals("DisplayMessageActivity"))
					methods.runMessageQueue();
				else
					methods.refreshNotification();
			} else {
				methods.hideNotification();
			}
		}

		// Hardware-only policy: the queue head is dropped, then a failed PIN change is requested
		// again, a device-name task resumes, or the message flag is released.
		if (AppConfigData.INSTANCE.cfgCertificatePolicy == CertificatePolicy.hardware) {
			if (!AppData.INSTANCE.messageQueue.isEmpty()) {
				AppData.INSTANCE.messageQueue.remove(0);
			}
			if (((AppData.INSTANCE.appState == MidAppConst.AppState.SOFTWARE_PIN_CHANGE_FAILED) || (AppData.INSTANCE.appState == MidAppConst.AppState.HARDWARE_PIN_CHANGE_FAILED)) &&
					Methods.INSTANCE.activityAvailable("ChangePinActivity")) {
				// PIN change failed: request it again
				try {
					AppData.INSTANCE.messageBundle = null;
					// messageBundle is cleared before the new PIN change request, and
					// ChangePinActivity's button stays disabled until case 9 of handleMessage
					// enables it on OK.
					AppData.INSTANCE.appSdkManager.sdkPinChangeRequest();
					if (lastActivityName.equals("ChangePinActivity"))
						lastActivity.findViewById(R.id.btn_changepin).setEnabled(false);
				} catch (Exception e) {
					D.debug(4, AppData.INSTANCE.ID, e);
				}
			} else if (Methods.INSTANCE.activityAvailable("DeviceNameActivity") && AppData.INSTANCE.appTask == MidAppConst.AppTask.DEVICE_NAME) {
				try {
					AppData.INSTANCE.messageBundle = null;
					// A pending device-name task restarts its set-property request.
					AppData.INSTANCE.appSdkManager.sdkDoSetPropertyRequest();
				} catch (Exception e) {
					D.debug(4, AppData.INSTANCE.ID, e);
				}
			} else {
				AppData.INSTANCE.appMessageIsShown = false;
				if (AppConfigData.INSTANCE.cfgCertificatePolicy == CertificatePolicy.both && lastActivity.findViewById(R.id.notification) != null) {
					lastActivity.findViewById(R.id.notification).setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Opens the form that sets the token's first PIN (activation step 3) and forwards
	 * AST_CHECK_PIN_REASON unchanged. If the bundle is null, only the connecting dialog is removed.
	 */
	protected void doTransportPinBegin(Message msg) {
		try {
			methods.removeConnectingDlg();
			Bundle bundle = msg.getData();
			if (null != bundle) {
				// SET_PIN_PUK is also the state RECONNECTED in doServerConnection restores while
				// ActivatePinActivity or ActivatePukActivity is open.
				AppData.INSTANCE.appState = MidAppConst.AppState.SET_PIN_PUK;
				AppData.INSTANCE.changeView = true;
				AppData.INSTANCE.appDeviceType = AstDeviceType.MIDENTITY;
				Intent intent = new Intent(methods.getLastActivity(), MobileSignatureActivationStep3.class);
				intent.putExtra("AST_CHECK_PIN_REASON", bundle.getString("AST_CHECK_PIN_REASON"));
				methods.getLastActivity().startActivity(intent);
			}
		} catch (Exception e) {
			D.debug(4, AppData.INSTANCE.ID, e);
		}
	}

	protected void doTransportPinEnd(Message msg) {
		try {
			Bundle bundle = msg.getData();
			if (null != bundle) {
				AppData.INSTANCE.mPuk = "";
				AppData.INSTANCE.mPukReenter = "";
				AstStatus status = AstStatus.valueOf(bundle.getString("STATUS"));
				if (AppData.INSTANCE.appConnectingDlgTimer != null)
					AppData.INSTANCE.appConnectingDlgTimer.cancel();

				// OK moves to SET_PIN_PUK_FINISHED with the connecting dialog; doLoginBegin then
				// logs in on the hardware device with mPin.
				if (status == AstStatus.OK) {
					AppData.INSTANCE.changeView = true;
					AppData.INSTANCE.appProgressDlgText = methods.getLastActivity().getString(R.string.connecting_ssms);
					AppData.INSTANCE.appState = MidAppConst.AppState.SET_PIN_PUK_FINISHED;
					methods.showConnectingDlg();
				} else {
					dialogButtonListener.setAction(1);
					int message = R.string.set_pin_puk_failure;
					if (AppData.INSTANCE.mPuk.equals("")) {
						message = R.string.set_pin_failure;
					}
					MidAppDialogAlert.showAlert(message, "", 0, 0, null, dialogButtonListener, true);
				}
			}
		} catch (Exception e) {
			D.debug(4, AppData.INSTANCE.ID, e);
		}
	}

	/**
	 * Handles MESSAGE_PIN_UNBLOCK_BEGIN (what 35): during reactivation it only re-enables the
	 * reactivate button; otherwise it enters UNBLOCK_PIN and opens activation step 3 when
	 * showPinUnblockDialog is "true" and no message is shown.
	 */
	protected void doPinUnblockBegin() {
		try {
			if (methods.activityAvailable("ReactivateActivity")) {
				methods.getLastActivity().findViewById(R.id.btn_reactivate_activate).setEnabled(true);
			} else {
				methods.removeConnectingDlg();
				AppData.INSTANCE.appState = MidAppConst.AppState.UNBLOCK_PIN;
				AppData.INSTANCE.appProgressDlgText = methods.getLastActivity().getResources().getString(R.string.connecting_ssms);
				// The setting is a string compared with "true" ignoring case, as in doAlert's
				// PIN-blocked branch.
				if (AppConfigData.INSTANCE.showPinUnblockDialog.equalsIgnoreCase("true")) {
					Intent intent = new Intent(methods.getLastActivity(), MobileSignatureActivationStep3.class);
					if (!AppData.INSTANCE.appMessageIsShown) {
						AppData.INSTANCE.changeView = true;
						methods.getLastActivity().startActivity(intent);
					}
				} else {
					if (!AppData.INSTANCE.appMessageIsShown) {
						AppData.INSTANCE.changeView = true;
					}
				}
			}
		} catch (Exception e) {
			D.debug(4, AppData.INSTANCE.ID, e);
		}
	}

	/**
	 * Handles MESSAGE_PIN_UNBLOCK_END (what 36): OK saves preferences and shows the reactivated
	 * dialog, whose button follows the current state; a wrong PUK or PIN format shows the retries
	 * and re-enables the reactivate button when dismissed.
	 */
	protected void doPinUnblockEnd(Message msg) {
		try {
			Bundle bundle = msg.getData();
			if (null != bundle) {
				AstStatus status = AstStatus.valueOf(bundle.getString("STATUS"));
				D.debug(1, AppData.INSTANCE.ID + "Pin unblock end status: " + status.name(), null);
				if (status == AstStatus.OK) {
					methods.savePreferences();
					if (AppData.INSTANCE.appConnectingDlgTimer != null)
						AppData.INSTANCE.appConnectingDlgTimer.cancel();
					showMessageDialog(R.string.app_reactivated);
					APPMethods.iReActiationStatus = 1;
				} else if (status == AstStatus.INVALID_PUK || status == AstStatus.INVALID_NEW_PIN_FORMAT) {
					int retries = bundle.getInt("RETRY_COUNTER");
					String alertText = "";
					// Example: RETRY_COUNTER 3 gives a line with the retries text and 3; 0 gives
					// the maximum-retries text.
					if (retries > 0) {
						alertText = alertText + "\n" + methods.getLastActivity().getResources().getString(R.string.err_retries) + " " + retries;
					} else {
						alertText = alertText + "\n" + methods.getLastActivity().getResources().getString(R.string.err_max_retries);
					}
					AppData.INSTANCE.appMessageIsShown = true;
					if (AppData.INSTANCE.appConnectingDlgTimer != null)
						AppData.INSTANCE.appConnectingDlgTimer.cancel();
					MidAppDialogAlert.showAlert(R.string.hardware_not_reactivated, alertText, 1500 + status.ordinal(), 0, null,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									AppData.INSTANCE.appMessageIsShown = false;
									methods.getLastActivity().findViewById(R.id.btn_reactivate_activate).setEnabled(true);
								}
							}, false);
				} else {
					D.debug(1, AppData.INSTANCE.ID_COMM + "unknown status: " + status.name(), null);
				}
			}
		} catch (Exception e) {
			D.debug(4, AppData.INSTANCE.ID, e);
		}
	}

	/**
	 * Handles MESSAGE_ON_DETECT_HW_DEVICES_END (what 39): on OK fills the device list of the
	 * connect screen, and tapping an entry connects to it. Any other status only removes the
	 * connecting dialog.
	 */
	protected void doDetectHwDevicesEnd(Message msg) {
		if (AppData.INSTANCE.appConnectingDlgTimer != null)
			AppData.INSTANCE.appConnectingDlgTimer.cancel();
		methods.removeConnectingDlg();

		Bundle bundle = msg.getData();
		if (null != bundle) {
			AstStatus status = AstStatus.valueOf(bundle.getString("STATUS"));
			final ArrayList<String> devices = bundle.getStringArrayList("AVAILABLE_DEVICES");
			if (status == AstStatus.OK) {
				try {
					methods.getLastActivity().findViewById(R.id.btn_hardware_search).setEnabled(true);

					final ListView deviceList = (ListView) methods.getLastActivity().findViewById(R.id.device_list);
					// Tapping a device disables search and list, sets CONNECTING (which
					// doServerConnection uses to switch the dialog text) and starts the SDK
					// connect; doAlert and doConnectHwDeviceEnd re-enable the controls on failure.
					if (devices.size() > 0) {
						ArrayAdapter<String> adapterDevices = new ArrayAdapter<String>(methods.getLastActivity(), android.R.layout.simple_list_item_1, devices);
						deviceList.setAdapter(adapterDevices);
						deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
								try {
									methods.getLastActivity().findViewById(R.id.btn_hardware_search).setEnabled(false);
									String message = methods.getLastActivity().getString(R.string.connecting_hardware);
									// The connecting text has %s replaced by the chosen device
									// name.
									message = message.replace("%s", devices.get(position));
									AppData.INSTANCE.appProgressDlgText = message;
									AppData.INSTANCE.appState = MidAppConst.AppState.CONNECTING;
									AppData.INSTANCE.appProgressDlgIsShown = true;
									AppData.INSTANCE.disconnectByUser = false;
									AppData.INSTANCE.appSdkManager.sdkDoConnectHwDevice(devices.get(position));
									deviceList.setEnabled(false);
									methods.showConnectingDlg();
								} catch (Exception e) {
									D.debug(3, AppData.INSTANCE.ID, e);
									Log.d("WARNING", "ListView already removed!");
								}
							}
						});
					} else { // no hardware found
						// No devices: an empty adapter plus a centred no-hardware text view, added
						// to the list's parent and set as its empty view.
						ArrayAdapter<String> adapterDevices = new ArrayAdapter<String>(methods.getLastActivity(), android.R.layout.simple_list_item_1, devices);
						deviceList.setAdapter(adapterDevices);
						TextView empty = new TextView(methods.getLastActivity().getApplicationContext());
						empty.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
						empty.setGravity(Gravity.CENTER);
						empty.setText(methods.getLastActivity().getString(R.string.err_no_hardware_found));
						ViewGroup vg = (ViewGroup) deviceList.getParent();
						vg.addView(empty);
						deviceList.setEmptyView(empty);
					}
				} catch (Exception e) {
					// Views may be gone if the connect screen closed meanwhile; the failure is
					// only logged.
					D.debug(3, AppData.INSTANCE.ID, e);
					Log.d("WARNING", "Activity already removed!");
				}
			}
		}
	}
	
	/**
	 * Handles ON_CONNCET_HW_DEVICE_END (what 41): DEVICE_NOT_FOUND removes the connecting dialog
	 * and shows a retry alert (single-device policy outside the connect screen) or an alert that
	 * re-enables the connect controls; any other status under the both policy marks the hardware
	 * device active.
	 */
	protected void doConnectHwDeviceEnd(Message msg)
	{
		Bundle bundle = msg.getData();
		if (bundle != null)
		{
			AstStatus status = AstStatus.valueOf(bundle.getString("STATUS"));
			if (status == AstStatus.DEVICE_NOT_FOUND)
            {
                // Cancel connectingDialogTimer and remove connecting dialog
                if (appData.appConnectingDlgTimer != null)
                    appData.appConnectingDlgTimer.cancel();
                
                methods.removeConnectingDlg();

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
				if (appConfigData.cfgCertificatePolicy == CertificatePolicy.both)
				{
					appData.activeDevice = 1;
				}
			}
		}
	}
	
	/**
	 * Handles ON_DISCONNCET_HW_DEVICE_END (what 42): removes the connecting dialog, drops
	 * loggedInStatus to 1 on the logged-in screens under the both policy, re-enables the connect
	 * controls and purges hardware entries with cleanQueue.
	 */
	protected void doDisconnectHwDeviceEnd()
	{
		// Cancel connectingDialogTimer and remove connecting dialog
		if (appData.appConnectingDlgTimer != null)
			appData.appConnectingDlgTimer.cancel();
		
		methods.removeConnectingDlg();
		
		String actName = methods.getLastActivity().getClass().getSimpleName();
		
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
	 * Under the both policy removes every queued entry with priority 1 or 3, the priorities this
	 * class assigns to hardware requests, updates or hides the notification and switches the
	 * device type to virtual. Example: priorities [1, 2, 3, 4] leave [2, 4] and a count of 2.
	 * Other policies leave everything as is.
	 */
	public final void cleanQueue()
	{
		if (appConfigData.cfgCertificatePolicy == CertificatePolicy.both)
		{
			for (int i = 0; i < appData.messageQueue.size(); i++)
			{
				int priority = appData.messageQueue.get(i).getInt("QUEUE_PRIORITY");
				if (priority == 3 || priority == 1)
				{
					appData.messageQueue.remove(i);
					// Stay on this index, the next entry has moved into it
					i--;
				}
			}
			
			if (!appData.messageQueue.isEmpty())
			{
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
			
			appData.appDeviceType = AstDeviceType.VIRTUALDEVICE;
		}
	}

	/**
	 * Handles MESSAGE_ON_DEACTIVATE_END (what 40): on OK stores the remaining user ids with the
	 * request-activation entry appended, or, when none is left, shows a user-deleted alert whose
	 * button opens activation step 2.
	 */
	protected void doDeactivateEnd(Message msg)
	{
		Bundle bundle = msg.getData();
		if (bundle != null)
		{
			AstStatus status = AstStatus.valueOf(bundle.getString("STATUS"));
			if (status == AstStatus.OK)
			{
				// USERID_LIST replaces the stored list; an empty list stays without the
				// request-activation entry.
				appData.appUserIdList = bundle.getStringArrayList("USERID_LIST");

				if (appData.appUserIdList.size() > 0)
				{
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
	 * Cancels, purges and drops the connecting-dialog timer; unlike the bare cancel calls
	 * elsewhere, the field is null afterwards.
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
		// Single entry point: msg.what picks the handler named in each log line, and any exception
		// a handler lets escape is logged here, so it does not stop later messages.
		try
		{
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
					// Activation end (2) and reactivation end (14) share one handler, which tells
					// them apart by what.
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
	            
	            	// Case 9 is handled inline: the bundle is kept as messageBundle, the
	            	// connecting dialog removed and, with ChangePinActivity open, an OK enables
	            	// its button and sets CHANGING_PIN, plus HARDWARE_PIN_CHANGE_BEGIN for the
	            	// token.
	            	appData.messageBundle = msg.getData();
	            
	            	if (appData.appConnectingDlgTimer != null)
	            		appData.appConnectingDlgTimer.cancel();
	            
	               	methods.removeConnectingDlg();
	            	
					if (methods.activityAvailable("ChangePinActivity") == true)
	            	{
						Bundle bundle = msg.getData();
						AstStatus status = AstStatus.valueOf(bundle.getString("STATUS"));
						if (status == AstStatus.OK)
						{
							methods.getLastActivity().findViewById(R.id.btn_changepin).setEnabled(true);
							
							appData.appState = MidAppConst.AppState.CHANGING_PIN;
							
							if (AstDeviceType.valueOf(bundle.getString("DEVICE")) == AstDeviceType.MIDENTITY)
								appData.hardwareState = MidAppConst.AppState.HARDWARE_PIN_CHANGE_BEGIN;
						}
						else
						{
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
						// Without ChangePinActivity an OK opens activation step 3 and turns
						// queueing on, so under the both policy callbacks arriving meanwhile are
						// queued; on failure the alert's button runs the queue.
						if (status == AstStatus.OK)
						{
							if (AstDeviceType.valueOf(bundle.getString("DEVICE")) == AstDeviceType.MIDENTITY)
		                		appData.hardwareState = MidAppConst.AppState.HARDWARE_PIN_CHANGE_BEGIN;
		                
		                	else
		                		appData.appState = MidAppConst.AppState.SOFTWARE_PIN_CHANGE_BEGIN;
		                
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
				// Values not listed, such as 17, 18 or 27 to 30, are only logged.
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

	/**
	 * Throws NullPointerException carrying the config error text for the named parameter when a
	 * push setting is null, so registerPushNotification stops before anything is registered.
	 */
	private void checkPushNotification(Object reference, String parameter)
	{
		if (reference == null)
		{
			throw new NullPointerException(appData.appActivityList.get(0).getString(R.string.error_config, parameter));
		}
	}
	
	/**
	 * Registers this device for GCM push and with the app server. It registers the display-message
	 * receiver on the root activity, then starts GCM registration when there is no id yet,
	 * unregisters the receiver when the server already knows the id, or retries the server
	 * registration on an AsyncTask.
	 */
	private void registerPushNotification()
	{
		Log.d("REGISTER", "push notification");
		// Both config checks run before any GCM call; callers (doLoginEnd, doSetPropertyEnd) wrap
		// this in try blocks, so a throw only logs.
		checkPushNotification(CommonUtilities.SERVER_URL, "SERVER_URL");
		checkPushNotification("YOUR_GCM_SENDER_ID", "SENDER_ID");
		// Make sure the device has the proper dependencies.
		GCMRegistrar.checkDevice(appData.appActivityList.get(0));
		// Make sure the manifest was properly set.
		GCMRegistrar.checkManifest(appData.appActivityList.get(0));
		// The receiver is bound to the root activity, which has to stay at index 0 of
		// appActivityList for the later unregister calls.
		appData.appActivityList.get(0).registerReceiver(mHandleMessageReceiver, new IntentFilter("com.selrira.midapp.astdemo.DISPLAY_MESSAGE"));
		final String regId = GCMRegistrar.getRegistrationId(appData.appActivityList.get(0));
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
				// The server call runs in doInBackground, off the UI thread; onPostExecute clears
				// mRegisterTask, so a non-null field means a run is still pending and
				// doSetPropertyEnd can cancel it.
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
						mRegisterTask = null;
					}
				};
				mRegisterTask.execute(null, null, null);
			}
		}
	}
	
	/**
	 * Restarts the virtual-device activation with the stored user id,
	 * MobileSignatureActivationStep3.PinLast and the activation number, then sets ACTIVATING so
	 * doActivationEnd handles the answer; the state and progress text are set even when the SDK
	 * call threw.
	 */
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
		appData.appState = MidAppConst.AppState.ACTIVATING;
		appData.appProgressDlgText = methods.getLastActivity().getResources().getString(R.string.activating);
	}
}
