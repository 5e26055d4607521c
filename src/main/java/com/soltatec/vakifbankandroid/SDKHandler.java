package com.soltatec.vakifbankandroid;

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

/**
 * Handler that owns the dialog-button callback for SDK status messages; its state lives in the
 * shared AppData and AppConfigData singletons, so every step here reads and writes global app
 * state.
 */
public class SDKHandler extends Handler {

	private boolean btnMessageClicked = false;
	

	//Variables
	private Methods methods = Methods.INSTANCE;
	private AppData appData = AppData.INSTANCE;
	private AppConfigData appConfigData = AppConfigData.INSTANCE;

	private boolean cancelTransaction = false;
	private long appTransactionStartTime;
	private long hardwareTransactionStartTime;
	protected AsyncTask<Void, Void, Void> mRegisterTask;
	private boolean loginBegin = false;

	private static boolean reportCancelled = false;

	private static Camera qrCamera;

	private static DialogInterface.OnClickListener qrCodeDialogOnClickListener;
	private static View.OnClickListener qrCodeOnClickListener;

	//OnClickListener for Button Message in Menu Layout
	private DialogInterface.OnClickListener btnListenerDialog =  new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			try{
				// Guard against a second tap being handled twice; once set, the flag is never
				// cleared in this class, so every later click on this listener is ignored.
				if(btnMessageClicked)
				{
					D.debug(1, appData.ID + "button message clicked again", null);
					return;
				}
				btnMessageClicked = true;

				// Cleared before the switch so the message is treated as dismissed even if a
				// branch throws and lands in the outer catch.
				appData.appMessageIsShown = false;
				Log.d("STATUS", "appState: " + appData.appState);
				switch (appData.appState)
				{
				case ACTIVATE:
				{
					if(appData.appTask == MidAppConst.AppTask.APP_REGISTRATION_HARDWARE)
					{
						appData.changeView = true;
						// Walks from the top of the stack down to index 1, so the activity at
						// index 0 is the only one kept before the restart. With a size of 4, the
						// entries at indexes 3, 2 and 1 are finished.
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

						// Index 2 is finished before index 1, so index 1 still points at the same
						// activity when it is used. This needs at least three entries in the list,
						// or get throws and the outer catch swallows the error.
						appData.appActivityList.get(2).finish();
						methods.removeActivity(appData.appActivityList.get(2));
						appData.appActivityList.get(1).finish();
						methods.removeActivity(appData.appActivityList.get(1));

						Intent intent = new Intent(methods.getLastActivity(), MobileSignatureActivationStep2.class);
						methods.getLastActivity().startActivity(intent);
					}
					break;
				}
				case ACTIVATE_HARDWARE_FINISHED:
				{
					if (appConfigData.useAutoLogin) {
						appData.changeView = true;
						appData.appProgressDlgText = methods.getLastActivity().getString(R.string.connecting_ssms);
						// The login is started before the state becomes LOGIN and before the
						// progress dialog opens, using the PIN already held in appData.
						appData.appSdkManager.sdkLogin(appData.appDeviceType, appData.mPin, null);
						appData.appState = AppState.LOGIN;
						methods.showConnectingDlg();
					}
					else
					{
						// The entered PIN and activation values are cleared so they do not carry
						// over into the restarted app.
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
					if (appConfigData.useAutoLogin) {
						appData.changeView = true;
						appData.appProgressDlgText = methods.getLastActivity().getString(R.string.connecting_ssms);
						appData.appSdkManager.sdkLogin(appData.appDeviceType, appData.mPin, null);
						appData.appState = AppState.LOGIN;
						methods.showConnectingDlg();
					}
					else
					{
						appData.mPinReenter = "";
						appData.mActivationNumber ="";
						appData.changeView = true;
						// Two rounds of finish and remove, each on the current top, pop the two
						// newest activities; getLastActivity must be read again after every
						// removal.
						methods.getLastActivity().finish();
						methods.removeActivity(methods.getLastActivity());
						methods.getLastActivity().finish();
						methods.removeActivity(methods.getLastActivity());

						// The clear-task and new-task flags make the main screen the root of a
						// fresh task instead of being stacked on the remaining activities.
						Intent intent = new Intent(methods.getLastActivity(), RalriRixAndroid.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						methods.getLastActivity().startActivity(intent);
						methods.restartApp(true);
					}
					// Set to null on both paths, so a later click does not act on the same
					// activation message again.
					appData.messageBundle = null;
					break;
				}
				case SOFTWARE_PIN_UNBLOCK_FINISHED:
				{
					appData.changeView = true;

					methods.getLastActivity().finish();
					methods.removeActivity(methods.getLastActivity());

					break;
				}
				case SOFTWARE_DEVICE_NAME_FINISHED:
				{
					appData.appTask = AppTask.DEFAULT_PAGE;

					methods.getLastActivity().finish();
					methods.removeActivity(methods.getLastActivity());

					appData.activityVisibility = true;

					// A pending message takes priority over opening the default page.
					if(appData.messageBundle != null)
					{
						messageAvailable();
					}
					else
					{
						String defaultPage = methods.getDefaultLoginPage();
						// A WebView default page needs no new activity, only the visibility flag.
						// A MessageSign default page starts its activity and clears appTask. Any
						// other value does nothing.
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
							boolean defaultActivityFound = false;
							// Walks from the top downward, finishing activities until it reaches
							// the first WebView, MessageSign or QrLogin one. Once
							// defaultActivityFound is set it stays true, so everything below that
							// point is kept. If no such activity exists, every entry is finished.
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
							appData.queueCallbacks = false;
						}
					}
					break;
				}
				case LOGGED_IN:
				{
					// appTask stays null when the top activity is ChangePinActivity, so the
					// default-page step below is skipped in that case.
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

					if(appData.messageBundle != null)
					{
						// getString returns null when the key is missing, and equals would then
						// throw; the outer catch only logs it.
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
						// Confirmation type 0 means the message closes an activation flow, so it
						// leads back to the activation screen instead of a transaction.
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

				case SOFTWARE_PIN_CHANGED:{
					appData.appTask = null;

					methods.getLastActivity().finish();
					methods.removeActivity(methods.getLastActivity());
					// queue functionality
					appData.queueCallbacks = false;

					// Queued messages are deferred while the policy is "both" and the idle view is
					// on top. When that happens the message stays in the queue and nothing is
					// shown.
					if( !appData.messageQueue.isEmpty() )
					{
						if(!(appConfigData.cfgCertificatePolicy == CertificatePolicy.both && methods.getLastActivity().getClass().getSimpleName().equals(appConfigData.idleView)))
						{

							// there are some messages to process before home screen
							Bundle bufferedMessage = appData.messageQueue.get(0);
							// Removed before it is handled, so a failure later in this block drops
							// the message rather than retrying it.
							appData.messageQueue.remove(0);

							String device = bufferedMessage.getString("DEVICE");
							// A message with no DEVICE value is treated as coming from the
							// hardware device, with activeDevice set to 1 and the type set to
							// MIDENTITY.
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

							// getInt returns 0 for a missing key. A priority outside 1 to 4 is
							// removed from the queue but never shown.
							int priority = bufferedMessage.getInt("QUEUE_PRIORITY");
							int type = bufferedMessage.getInt("QUEUE_TYPE");

							if(priority == 1 || priority == 2)
							{

								int confirmationType = bufferedMessage.getInt("CONFIRMATION_TYPE");
								// A device-activation result needs a known device and QUEUE_TYPE 1
								// as well as confirmation type 0. In the software branch it goes
								// to activation step 3.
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
									// Messages with no device use the hardware confirmation key
									// rather than a value from the bundle.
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
									// valueOf throws IllegalArgumentException for a name that is
									// not an AstDeviceType constant; the outer catch logs it and
									// the message is lost.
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
								// In the hardware branch this goes to activation step 1, whereas
								// the software branch uses step 3.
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
				case UNBLOCK_PIN:{
					appData.changeView = true;

					// Reads the entry just below the top, so the list needs at least two
					// activities. When LoginActivity sits underneath, the top activity is closed
					// to return to it; otherwise the PIN screen is opened.
					if(appData.appActivityList.get(appData.appActivityList.size()-2).getClass().getSimpleName().equals("LoginActivity"))
					{
						methods.getLastActivity().finish();
						methods.removeActivity(methods.getLastActivity());
					}
					else
					{
						Intent lIntent = new Intent(methods.getLastActivity(), PinScreen.class);

						// loginBegin is consumed here. DISABLE_LOGIN is added unless a login was
						// begun, and the flag is reset so only one PIN screen sees it.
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

				case UPDATE_AVAILABLE: {

					Intent intent = new Intent(methods.getLastActivity(), UpdateActivity.class); 
					// Requires messageBundle to be set; if it is null, a NullPointerException
					// reaches the outer catch and no update screen opens.
					intent.putExtra("STATUS", appData.messageBundle.getString("STATUS")); 
					intent.putExtra("UPDATE_URL", appData.messageBundle.getString("UPDATE_URL"));
					intent.putExtra("INFO_URL", appData.messageBundle.getString("INFO_URL")); 
					intent.putExtra("UPDATE_TYPE", appData.messageBundle.getString("UPDATE_TYPE")); 
					intent.putExtra("EXPIRES_IN_SECONDS", appData.messageBundle.getInt("EXPIRES_IN_SECONDS"));
					appData.changeView = true;
					methods.getLastActivity().startActivity(intent); 
					// The update screen is started before the current activity is finished, so the
					// stack is never left empty in between.
					methods.getLastActivity().finish(); 
					methods.removeActivity(methods.getLastActivity()); 

					break; 

				}

				default:{
					// Any state not listed here marks the app for re-initialisation after logout
					// and restarts it.
					appData.appInitAfterLogout = true;
					methods.restartApp(false);
					break;

				}
				};
			}catch(Exception e)
			{
				// Every failure in any branch is only logged, and btnMessageClicked stays true.
				D.debug(4, appData.ID, e);
			}

		}
	};
}
