/*
 * Handles taps on the app's dialog buttons, choosing the response from an integer action code that
 * must be set through setAction before the dialog is tapped. Each code combines some of these
 * steps: clearing the progress dialog held in the shared AppData singleton, changing its state
 * flags, calling the SDK manager, finishing tracked activities from AppData.appActivityList, or
 * starting a new screen from the last tracked activity. Several codes take the head of
 * AppData.messageQueue and route it by its QUEUE_PRIORITY, DEVICE, QUEUE_TYPE and
 * CONFIRMATION_TYPE extras to activation step 3, TransactionActivity or DisplayMessageActivity.
 * The private helpers restart, closeActivities and activitiesClosingStack are shared between codes
 * so that each exit path resets state the same way.
 */
package com.soltatec.vakifbankandroid;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.selrira.midapp.ast.api.enums.AstConfirmationType;
import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.astdemo.config.CertificatePolicy;
import com.selrira.midapp.astdemo.util.D;
import com.ralririx.mobile.R;
import com.soltatec.helper.APPMethods;
import com.soltatec.mainscreen.RalriRixAndroid;
import com.soltatec.vakifbankandroid.MidAppConst.AppState;
import com.soltatec.vakifbankandroid.MidAppConst.AppTask;

public class DialogButtonListener implements DialogInterface.OnClickListener {
	/**
	 * Defaults to 0, which matches no case in onClick, so a listener whose action was never set
	 * only logs the tap.
	 */
	private int action = 0;
	private AppData appData;
	private AppConfigData appConfigData;

	/**
	 * Shared helper singleton; it is static so that the static restart method can use it as well.
	 */
	static Methods methods = Methods.INSTANCE;

	/**
	 * Both fields point at the shared singletons, so every change made here is seen by the rest of
	 * the app.
	 */
	public DialogButtonListener() {
		appData = AppData.INSTANCE;
		appConfigData = AppConfigData.INSTANCE;
	}

