package com.soltatec.vakifbankandroid;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import com.selrira.midapp.ast.api.enums.AstConfirmationType;
import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.astdemo.config.CertificatePolicy;
import com.selrira.midapp.astdemo.util.D;
import com.ralririx.mobile.R;

public class SDKHandler extends Handler {
	private boolean btnMessageClicked = false;
	private Methods methods = Methods.INSTANCE;
	private AppData appData = AppData.INSTANCE;
	private AppConfigData appConfigData = AppConfigData.INSTANCE;
	private DialogButtonListener dialogButtonListener = new DialogButtonListener();
	
	// Handles the result of a login reported by the SDK
	protected void doLoginEnd(android.os.Message msg) {
		try {

			Bundle b = msg.getData();

			if (b != null) {
				AstStatus status = AstStatus.valueOf(b.getString("STATUS"));
				int id = getStatusMessage(status, msg.what);
				
				String type = b.getString("DEVICE");
				if (type.equals(AstDeviceType.VIRTUALDEVICE.name())) {
					appData.appDeviceType = AstDeviceType.VIRTUALDEVICE;
				} else
					appData.appDeviceType = AstDeviceType.MIDENTITY;

				// Only logins on the virtual device write the end status to the debug log.
				if (appData.appDeviceType == AstDeviceType.VIRTUALDEVICE) {
					D.debug(1, appData.ID+ "Login end status: " + status, null);
				} 
				
				// A connection cancelled by the user makes the whole result be ignored. Only a
				// debug line is written.
				if (!appData.appConnectionCancelled) {
					
					// UPDATE_AVAILABLE counts as a successful login. The update task is only
					// scheduled after the login state is set.
					if (status == AstStatus.OK || status == AstStatus.UPDATE_AVAILABLE) {
						NotificationManager nMgr = (NotificationManager)methods.getLastActivity().getSystemService(Context.NOTIFICATION_SERVICE);
						nMgr.cancel(0);
						// get login OTP for Web-Portal usage
						String loginOTP = b.getString("LOGIN_OTP");
						appData.appTask = null;
						methods.resetInputappData();
										
						// The logged-in state is set before the device name check. That check may
						// then overwrite it with CHANGING_DEVICE_NAME.
						appData.appState = MidAppConst.AppState.LOGGED_IN;
							
						// loggedInStatus and activeDevice are set as a pair. The virtual device
						// gives 1 and 0, the other device gives 2 and 1.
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
						
							if (appConfigData.mUseDeviceNameHardware && appData.mHardwareDeviceName.equals("")) {
								
								// While an update is pending, the name request is not sent, so
								// changingName stays false.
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
								// A pending name change skips the activity cleanup and queue
								// processing. In that case it falls through without returning.
								if (!changingName) {
									
									appData.loggedInStatus = 2;
									
									// Close the activities stacked above the web view, message sign or QR login screens
									boolean findSameActivity = false;
									
									// Walks from the top of the stack down. Activities above the
									// first web view, message sign or QR login screen are finished
									// and removed. Once one of those is met, findSameActivity
									// stays true, so it and everything below it are kept.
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
									// Callbacks must stop being queued before the stored queue is
									// drained. Otherwise messages arriving during the drain would
									// be queued again.
									appData.queueCallbacks = false;
									
									if (!appData.messageQueue.isEmpty()) {
										methods.runMessageQueue();
									}
									
									// Returns early so the web portal start-up code below is not
									// reached on this path.
									return;

								}
							} else if (status == AstStatus.UPDATE_AVAILABLE) {
								appData.appTask = MidAppConst.AppTask.UPDATE;
							} else if (status != AstStatus.UPDATE_NECESSARY) {
								if (status == AstStatus.REGISTER_APP) {
									appData.appState = MidAppConst.AppState.APP_REGISTRATION_HARDWARE;
									appData.appTask = MidAppConst.AppTask.APP_REGISTRATION_HARDWARE;
									appData.changeView = true;
								} else {
									// RETRY_COUNTER is read the same way on both error paths. A
									// value of 0 or less shows the max-retries text instead of a
									// count.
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
										// The dialog id is the status ordinal plus 1000. This
										// keeps it apart for each status.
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
							
							// getDefaultLoginPage() decides whether the web view opens directly or
							// receives the page as an extra.
							String defaultLoginPage = methods.getDefaultLoginPage();
							if (PinScreen.type == R.id.btnmobilbank) {
								
								// The one-time login password is appended to the portal URL and is
								// also passed as an intent extra.
								MobilBankPhoneGap.url =  appConfigData.cfgWebPortalUrl + loginOTP;
								Intent intent = new Intent(methods.getLastActivity(), MobilBankPhoneGap.class);
								intent.putExtra("LOGIN_OTP", loginOTP);
								
								if (status == AstStatus.OK) {
									// The web view is opened directly only when no name change is
									// pending and the default page is the web view itself.
									// Otherwise the intent carries either DEVICE_NAME or
									// DEFAULT_PAGE.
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
								Intent intent = new Intent(methods.getLastActivity(), MessageSignActivity.class);
								methods.getLastActivity().startActivity(intent);
								
							} else if (status == AstStatus.UPDATE_AVAILABLE) {
								appData.appTask = MidAppConst.AppTask.UPDATE;
							}
						}
					} else if (status != AstStatus.UPDATE_NECESSARY) {
						if (status == AstStatus.ACTIVATE_CERTIFICATE) {
							appData.appState = MidAppConst.AppState.ACTIVATING_HARDWARE;
							appData.appTask = MidAppConst.AppTask.ACTIVATE_HARDWARE;
							// A certificate activation clears the stored hardware device name, so
							// it has to be set again afterwards.
							appData.mHardwareDeviceName = "";
							appData.changeView = true;
						} else if (status == AstStatus.REGISTER_APP) {
							appData.appState = MidAppConst.AppState.APP_REGISTRATION_HARDWARE;
							appData.appTask = MidAppConst.AppTask.APP_REGISTRATION_HARDWARE;
							appData.changeView = true;
						} else {
							// The connecting-dialog timer is stopped before any error dialog is
							// shown.
							if (appData.appConnectingDlgTimer != null)
								appData.appConnectingDlgTimer.cancel();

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

							if (status == AstStatus.TEMPORARY_LOCKED) {
								String valueType = "";
								int retryDelay = b.getInt("RETRY_DELAY");
								String msgTemp = methods.getLastActivity().getResources().getString(R.string.err_retries_delay);
								String[] delayTypeArray = methods.getLastActivity().getResources().getStringArray(R.array.time_retry_delay);
								// Picks the largest unit the delay exceeds and divides with
								// integer division. For example, 7300 seconds becomes 2 in the
								// first unit of time_retry_delay, 150 becomes 2 in the second, and
								// 60 or less is shown as is in the third.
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
								// The %z and %t placeholders in err_retries_delay are replaced
								// with the scaled amount and its unit.
								msgTemp = msgTemp.replace("%z", retryDelay+"");
								msgTemp = msgTemp.replace("%t", valueType);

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
			// Any exception, for example a STATUS string that AstStatus.valueOf cannot parse, is
			// only logged.
			D.debug(4, appData.ID, e);
		}
	}
	
	/*************** Create an alert dialog message *****************/
	private void showMessageDialog(int id) {

		try {
			appData.appMessageIsShown = true;
			appData.changeView = false;
						
			methods.removeConnectingDlg();
			
			D.debug(1, appData.ID+"showDlg on Activity: "+ methods.getLastActivity().getClass().getSimpleName(), null);
			// The dialog is attached to the most recent activity and cannot be dismissed without
			// pressing the button.
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(methods.getLastActivity(), R.style.MidAppProgress));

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

		// These run even when building the dialog fails. The message therefore stays flagged as
		// shown.
		btnMessageClicked = false;
		appData.appMessageIsShown = true;
	}
	
	/*************** Create a Progress Dialog *******************************************/
	
	private void showConnectionLostDialog(int id) {

		try {
			appData.appMessageIsShown = true;
			
			D.debug(1, appData.ID+"showConnectionLostDilog on Activity: "+ methods.getLastActivity().getClass().getSimpleName(), null);
			String msg = "\n" + methods.getLastActivity().getString(id) + "\n";

			// The spinner is kept in appData.appProgressDlg so it can be dismissed from somewhere
			// else. It cannot be cancelled by the user.
			appData.appProgressDlg = new ProgressDialog(methods.getLastActivity(), R.style.MidAppProgress);
			appData.appProgressDlg.setMessage(msg);
			appData.appProgressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			appData.appProgressDlg.setCancelable(false);
			appData.appProgressDlg.show();
			
		} catch (Exception e) {

			D.debug(4, appData.ID, e);
		}

	}
	
	private void messageAvailable() {
		// Handles only the head of the queue, FIFO, and removes it before dispatching. Each call
		// consumes at most one message.
		appData.queueCallbacks = false;

		if (!appData.messageQueue.isEmpty()) {
			Bundle b = appData.messageQueue.get(0);
			appData.messageQueue.remove(0);
			
			String type = b.getString("DEVICE");
			
			// A missing DEVICE entry is treated as the hardware device, and later branches read it
			// as a hardware confirmation.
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
			
			final int messageType = b.getInt("QUEUE_PRIORITY");
			final int queType = b.getInt("QUEUE_TYPE");
			
			// Priorities 1 and 2 are confirmations and 3 and 4 are display messages. Any other
			// value is dropped after the head of the queue has been removed.
			if (messageType == 1
					|| messageType == 2) {
				int confirmationType = b.getInt("CONFIRMATION_TYPE");
				// When the confirmation type is 0, a device is set and the queue type is 1, the
				// mobile signature activation flow starts instead of a transaction.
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
					// This parses DEVICE again, so a name that is not an AstDeviceType constant
					// throws from this method.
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
	 * The argument "what" only changes the text for WRONG_OLD_PIN and WRONG_CREDENTIALS. A value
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
		case WRONG_OLD_PIN:
		case WRONG_CREDENTIALS:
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
		case LOCKED:
			return R.string.err_locked;
		case UNKNOWN_VERSION:
			return R.string.err_unknown_version;
		case UNKNOWN_CLIENT:
			return R.string.err_unknown_client_type;
		case UPDATE_NECESSARY:
			return R.string.err_update_necessary;
		case ACTIVATION_NUMBER_EXPIRED:
			return R.string.err_activation_number_expired;
		
		case ERROR:
		
		// ERROR and unlisted statuses get the internal error text, except the two ordinal
		// positions checked below.
		default:
			// the statuses at positions 4 and 5 of AstStatus carry no message either
			if (status.ordinal() == 4 || status.ordinal() == 5)
				return R.string.empty_string;
			return R.string.err_internal_error;
		}
	}
}
