package com.soltatec.vakifbankandroid;

import android.app.Activity;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import com.selrira.midapp.ast.api.enums.AstConnectionState;
import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.astdemo.config.CertificatePolicy;
import com.selrira.midapp.astdemo.util.D;
import com.ralririx.mobile.R;
import com.soltatec.mainscreen.RalriRixAndroid;

/**
 * Handler for messages from SDK
 */
public class SDKHandler extends Handler {

	/**
	 * Lazily built map from connection state ordinal to the case numbers used in the switch
	 * statements below.
	 */
	private static int[] $SWITCH_TABLE$com$selrira$midapp$ast$api$enums$AstConnectionState;

	private Methods methods = Methods.INSTANCE;
	private AppData appData = AppData.INSTANCE;
	private AppConfigData appConfigData = AppConfigData.INSTANCE;
	
	private static boolean reportCancelled = false;
	
	private DialogButtonListener dialogButtonListener = new DialogButtonListener();
	
	private static Camera qrCamera;
	
	protected void doPinChangeEnd(Message msg) {
		try {
			if (appData.appConnectingDlgTimer != null) {
				appData.appConnectingDlgTimer.cancel();
			}
			methods.removeConnectingDlg();
			Bundle bundle = msg.getData();
			if (bundle != null) {
				// Set before the status is read, so any non-OK branch that is not overwritten
				// below ends up as LOGGED_IN.
				appData.appState = MidAppConst.AppState.LOGGED_IN;
				appData.messageBundle = null;
				methods.removeConnectingDlg();
				// valueOf throws on a missing or unknown status or device string; the outer catch
				// then only logs and no dialog is shown.
				AstStatus status = AstStatus.valueOf(bundle.getString("STATUS"));
				appData.appDeviceType = AstDeviceType.valueOf(bundle.getString("DEVICE"));
				if (status == AstStatus.OK) {
					if (appData.appDeviceType == AstDeviceType.VIRTUALDEVICE) {
						appData.appState = MidAppConst.AppState.SOFTWARE_PIN_CHANGED;
					} else {
						appData.appState = MidAppConst.AppState.HARDWARE_PIN_CHANGED;
						appData.hardwareState = MidAppConst.AppState.HARDWARE_PIN_CHANGED;
					}
					showMessageDialog(R.string.pin_changed_ok);
				} else {
					// A cancel or a confirmation timeout by the user shows no failure dialog and
					// leaves the state as LOGGED_IN.
					if (status != AstStatus.USER_CANCEL && status != AstStatus.USER_CONFIRMATION_TIMEOUT) {
						int retryCounter = bundle.getInt("RETRY_COUNTER");
						int id = getStatusMessage(status, msg.what);
						String reason = methods.getLastActivity().getResources().getString(id);
						// A positive counter shows the retries left; zero or less shows the
						// maximum-retries text instead.
						if (retryCounter > 0) {
							reason += "\n" + methods.getLastActivity().getResources().getString(R.string.err_retries) + " " + retryCounter;
						} else {
							reason += "\n" + methods.getLastActivity().getResources().getString(R.string.err_max_retries_change_pin);
						}
						if (appData.appDeviceType == AstDeviceType.VIRTUALDEVICE) {
							appData.appState = MidAppConst.AppState.SOFTWARE_PIN_CHANGE_FAILED;
						} else {
							appData.appState = MidAppConst.AppState.HARDWARE_PIN_CHANGE_FAILED;
							appData.hardwareState = MidAppConst.AppState.HARDWARE_PIN_CHANGE_FAILED;
						}
						dialogButtonListener.setAction(4);
						appData.appMessageIsShown = true;
						// The alert code is the status ordinal offset by 1300, so e.g. ordinal 5
						// is shown as 1305.
						MidAppDialogAlert.showAlert(R.string.pin_change_failure, " " + reason,
								status.ordinal()+1300, 0, null, dialogButtonListener, true);
					}
				}
			}
		} catch (Exception exc) {
			D.debug(4, appData.ID, exc);
		}		
	}
	
