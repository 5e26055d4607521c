package com.soltatec.vakifbankandroid;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import com.selrira.midapp.ast.api.enums.AstConfirmationType;
import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.astdemo.config.CertificatePolicy;
import com.selrira.midapp.astdemo.util.D;
import com.ralririx.mobile.R;
import com.soltatec.helper.APPMethods;

import java.util.ArrayList;

/**
 * Handler that turns SDK callback results, delivered as Message bundles, into UI changes and
 * updates of the shared AppData and AppConfigData singletons. Every branch reads
 * AppData.INSTANCE.setPropertyMod and appState, so the order in which callbacks arrive decides
 * which screen reacts.
 */
public class SDKHandler extends Handler {

	private static DialogInterface.OnClickListener qrCodeDialogOnClickListener;
	/**
	 * Static, so the flag is shared by every SDKHandler instance and survives after this handler
	 * is replaced.
	 */
	private static boolean reportCancelled = false;
	protected AsyncTask<Void, Void, Void> mRegisterTask;
	private Methods methods = Methods.INSTANCE;
    private AppData appData = AppData.INSTANCE;
    private AppConfigData appConfigData = AppConfigData.INSTANCE;

	/**
	 * Only logs the "message" extra. It is unregistered from the first activity in appActivityList
	 * once the push token property has been set.
	 */
	private BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String newMessage = intent.getExtras().getString("message");
			Log.d("RECEIVE", "message: " + newMessage);
		}
	};

	private DialogButtonListener dialogButtonListener = new DialogButtonListener();

	/**
	 * Handles the start of a set-property request. setPropertyMod picks the property: "qrcode"
	 * sends the QR nonce, "pushNotification" sends the token, and any other value (including "")
	 * is treated as a device name change.
	 */
	protected void doSetPropertyBegin(Message msg) {
		try {
			Bundle bundle = msg.getData();
			if (null != bundle) {
				// valueOf throws on a missing or unknown STATUS name. The catch below only logs
				// it, so no branch runs.
				AstStatus status = AstStatus.valueOf(bundle.getString("STATUS"));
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
						// The token is sent with a "GCM:" prefix, matching the text logged just
						// above.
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
						// Re-enables the device name button only while that screen is on top.
						// Otherwise an open UpdateActivity is closed and also dropped from the
						// tracked activity list.
						if (methods.getLastActivity().getClass().getSimpleName().equals("DeviceNameActivity")) {
							methods.getLastActivity().findViewById(R.id.btn_init_device_name).setEnabled(true);
						} else if (methods.activityAvailable("UpdateActivity")) {
							methods.getLastActivity().finish();
							methods.removeActivity(methods.getLastActivity());
						}
					} else {
						D.debug(1, "SET_PROPERTY_BEGIN status: " + status, null);
						reportCancelled = true;
						// Marks the request as reported cancelled but clears requestCancelled, so
						// later callbacks are not treated as a user cancel.
						AppData.INSTANCE.requestCancelled = false;
					}
				}
			}
		} catch (Exception e) {
			D.debug(4, AppData.INSTANCE.ID, e);
		}
	}

	/**
	 * Handles the end of a set-property request. The qrcode and pushNotification branches reset
	 * setPropertyMod to "", so the next set-property cycle falls through to the device name branch
	 * unless the mode is set again.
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
					if (status == AstStatus.NEGATIVE) {
						// QR code was rejected
						MidAppDialogAlert.showAlert(R.string.err_wrong_qr_code, null, 115, 0, null, qrCodeDialogOnClickListener, false);
					}
				}
			} else if (AppData.INSTANCE.setPropertyMod.equals("pushNotification")) {
				// set pn-property finished
				Log.d("FIN", "set pn-property finished");
				AppData.INSTANCE.setPropertyMod = "";
				// Stops the pending registration task, if any. cancel(true) may interrupt it while
				// it runs.
				if (mRegisterTask != null) {
					mRegisterTask.cancel(true);
				}
				// Setting the field to null after unregistering makes this run at most once. A
				// second unregister of the same receiver would throw and be caught below.
				if (mHandleMessageReceiver != null) {
					AppData.INSTANCE.appActivityList.get(0).unregisterReceiver(mHandleMessageReceiver);
					mHandleMessageReceiver = null;
				}
			} else {
				// set dn-property finished
				Log.d("FIN", "set dn-property finished");

				Bundle bundle = msg.getData();
				if (null != bundle) {
					// The connecting dialog and its timer are removed before any result dialog is
					// shown, so the two never overlap.
					if (AppData.INSTANCE.appConnectingDlgTimer != null)
						AppData.INSTANCE.appConnectingDlgTimer.cancel();
					methods.removeConnectingDlg();

					AstStatus status = AstStatus.valueOf(bundle.getString("STATUS"));
					// Success only counts while DeviceNameActivity is on top. An OK status from
					// any other screen shows nothing.
					if (status == AstStatus.OK && methods.getLastActivity().getClass().getSimpleName().equals("DeviceNameActivity")) {
						if (AppConfigData.INSTANCE.mUsePushNotification) {
							registerPushNotification();
						}
						String device = bundle.getString("DEVICE");
						// The DEVICE value decides which stored name receives the typed input and
						// which finished state is set.
						if (device.equals(AstDeviceType.VIRTUALDEVICE.name())) {
							AppData.INSTANCE.mSoftwareDeviceName = AppData.INSTANCE.mInputDeviceName;
							AppData.INSTANCE.appState = MidAppConst.AppState.SOFTWARE_DEVICE_NAME_FINISHED;
						} else {
							AppData.INSTANCE.mHardwareDeviceName = AppData.INSTANCE.mInputDeviceName;
							AppData.INSTANCE.appState = MidAppConst.AppState.HARDWARE_DEVICE_NAME_FINISHED;
						}
						showMessageDialog(R.string.device_name_changed);
					} else if (status == AstStatus.TEXT_TOO_LONG) {
						AppData.INSTANCE.appState = MidAppConst.AppState.DEVICE_NAME_FAILED;
						dialogButtonListener.setAction(6);
						// Each failure status passes its own alert id, built from a base number
						// plus the status ordinal. Reordering AstStatus changes these ids.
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
	 * A hardware display message is handled right away when queueing is off and nothing is on
	 * screen, or when the certificate policy is not "both". Otherwise it is queued and the user is
	 * notified.
	 */
	protected void doInfoHardwareDisplayMessageBegin() {
		if ((!AppData.INSTANCE.queueCallbacks && !AppData.INSTANCE.appMessageIsShown) || AppConfigData.INSTANCE.cfgCertificatePolicy != CertificatePolicy.both) {
			// queueing not enabled or boths policy not used or no callback in
			// screen

			Bundle bundle = new Bundle();
			// Only the first pending bundle is kept as messageBundle. Later messages do not
			// replace it until it is reset to null.
			if (AppData.INSTANCE.messageBundle == null)
				AppData.INSTANCE.messageBundle = bundle;
			// Priority and type 3 mark the entry as a hardware message. sortQueue and
			// removeHDElement act on the queue that holds it.
			bundle.putInt("QUEUE_PRIORITY", 3);
			bundle.putInt("QUEUE_TYPE", 3);

			// Even on the direct path, a message is queued instead of shown after a failed device
			// name attempt or while another message is visible.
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
			// On confirmation screens only a read-only notification is shown, so the running
			// confirmation is not interrupted.
			if (methods.getLastActivity().getClass().getSimpleName().equals("EnterPinActivity") || methods.getLastActivity().getClass().getSimpleName().equals("DisplayMessageActivity") || methods.getLastActivity().getClass().getSimpleName().equals("TransactionActivity"))
				methods.showReadOnlyNotification();
			else
				methods.showNotification();
		}
	}

	/**
	 * Handles the end of a hardware display message. It closes the confirmation screen, then
	 * either drains the queue or resumes a pending PIN change or device name request.
	 */
	protected void doInfoHardwareDisplayMessageEnd() {
		Activity lastActivity = methods.getLastActivity();
		String lastActivityName = lastActivity.getClass().getSimpleName();
		// The screen stays open while an app message is displayed or a transaction is being sent,
		// because those states still need it.
		if ((lastActivityName.equals("EnterPinActivity") || lastActivityName.equals("TransactionActivity"))
                && AppData.INSTANCE.appState != MidAppConst.AppState.APP_DISPLAY_MESSAGE && AppData.INSTANCE.appState != MidAppConst.AppState.SENDING_TRANSACTION) {
			// close the confirmation screen unless a message or transaction is in progress
			lastActivity.finish();
			methods.removeActivity(lastActivity);
		}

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

		if (AppConfigData.INSTANCE.cfgCertificatePolicy == CertificatePolicy.hardware) {
			if (!AppData.INSTANCE.messageQueue.isEmpty()) {
				// With the hardware policy, the head of the queue is taken to be the message that
				// just ended.
				AppData.INSTANCE.messageQueue.remove(0);
			}
			if (((AppData.INSTANCE.appState == MidAppConst.AppState.SOFTWARE_PIN_CHANGE_FAILED) || (AppData.INSTANCE.appState == MidAppConst.AppState.HARDWARE_PIN_CHANGE_FAILED)) &&
					Methods.INSTANCE.activityAvailable("ChangePinActivity")) {
				// PIN change failed: request it again
				try {
					// messageBundle is cleared first, so the next incoming message becomes the
					// retained bundle.
					AppData.INSTANCE.messageBundle = null;
					AppData.INSTANCE.appSdkManager.sdkPinChangeRequest();
					if (lastActivityName.equals("ChangePinActivity"))
						lastActivity.findViewById(R.id.btn_changepin).setEnabled(false);
				} catch (Exception e) {
					D.debug(4, AppData.INSTANCE.ID, e);
				}
			} else if (Methods.INSTANCE.activityAvailable("DeviceNameActivity") && AppData.INSTANCE.appTask == MidAppConst.AppTask.DEVICE_NAME) {
				try {
					AppData.INSTANCE.messageBundle = null;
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
	 * Opens the PIN/PUK setup screen and forwards AST_CHECK_PIN_REASON unchanged. If the bundle is
	 * null, only the connecting dialog is removed.
	 */
	protected void doTransportPinBegin(Message msg) {
		try {
			methods.removeConnectingDlg();
			Bundle bundle = msg.getData();
			if (null != bundle) {
				AppData.INSTANCE.appState = MidAppConst.AppState.SET_PIN_PUK;
				AppData.INSTANCE.changeView = true;
				AppData.INSTANCE.appDeviceType = AstDeviceType.MIDENTITY;
				Intent intent = new Intent(methods.getLastActivity(), MobileSignatureActivationStep2.class);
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
				// The PUK fields are cleared as soon as any result arrives, whether it succeeded
				// or failed.
				AppData.INSTANCE.mPuk = "";
				AppData.INSTANCE.mPukReenter = "";
				AstStatus status = AstStatus.valueOf(bundle.getString("STATUS"));
				if (AppData.INSTANCE.appConnectingDlgTimer != null)
					AppData.INSTANCE.appConnectingDlgTimer.cancel();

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

	protected void doPinUnblockBegin() {
		try {
			// When the reactivation screen is open, only its button is re-enabled. No new screen
			// or state change happens.
			if (methods.activityAvailable("ReactivateActivity")) {
				methods.getLastActivity().findViewById(R.id.btn_reactivate_activate).setEnabled(true);
			} else {
				methods.removeConnectingDlg();
				AppData.INSTANCE.appState = MidAppConst.AppState.UNBLOCK_PIN;
				AppData.INSTANCE.appProgressDlgText = methods.getLastActivity().getResources().getString(R.string.connecting_ssms);
				// The flag is compared as text, ignoring case, so "TRUE" also opens the unblock
				// screen.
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
					// A positive counter shows the remaining tries. Zero or less shows the
					// maximum-retries text. Either text starts with a newline so it sits below the
					// title.
					int retries = bundle.getInt("RETRY_COUNTER");
					String alertText = "";
					if (retries > 0) {
						alertText = alertText + "\n" + methods.getLastActivity().getResources().getString(R.string.err_retries) + " " + retries;
					} else {
						alertText = alertText + "\n" + methods.getLastActivity().getResources().getString(R.string.err_max_retries);
					}
					// appMessageIsShown stays true until the alert is dismissed. This keeps other
					// callbacks from opening screens over it.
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
	 * Fills the device list from AVAILABLE_DEVICES. Tapping an entry starts the connection to that
	 * device.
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
					if (devices.size() > 0) {
						ArrayAdapter<String> adapterDevices = new ArrayAdapter<String>(methods.getLastActivity(), android.R.layout.simple_list_item_1, devices);
						deviceList.setAdapter(adapterDevices);
						deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
								try {
									methods.getLastActivity().findViewById(R.id.btn_hardware_search).setEnabled(false);
									String message = methods.getLastActivity().getString(R.string.connecting_hardware);
									// The first "%s" in the resource text is replaced with the
									// chosen device name. For example, "Connecting to %s" with
									// device "X" becomes "Connecting to X".
									message = message.replace("%s", devices.get(position));
									AppData.INSTANCE.appProgressDlgText = message;
									AppData.INSTANCE.appState = MidAppConst.AppState.CONNECTING;
									AppData.INSTANCE.appProgressDlgIsShown = true;
									AppData.INSTANCE.disconnectByUser = false;
									AppData.INSTANCE.appSdkManager.sdkDoConnectHwDevice(devices.get(position));
									// The list is disabled during the connection attempt, so a
									// second tap cannot start another one.
									deviceList.setEnabled(false);
									methods.showConnectingDlg();
								} catch (Exception e) {
									D.debug(3, AppData.INSTANCE.ID, e);
									Log.d("WARNING", "ListView already removed!");
								}
							}
						});
					} else { // no hardware found
						ArrayAdapter<String> adapterDevices = new ArrayAdapter<String>(methods.getLastActivity(), android.R.layout.simple_list_item_1, devices);
						deviceList.setAdapter(adapterDevices);
						TextView empty = new TextView(methods.getLastActivity().getApplicationContext());
						empty.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
						empty.setGravity(Gravity.CENTER);
						empty.setText(methods.getLastActivity().getString(R.string.err_no_hardware_found));
						// The empty view has to be attached to the list's parent, otherwise
						// setEmptyView has nothing to show.
						ViewGroup vg = (ViewGroup) deviceList.getParent();
						vg.addView(empty);
						deviceList.setEmptyView(empty);
					}
				} catch (Exception e) {
					D.debug(3, AppData.INSTANCE.ID, e);
					Log.d("WARNING", "Activity already removed!");
				}
			}
		}
	}

}