	public void setAction(int action) {
		this.action = action;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Log.i("DialogInterface", "onClick : " + action);
		switch (action) {
		// Action 1 dismisses any progress dialog and then performs a full restart.
		case 1:
			if (appData.appProgressDlg != null) {
				methods.removeConnectingDlg();
			}
			restart();
			break;
		// Action 2 removes the progress dialog and logs the login failure; the certificate-policy
		// checks that follow change no state.
		case 2: {
			if (appData.appProgressDlg != null) {
				Methods.INSTANCE.removeConnectingDlg();
			}
			Log.i("DialogButtonListner", "ERROR_LOGIN_FAILED");
			methods.getLastActivity();
			if (appConfigData.cfgCertificatePolicy != CertificatePolicy.hardware) {
			} else if (appConfigData.cfgCertificatePolicy == CertificatePolicy.both) {
			}
			break;
		}
		// Action 3 always clears the message flag and the progress dialog, but it logs out only
		// when APPMethods.appStatus is 1.
		case 3:
			appData.appMessageIsShown = false;
			if (appData.appProgressDlg != null) {
				methods.removeConnectingDlg();
			}
			if (APPMethods.appStatus == 1) {
				// The certificate bytes are cleared before savePreferences, then the SDK is
				// exited, the app logs out, and RalriRixAndroid is relaunched from the last
				// activity.
				appData.appCertificateBytes = null;
				methods.savePreferences();
				RalriRixAndroid.DoNotLogOut = false;
				appData.appInitAfterLogout = true;
				methods.restartApp(false);
				appData.appSdkManager.sdkExit();
				methods.appLogout();
				Intent intten = new Intent(methods.getLastActivity(),RalriRixAndroid.class);
				// CLEAR_TASK together with NEW_TASK clears the task and starts RalriRixAndroid as
				// its new root.
				intten.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				// The same four flags are used by action 9 and by restart, so every relaunch path
				// leaves the same task layout.
				intten.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intten.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intten.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				methods.getLastActivity().startActivity(intten);
			}
			break;
		case 4:
			// Only the software and hardware policies count as external signature; any other
			// policy, such as both, takes the PIN-change branch below, which checks the queue's
			// priorities first.
			boolean externalSignature = appConfigData.cfgCertificatePolicy == CertificatePolicy.software
					|| appConfigData.cfgCertificatePolicy == CertificatePolicy.hardware;
			if (!externalSignature) {
				// Changing PIN
				if (!appData.messageQueue.isEmpty()) {
					Bundle tmpBundle = appData.messageQueue.get(0);
					String device = tmpBundle.getString("DEVICE");
					boolean priorityFound = false;

					// the queue is only processed if it holds a message of the current device's priority
					for (int i = 0; i < appData.messageQueue.size(); i++) {
						Bundle bundle = appData.messageQueue.get(i);

						// A MIDENTITY device looks for priority 1 and any other device type looks
						// for priority 2. For example, with a VIRTUALDEVICE and queued priorities
						// [3, 2], the 2 sets priorityFound, and the head, priority 3, is then
						// handled as a PIN-change failure.
						if (appData.appDeviceType == AstDeviceType.MIDENTITY) {
							if (bundle.getInt("QUEUE_PRIORITY") == 1)
								priorityFound = true;
						} else {
							if (bundle.getInt("QUEUE_PRIORITY") == 2)
								priorityFound = true;
						}
					}
					if (priorityFound) {
						// Only the head is removed and handled, even when the matching message
						// sits further down the queue; tmpBundle was captured before the scan.
						appData.messageQueue.remove(0);

						Bundle bundle = tmpBundle;
						int priority = bundle.getInt("QUEUE_PRIORITY");
						int queue_type = bundle.getInt("QUEUE_TYPE");

						// The switch has no default, so a head whose priority is outside 1 to 4 is
						// dropped without opening any screen.
						switch (priority) {
						// Priorities 3 and 4 mean a failed PIN change: a message without DEVICE
						// goes to TransactionActivity as a hardware failure, and one with a device
						// opens a software failure message.
						case 3:
						case 4:
							if (device == null) {
								appData.mConfirmationType = AstConfirmationType.HARDWARE_CONFIRMATION.getKey();
								appData.changeView = true;
								appData.appState = AppState.HARDWARE_PIN_CHANGE_FAILED;
								Intent intent = new Intent(
										methods.getLastActivity(),
										TransactionActivity.class);
								methods.getLastActivity().startActivity(intent);
							} else {
								appData.appState = AppState.SOFTWARE_PIN_CHANGE_FAILED;
								showDisplayMessage(bundle);
							}
							break;
						// Priorities 1 and 2 need confirmation. Confirmation type 0 with a named
						// device and queue type 1 continues activation at step 3 and marks the
						// state LOGGED_IN. A missing device shows a hardware confirmation, and any
						// other case shows the bundle's own confirmation.
						case 1:
						case 2:
							int confirmationType = bundle
									.getInt("CONFIRMATION_TYPE");
							if (confirmationType == 0 && device != null && queue_type == 1) {
								appData.changeView = true;
								Intent intent = new Intent(methods.getLastActivity(), MobileSignatureActivationStep3.class);
								methods.getLastActivity().startActivity(intent);
								appData.appState = AppState.LOGGED_IN;
							} else if (device == null) {
								appData.mConfirmationType = AstConfirmationType.HARDWARE_CONFIRMATION.getKey();
								appData.changeView = true;
								Intent intent = new Intent(methods.getLastActivity(), TransactionActivity.class);
								methods.getLastActivity().startActivity(intent);
							} else {
								showConfirmation(bundle);
							}break;
						}
					} else {
						// When no message has the wanted priority, the queue is left untouched.
						// Outside ERROR, the dialog and message state are cleared and a PIN change
						// is requested unless one is already in progress; in ERROR, the app
						// restarts. Any exception is logged at level 3.
						try {
							if (appData.appState != AppState.ERROR) {
								methods.removeConnectingDlg();
								appData.messageBundle = null;
								appData.appMessageIsShown = false;
								if (appData.appState != AppState.CHANGING_PIN) {
									appData.appSdkManager.sdkPinChangeRequest();
								}
							} else {
								restart();
							}
						} catch (Exception e) {
							D.debug(3,
									appData.ID, e);
						}
					}
				} else {
					// An empty queue takes the same fallback as a queue with no matching priority.
					try {
						if (appData.appState != AppState.ERROR) {
							methods.removeConnectingDlg();
							appData.messageBundle = null;
							appData.appMessageIsShown = false;
							if (appData.appState != AppState.CHANGING_PIN) {
								appData.appSdkManager.sdkPinChangeRequest();
							}
						} else {
							restart();
						}
					} catch (Exception e) {
						D.debug(3,
								appData.ID, e);
					}
				}
			} else {
				if (!appData.messageQueue.isEmpty()) {
					// With an external-signature policy, the head is taken whatever its priority.
					// A DEVICE equal to the VIRTUALDEVICE name selects device 0; any other name,
					// or no name, selects MIDENTITY and device 1.
					Bundle bundle = appData.messageQueue.get(0);
					appData.messageQueue.remove(0);
					String device = bundle.getString("DEVICE");
					if (device != null) {
						if (device
								.equals(AstDeviceType.VIRTUALDEVICE.name())) {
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

					int priority = bundle.getInt("QUEUE_PRIORITY");
					int queue_type = bundle.getInt("QUEUE_TYPE");

					// Priorities outside 1 to 4 are consumed silently here as well, because the
					// switch has no default.
					switch (priority) {
					case 1:
					case 2:
						int confirmationType = bundle
								.getInt("CONFIRMATION_TYPE");
						if (confirmationType == 0 && device != null && queue_type == 1) {
							appData.changeView = true;
							Intent intent = new Intent(methods.getLastActivity(), MobileSignatureActivationStep3.class);
							methods.getLastActivity().startActivity(intent);
							appData.appState = AppState.LOGGED_IN;
						} else if (device == null) {
							appData.mConfirmationType = AstConfirmationType.HARDWARE_CONFIRMATION.getKey();
							appData.changeView = true;
							Intent intent = new Intent(methods.getLastActivity(), TransactionActivity.class);
							methods.getLastActivity().startActivity(intent);
						} else {
							showConfirmation(bundle);
						}

						break;
					case 3:
					case 4:
						if (device == null) {
							appData.mConfirmationType = AstConfirmationType.HARDWARE_CONFIRMATION.getKey();
							appData.changeView = true;
							appData.appState = AppState.HARDWARE_PIN_CHANGE_FAILED;
							Intent intent = new Intent(
									methods.getLastActivity(),
									TransactionActivity.class);
							methods.getLastActivity().startActivity(intent);
						} else {
							appData.appState = AppState.SOFTWARE_PIN_CHANGE_FAILED;
							showDisplayMessage(bundle);
						}
					}

				} else {
					try {
						if (appData.appState != AppState.ERROR) {
							methods.removeConnectingDlg();
							appData.messageBundle = null;
							appData.appMessageIsShown = false;
							if (appData.appState != AppState.CHANGING_PIN) {
								appData.appSdkManager.sdkPinChangeRequest();
							}
						} else {
							restart();
						}
					} catch (Exception e) {
						D.debug(3,
								appData.ID, e);
					}
				}
			}
			break;
		// Action 5 restarts fully in ERROR. Otherwise it resets the whitelist and error flags and
		// calls restartApp without starting RalriRixAndroid itself, unlike restart.
		case 5:
			if (appData.appState == AppState.ERROR) {
				restart();
			} else {
				appData.whitelistNotified = false;
				appData.showError = false;
				appData.changeView = true;
				appData.appInitAfterLogout = true;
				methods.restartApp(false);
			}
			break;
		case 6:
			// Action 6 routes the queue head only when a message bundle is pending and the queue
			// is non-empty, switching the task to DEVICE_NAME first. The routing is the same as
			// action 4's external-signature branch.
			if (appData.messageBundle != null) {
				appData.appTask = AppTask.DEVICE_NAME;
				if (!appData.messageQueue.isEmpty()) {
					Bundle bundle = appData.messageQueue.get(0);
					appData.messageQueue.remove(0);
					String device = bundle.getString("DEVICE");
					if (device != null) {
						if (device
								.equals(AstDeviceType.VIRTUALDEVICE.name())) {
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

					int priority = bundle.getInt("QUEUE_PRIORITY");
					int queue_type = bundle.getInt("QUEUE_TYPE");

					switch (priority) {
					case 1:
					case 2:
						int confirmationType = bundle
								.getInt("CONFIRMATION_TYPE");
						if (confirmationType == 0 && device != null && queue_type == 1) {
							appData.changeView = true;
							Intent intent = new Intent(methods.getLastActivity(), MobileSignatureActivationStep3.class);
							methods.getLastActivity().startActivity(intent);
							appData.appState = AppState.LOGGED_IN;
						} else if (device == null) {
							appData.mConfirmationType = AstConfirmationType.HARDWARE_CONFIRMATION.getKey();
							appData.changeView = true;
							Intent intent = new Intent(methods.getLastActivity(), TransactionActivity.class);
							methods.getLastActivity().startActivity(intent);
						} else {
							showConfirmation(bundle);
						}

						break;
					case 3:
					case 4:
						if (device == null) {
							appData.mConfirmationType = AstConfirmationType.HARDWARE_CONFIRMATION.getKey();
							appData.changeView = true;
							appData.appState = AppState.HARDWARE_PIN_CHANGE_FAILED;
							Intent intent = new Intent(
									methods.getLastActivity(),
									TransactionActivity.class);
							methods.getLastActivity().startActivity(intent);
						} else {
							appData.appState = AppState.SOFTWARE_PIN_CHANGE_FAILED;
							showDisplayMessage(bundle);
						}
					}

				} else {
					// This is the fallback for an empty queue and also for the no-bundle case
					// below. Outside ERROR, it removes the dialog and sends the property-set
					// request, logging any exception at level 3. In ERROR, it drops the progress
					// dialog reference and restarts.
					if (appData.appState != AppState.ERROR) {
						if (appData.appProgressDlg != null) {
							methods.removeConnectingDlg();
						}
						appData.changeView = true;
						try {
							appData.appSdkManager
							.sdkDoSetPropertyRequest();
						} catch (Exception e) {
							D.debug(3, appData.ID, e);
						}
					} else {
						appData.appProgressDlg = null;
						restart();
					}
				}
			} else {
				if (appData.appState != AppState.ERROR) {
					if (appData.appProgressDlg != null) {
						methods.removeConnectingDlg();
					}
					appData.changeView = true;
					try {
						appData.appSdkManager
						.sdkDoSetPropertyRequest();
					} catch (Exception e) {
						D.debug(3, appData.ID, e);
					}
				} else {
					appData.appProgressDlg = null;
					restart();
				}
			}
			break;
		case 7:
			// Re-enables the PIN buttons of a PIN screen that has them; the app password screen
			// (step 3) that answers the SDK's PIN request has none and stays usable.
			if (methods.getLastActivity().findViewById(R.id.btn_enter_pin_ok) != null) {
				// The cancel button is looked up without a null check, so any screen that has the
				// OK button is expected to have the cancel button too.
				methods.getLastActivity().findViewById(R.id.btn_enter_pin_cancel).setEnabled(true);
				methods.getLastActivity().findViewById(R.id.btn_enter_pin_ok).setEnabled(true);
			}
			if (appData.appProgressDlg != null) {
				methods.removeConnectingDlg();
			}
			// Action 7 restarts the app only when the state is ERROR; otherwise it just re-enables
			// the buttons and removes the dialog.
			if (appData.appState == AppState.ERROR) {
				appData.changeView = true;
				appData.appInitAfterLogout = true;
				methods.restartApp(false);
			}
			break;
		case 8:
			restartActivation();
			break;
		case 9:
			// user locked
			if (appData.appProgressDlg != null) {
				methods.removeConnectingDlg();
			}
			// A policy other than hardware exits the SDK, marks the app for init and relaunches
			// RalriRixAndroid in a fresh task. The hardware policy goes through restart, which
			// also sets changeView and appInitAfterLogout.
			if (appConfigData.cfgCertificatePolicy != CertificatePolicy.hardware) {
				Log.i("**ERROR_USER_LOCKED***", "***!CertificatePolicy.hardware**");
				appData.appMessageIsShown = false;
				appData.appInit = true;
				methods.sdkExit();
				appData.appMessageIsShown = false;
				if (appData.appProgressDlg != null) {
					methods.removeConnectingDlg();
				}
				Intent intt = new Intent(methods.getLastActivity(),RalriRixAndroid.class);
				intt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intt.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				methods.getLastActivity().startActivity(intt);
			} else {
				restart();
			}
			break;
		// Action 10 disconnects the hardware device, then finishes tracked activities from the top
		// down until it reaches a stop screen; that screen and everything beneath it stay open.
		// For example, with [Main, HardwareConnect, Transaction, EnterPin], EnterPin and
		// Transaction are closed and Main is kept.
		case 10:
			try {
				appData.appSdkManager.sdkDoDisconnectHwDevice();

				boolean startClose = false;
				if (methods.activityAvailable("HardwareConnectActivity")) {
					for (int i = appData.appActivityList.size() - 1; i >= 0; i--) {
						if (!appData.appActivityList.get(i).getClass().getSimpleName().equals("HardwareConnectActivity") && !startClose) {
							appData.appActivityList.get(i).finish();
							methods.removeActivity(appData.appActivityList.get(i));
						} else {
							startClose = true;
						}
					}
				} else {
					// Without a HardwareConnectActivity, closing stops at the first WebView,
					// MessageSign or QrLogin activity met from the top. If none is found, every
					// tracked activity is finished.
					for (int i = appData.appActivityList.size() - 1; i >= 0; i--) {
						String activity = appData.appActivityList.get(i).getClass().getSimpleName();
						if (!activity.equals("WebViewActivity") && !activity.equals("MessageSignActivity")
								&& !activity.equals("QrLoginActivity") && !startClose) {
							appData.appActivityList.get(i).finish();
							methods.removeActivity(appData.appActivityList.get(i));
						} else {
							startClose = true;
						}
					}
				}
				appData.appMessageIsShown = false;
			} catch (Exception e) {
				D.debug(4,
						appData.ID, e);
			}

			break;
		// Action 11 keeps the screen that belongs to the current task. A task not listed closes
		// nothing, but the device, login and hardware fields below are still reset.
		case 11:
			if (appData.appTask == AppTask.WEB_VIEW) {
				activitiesClosingStack("WebViewActivity");
			} else if (appData.appTask == AppTask.MESSAGE_SIGN) {
				activitiesClosingStack("MessageSignActivity");
			} else if (appData.appTask == AppTask.QR_LOGIN) {
				activitiesClosingStack("QrLoginActivity");
			} else if (appData.appTask == AppTask.INFO) {
				activitiesClosingStack("AboutActivity");
			} else if (appData.appTask == AppTask.SETTINGS) {
				activitiesClosingStack("ConfigActivity");
			} else if (appData.appTask == AppTask.LICENCE) {
				activitiesClosingStack("LicenceActivity");
			} else if (appData.appTask == AppTask.CHANGE_PIN) {
				activitiesClosingStack("ChangePinActivity");
			}
			appData.activeDevice = 0;
			appData.loggedInStatus = 1;
			appData.hardwareState = AppState.START;
			appData.appMessageIsShown = false;
			appData.hardwareTransactionTimer = null;
			break;

		// Action 12 finishes the top two tracked activities. The second getLastActivity call
		// reaches the lower one only because removeActivity has dropped the first.
		case 12:
			appData.changeView = true;
			appData.appMessageIsShown = false;
			methods.getLastActivity().finish();
			methods.removeActivity(methods.getLastActivity());
			methods.getLastActivity().finish();
			methods.removeActivity(methods.getLastActivity());
			break;
		// Action 13 with logged-in status 2 finishes every ChangePinActivity, and only during a
		// hardware PIN change. In any other status, it walks down from the top. It finishes every
		// screen that is not one of the four hardware-flow screens, skips those four, and stops
		// closing once it reaches HardwareConnectActivity.
		case 13:
			if (appData.loggedInStatus == 2) {
				if (methods.activityAvailable("ChangePinActivity") && appData.hardwareState == AppState.HARDWARE_PIN_CHANGE_BEGIN) {
					for (int i = 0; i < appData.appActivityList.size(); i++) {
						if (appData.appActivityList.get(i).getClass().getSimpleName().equals("ChangePinActivity")) {
							appData.appActivityList.get(i).finish();
							methods.removeActivity(appData.appActivityList.get(i));
						}
					}
				}
			} else {
				boolean startClose = false;
				if (methods.activityAvailable("HardwareConnectActivity")) {
					for (int i = appData.appActivityList.size() - 1; i >= 0; i--) {
						String activity = appData.appActivityList.get(i).getClass().getSimpleName();
						if (!activity.equals("HardwareConnectActivity") && !activity.equals("TransactionActivity") && !activity.equals("EnterPinActivity") && !activity.equals("DisplayMessageActivity") && !startClose) {
							appData.appActivityList.get(i).finish();
							methods.removeActivity(appData.appActivityList.get(i));
						} else if (appData.appActivityList.get(i).getClass().getSimpleName().equals("HardwareConnectActivity")) {
							startClose = true;
						}
					}
				}
			}
			// Whichever branch ran, the login status returns to 1 and the hardware state to START.
			appData.loggedInStatus = 1;
			appData.hardwareState = AppState.START;
			appData.appMessageIsShown = false;
			break;
		case 14:
			// This calls the no-argument closeActivities on Methods, not the private overload
			// below.
			methods.closeActivities();
			break;
		}
	}

	/**
	 * Walks the activity list from the top and finishes each activity until the first one whose
	 * simple name equals keepThisActivity; that one and everything beneath it stay open. If no
	 * name matches, every tracked activity is finished.
	 */
	private void closeActivities(String keepThisActivity) {
		boolean startClose = false;
		for (int i = appData.appActivityList.size() - 1; i >= 0; i--) {
			if (!appData.appActivityList.get(i).getClass().getSimpleName().equals(keepThisActivity) && !startClose) {
				appData.appActivityList.get(i).finish();
				methods.removeActivity(appData.appActivityList.get(i));
			} else {
				startClose = true;
			}
		}
	}

	private void activitiesClosingStack(String keepThisActivity) {
		// A queued message of priority 1 or 3 keeps the current screen open; the head is consumed
		// instead. For example, for the queue [2, 3], the head is removed and a badge reading "2"
		// becomes "1". For a single-message queue, the badge is hidden and reset to "0".
		if (!appData.messageQueue.isEmpty()) {
			boolean goBackToDashboard = true;
			for (int i = 0; i < appData.messageQueue.size(); i++) {
				Bundle tmpBundle = appData.messageQueue.get(i);
				int priority = tmpBundle.getInt("QUEUE_PRIORITY");
				if (priority == 1 || priority == 3) {
					goBackToDashboard = false;
				}
			}
			if (goBackToDashboard) {
				closeActivities(keepThisActivity);
			} else {
				if (appData.messageQueue.size() == 1) {
					appData.messageQueue.remove(0);
					methods.getLastActivity().findViewById(R.id.notification).setVisibility(View.GONE);
					TextView counter = (TextView) methods.getLastActivity().findViewById(R.id.notification_count);
					counter.setText("0");
				} else {
					appData.messageQueue.remove(0);
					TextView counter = (TextView) methods.getLastActivity().findViewById(R.id.notification_count);
					// The badge text must hold a plain integer, or parseInt throws.
					int tmpQ = Integer.parseInt(counter.getText().toString());
					tmpQ = tmpQ - 1;
					counter.setText(tmpQ + "");
				}
			}
		} else {
			closeActivities(keepThisActivity);
		}
	}

	/**
	 * Outside hardware registration, when LoginActivity is not tracked, it finishes the entries at
	 * index 2 and then 1 and starts activation step 1 from the last one left. This needs at least
	 * three tracked activities. When LoginActivity is tracked, only the top activity is closed.
	 */
	private void restartActivation() {
		if (appData.appTask != AppTask.APP_REGISTRATION_HARDWARE) {
			if (!methods.activityAvailable("LoginActivity")) {
				appData.changeView = true;
				appData.appMessageIsShown = false;
				// Index 2 is removed before index 1 so that removing the lower entry cannot shift
				// the higher one.
				appData.appActivityList.get(2).finish();
				methods.removeActivity(appData.appActivityList.get(2));
				appData.appActivityList.get(1).finish();
				methods.removeActivity(appData.appActivityList.get(1));

				Intent activateIntent = new Intent(methods.getLastActivity(),
						MobileSignatureActivationStep1.class);
				methods.getLastActivity().startActivity(activateIntent);
			} else {
				appData.changeView = true;
				appData.appMessageIsShown = false;
				methods.getLastActivity().finish();
				methods.removeActivity(methods.getLastActivity());
			}
		} else {
			// During hardware registration, the screen stays open: the state returns to
			// registration and the activate button is re-enabled for another attempt.
			appData.appState = AppState.APP_REGISTRATION_HARDWARE;
			methods.getLastActivity().findViewById(R.id.btn_init_activate).setEnabled(true);
			methods.removeConnectingDlg();
		}

	}

	/**
	 * Marks the view for change and the app for init after logout, then calls restartApp(false).
	 * After that, it starts RalriRixAndroid from the last activity as the root of a new cleared
	 * task.
	 */
	private static void restart() {
		Log.i("DialogButtonListner Restart", "restart");
		AppData.INSTANCE.changeView = true;
		AppData.INSTANCE.appInitAfterLogout = true;
		Methods.INSTANCE.restartApp(false);
		Intent intt = new Intent(methods.getLastActivity(),RalriRixAndroid.class);
		intt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intt.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		methods.getLastActivity().startActivity(intt);
	}

	/**
	 * Passes the message text and type to DisplayMessageActivity as intent extras; the only
	 * AppData field it changes is changeView.
	 */
	private void showDisplayMessage(Bundle bundle) {
		String display_data = bundle.getString("DISPLAY_DATA");
		String message_type = bundle.getString("MESSAGE_TYPE");
		Intent intent = new Intent(methods.getLastActivity(),
				DisplayMessageActivity.class);
		intent.putExtra("DISPLAY_DATA", display_data);
		intent.putExtra("MESSAGE_TYPE", message_type);
		D.debug(1, appData.ID
				+ "Display Data: '" + display_data + "'", null);
		appData.changeView = true;
		methods.getLastActivity().startActivity(intent);
	}

	/**
	 * Unlike showDisplayMessage, it passes the display data and confirmation type through AppData
	 * fields rather than intent extras. A missing CONFIRMATION_TYPE reads as 0, and a failed
	 * launch is logged at level 4.
	 */
	private void showConfirmation(Bundle bundle) {
		appData.appDisplayData = bundle.getString("DISPLAY_DATA");
		appData.mConfirmationType = bundle.getInt("CONFIRMATION_TYPE");
		D.debug(1, appData.ID
				+ "Display Data: '" + appData.appDisplayData + "'", null);
		try {
			appData.changeView = true;
			Intent intent = new Intent(methods.getLastActivity(),
					TransactionActivity.class);
			methods.getLastActivity().startActivity(intent);
		} catch (Exception e) {
			D.debug(4, appData.ID, e);
		}
	}

}