	protected void doUrlBlocked(Message msg) {
		Bundle bundle = msg.getData();
		if (bundle != null) {
			// equals is called on the bundle value, so a bundle without URL throws here, outside
			// the try block.
			if (bundle.getString("URL").equals("https://selrira/SpecialCommand/closeWebBrowser")) {
				appData.showMaintenanceUrl = false;
				// Order matters: the activity is finished and the web view closed with the same
				// last activity before it is removed from the list.
				methods.getLastActivity().finish();
				appData.appSdkManager.sdkCloseWebView(methods.getLastActivity());
				methods.removeActivity(methods.getLastActivity());			
			} else {
				String url = bundle.getString("URL");
				if ("about:blank".equals(url)) {
					D.debug(4, appData.ID + "This URL is ignored: " + url, null);
				} else {
					try {
						// Only the first blocked URL is reported; later ones are dropped until the
						// flag is cleared elsewhere.
						if (!appData.whitelistNotified) {
							// The dialog action depends on whether the blocked URL came from the
							// maintenance screen.
							if (methods.getLastActivity().getClass().getSimpleName().equals("MaintenanceActivity")) {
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
	
	protected void doReport(Message msg) {
		Bundle bundle = msg.getData();
		if (bundle != null) {
			try {
				// A cancelled report swallows exactly one report message and resets the flag, so
				// the next report is shown again.
				if (!reportCancelled) {
					int errorEventId = bundle.getInt("ERROR_EVENT_ID");
					Log.d("REPORT", "id: " + errorEventId);
					// The retry alert is only shown when the main screen is on top.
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

	protected void doCertificate(Message msg) {
		try {
			Bundle bundle = msg.getData();
			if (bundle != null) {
				String device = bundle.getString("DEVICE");
				// Anything other than the virtual device name is treated as a hardware device, and
				// its certificate goes to a separate field.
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
	
	protected void doDeviceConnection(Message msg) {
		try {
			Bundle bundle = msg.getData();
			if (bundle != null) {
				int state = bundle.getInt("CONNECTION_STATE");
				AstConnectionState connectionState = AstConnectionState.find(state);
				appData.appDeviceType = AstDeviceType.valueOf(bundle.getString("DEVICE"));
				D.debug(1, appData.ID + "Device connection: '" + connectionState + "'", null);
				// The switch goes through the mapping table rather than the raw ordinal, so case
				// numbers are table positions, not enum ordinals; reordering the enum only needs
				// the table rebuilt. Only case 2 reacts to a device connection change.
				switch ($SWITCH_TABLE$com$selrira$midapp$ast$api$enums$AstConnectionState()[connectionState.ordinal()]) {
					case 2:
						// Hardware disconnects only matter when hardware certificates are allowed
						// by the policy.
						if (appConfigData.cfgCertificatePolicy == CertificatePolicy.both || appConfigData.cfgCertificatePolicy == CertificatePolicy.hardware) {
							appData.appSdkManager.sdkDoDisconnectHwDevice();
							// No dialog when the user disconnected on purpose, a message is
							// already up, or the app is still at START.
							if (!appData.disconnectByUser && !appData.appMessageIsShown && appData.appState != MidAppConst.AppState.START) {
								if (appData.hardwareTransactionTimer != null) {
									appData.hardwareTransactionTimer.cancel();
								}
								appData.appMessageIsShown = true;
								MidAppDialogAlert.showAlert(R.string.err_connection_to_device_lost, "", 0, 0, null, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// With hardware-only policy the app restarts; otherwise
										// only the screens tied to the lost device are closed.
										if (appConfigData.cfgCertificatePolicy == CertificatePolicy.hardware) {
											appData.appInitAfterLogout = true;
											methods.restartApp(true);
										} else {
											boolean hwFound = false;
											if (methods.activityAvailable("HardwareConnectActivity")) {
												// Walking from the top of the stack, every unrelated
												// screen above HardwareConnectActivity is finished;
												// once it is found, lower screens are kept.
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
												// removeActivity inside this forward loop shifts
												// later entries down, so one entry after each
												// removed one is skipped.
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
							// The user-disconnect flag is cleared for each disconnect, whether or
							// not a dialog was shown.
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

	protected void doServerConnection(Message msg) {
		try {
			// The last activity is read before the bundle check, so an empty activity list throws
			// and only gets logged.
			Activity activity = methods.getLastActivity();
			String activityName = activity.getClass().getSimpleName();
			Bundle bundle = msg.getData();
			if (bundle != null) {
				int state = bundle.getInt("CONNECTION_STATE");
				AstConnectionState connectionState = AstConnectionState.find(state);
				appData.appDeviceType = AstDeviceType.valueOf(bundle.getString("DEVICE"));
				D.debug(1, appData.ID + "SSMS connection: '" + connectionState + "'", null);
				// Case numbers here are positions from the mapping table, not enum ordinals; cases
				// 1 to 4 are handled and any other state is ignored.
				switch ($SWITCH_TABLE$com$selrira$midapp$ast$api$enums$AstConnectionState()[connectionState.ordinal()]) {
					case 1:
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
					case 2:
						// The transaction timer of the reported device type is cancelled before
						// any screen handling.
						if (appData.appDeviceType == AstDeviceType.VIRTUALDEVICE) {
							methods.cancelTransactionTimer(AstDeviceType.VIRTUALDEVICE);
						} else {
							methods.cancelTransactionTimer(AstDeviceType.MIDENTITY);
						}
						// With both policies a hardware disconnect outside transaction and message
						// screens unwinds to HardwareConnectActivity instead of restarting.
						if (appConfigData.cfgCertificatePolicy == CertificatePolicy.both && appData.appDeviceType == AstDeviceType.MIDENTITY
								&& !activityName.equals("TransactionActivity") && !activityName.equals("DisplayMessageActivity")) {
							if (!activityName.equals("MessageSignActivity") && !activityName.equals("WebViewActivity") && !activityName.equals("QrLoginActivity")) {
								if (appData.appState != MidAppConst.AppState.START && (appData.appState != MidAppConst.AppState.ALERT && appData.appState != MidAppConst.AppState.LOGGED_IN || !activityName.equals("ChangePinActivity")) && !activityName.equals("LoginActivity") && !activityName.equals("ActivateHardwareActivity")) {
									if (!appData.appMessageIsShown) {
										boolean hardwareActivityFound = false;
										// Screens above the topmost HardwareConnectActivity are
										// finished; it and everything below stay.
										for (int i = appData.appActivityList.size()-1;i >= 0;i--) {
											if (!appData.appActivityList.get(i).getClass().getSimpleName().equals("HardwareConnectActivity") && !hardwareActivityFound) {
												appData.appActivityList.get(i).finish();
												methods.removeActivity(appData.appActivityList.get(i));
											} else {
												hardwareActivityFound = true;
											}
										}
										appData.activeDevice = 0;
										// Callbacks are queued while no device is active.
										appData.queueCallbacks = true;
									}	
								}		
							}
						} else {
							if (appData.appActivityList.size() > 0) {
								appData.appProgressDlgText = activity.getResources().getString(R.string.loggin_off_ssms);
								// A disconnect during an alert turns into an error state and drops
								// the pending message.
								if (appData.appState == MidAppConst.AppState.ALERT) {
									appData.messageBundle = null;
									appData.appState = MidAppConst.AppState.ERROR;
								} else {
								if (appConfigData.cfgCertificatePolicy == CertificatePolicy.software || appConfigData.cfgCertificatePolicy == CertificatePolicy.hardware) {
										// No restart during app init or update, nor under hardware
										// policy while a message is shown.
										if (!appData.appInit && appData.appState != MidAppConst.AppState.UPDATE && !(appConfigData.cfgCertificatePolicy == CertificatePolicy.hardware && appData.appMessageIsShown)) {
											if (activity.isFinishing()) {
												Log.d("DISCONNECTED", "Activity " +activityName +" already finished");
											} else {
											Log.d("DISCONNECTED", "restart, Status: "+appData.appState);
												if (appData.appState == MidAppConst.AppState.CHANGING_PIN) {
													dialogButtonListener.setAction(1);
													MidAppDialogAlert.showAlert(R.string.err_ssms_server_not_established_pin_not_changed, "", 0, 0, null, dialogButtonListener, true);
												} else {
													// A deny-disconnect flag suppresses one restart and
													// is then cleared.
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
					case 3:
						appData.appState = MidAppConst.AppState.CONNECTION_LOST;
						
						// The QR camera preview is paused while the server connection is lost and
						// restarted on reconnect.
						if (qrCamera != null) {
							appData.cameraRunning = false;
							qrCamera.stopPreview();
							qrCamera.cancelAutoFocus();
						}
						
						// The lost-connection dialog is skipped if a progress dialog or another
						// message is already shown.
						if (appData.appProgressDlg == null && !appData.appMessageIsShown) {
							if (appData.appConnectingDlgTimer != null) {
								appData.appConnectingDlgTimer.cancel();
							}
							showConnectionLostDialog(R.string.err_ssms_server_connection_lost);												
						}
						break;
					case 4:
						// On reconnect the state is restored from which activation screen is open.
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

						if (activityName.equals("WebViewActivity")) {
							// A blank or non-http page left after the reconnect is stepped back
							// from.
							if (appData.appWebView.getUrl().equals("about:blank") || !appData.appWebView.getUrl().startsWith("http")) {
								appData.appWebView.goBack();
							}
						}
						// The progress dialog is dismissed and all its tracking fields are cleared
						// together.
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
	
	protected void doActivationBegin(Message msg) {
		try {
			Bundle bundle = msg.getData();
			if (bundle != null) {
				String device = bundle.getString("DEVICE");
				if (device.equals(AstDeviceType.VIRTUALDEVICE.name())) {
					appData.appState = MidAppConst.AppState.ACTIVATE;
					appData.appDeviceType = AstDeviceType.VIRTUALDEVICE;
					// Without an activation screen the main screen is asked to swap its buttons;
					// the cast fails silently when it is not on top.
					if (!methods.activityAvailable("ActivateActivity")) {
						appData.changeView = true;
						try {
							RalriRixAndroid MainIntent = (RalriRixAndroid) methods.getLastActivity();
							MainIntent.changeButtons();
						} catch (Exception exc) {
						}
					}
				} else {
					appData.appDeviceType = AstDeviceType.MIDENTITY;
					// During hardware activation the buttons are re-enabled if the screen is open,
					// otherwise the view change is flagged.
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

}
