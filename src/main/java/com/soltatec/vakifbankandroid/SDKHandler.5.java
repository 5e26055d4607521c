package com.soltatec.vakifbankandroid;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.android.gcm.GCMRegistrar;
import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.ast.api.enums.AstStatus;
import com.selrira.midapp.astdemo.config.CertificatePolicy;
import com.selrira.midapp.astdemo.util.D;
import com.ralririx.mobile.R;
import com.soltatec.helper.APPMethods;
import com.soltatec.mainscreen.RalriRixAndroid;

/**
 * Handler that turns messages from the authentication SDK into app state changes and dialogs. The
 * activation and login results are routed here; all state is shared through the AppData,
 * AppConfigData and Methods singletons.
 */
public class SDKHandler extends Handler
{
    private Methods methods = Methods.INSTANCE;
    private AppData appData = AppData.INSTANCE;
    private AppConfigData appConfigData = AppConfigData.INSTANCE;

    private boolean loginBegin = false;
    private DialogButtonListener dialogButtonListener = new DialogButtonListener();

    protected void doActivationEnd(Message msg)
    {
		try
        {
			Bundle bundle = msg.getData();
			if(bundle != null)
            {
                // valueOf throws if STATUS is missing or holds an unknown name. The outer catch
                // logs this, and the message is dropped with no dialog shown.
                AstStatus status = AstStatus.valueOf(bundle.getString("STATUS"));
				if(status == AstStatus.INVALID_STATE || status == AstStatus.INVALID_USER_ID)
                {
					// appStatus is 1 only for INVALID_STATE and INVALID_USER_ID; every other
					// status resets it to 0. It is recomputed the same way before the reactivation
					// error alert.
					APPMethods.appStatus = 1;
				}
				else	
					APPMethods.appStatus = 0;
				D.debug(1, appData.ID + "Activation end status: " + status.name(), null);

                if(appData.appState == MidAppConst.AppState.ACTIVATING)
                {
                    // A message with what == 14 is treated as a success and saves the user id even
                    // when the status is an error. The error branches further down still run for
                    // it.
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
                    // what == 2 is the first-activation message; any other value is handled as
                    // reactivation. That path also forces the state to
                    // SOFTWARE_PIN_UNBLOCK_FINISHED, replacing the value set just above.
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
                        // The state becomes ACTIVATE_SOFTWARE_FINISHED only when no
                        // ReactivateActivity is open. In a reactivation it keeps the value set
                        // earlier in this method.
                        if (methods.activityAvailable("ReactivateActivity") == false)
                            appData.appState = MidAppConst.AppState.ACTIVATE_SOFTWARE_FINISHED;
                        showMessageDialog(resMessage);
                        if (appConfigData.mUsePushNotification)
                            GCMRegistrar.unregister(appData.appActivityList.get(0));
                    }
                    else if(status == AstStatus.APP_REGISTERED)
                    {
                        appData.appState = MidAppConst.AppState.ACTIVATE;
                        // Bu esnada App başarıyla kayıt edilmiştir.
                        showMessageDialog(R.string.app_registered);
                        APPMethods.iReActiationStatus = 1;
                    }
                    else
                    {
                        // Builds the error text from the status and message type. It is read only
                        // by the branches that show msg_text.
                        int status_message_id = getStatusMessage(status, msg.what);

                        String msg_text = methods.getLastActivity().getResources().getString(status_message_id);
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

                            // Set before any error dialog is shown. doLoginBegin checks this flag
                            // and only starts the main screen while it is false.
                            appData.appMessageIsShown = true;

                            if (status == AstStatus.UNKNOWN_CERTIFICATE)
                            {
                                // Takes this branch only when UNKNOWN_CERTIFICATE's ordinal is 21,
                                // since 21 + 1000 = 1021. If the enum order changes, the code
                                // falls through to AftherUnMapthCertificateReActiveApp.
                                if ((status.ordinal() + 1000) == 1021)
                                    MidAppDialogAlert.showAlert(R.string.err_unmapped_certificate_reactivation, "", status.ordinal() + 1000, 0, null, btnListenerUnmappedCertificate, false);
                                else
                                    AftherUnMapthCertificateReActiveApp();
                            }
                            else
                            {
                                // Message 14 keeps the listener's action at 3. Other messages pick
                                // action 12 for a duplicate user id, or action 8 otherwise.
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
                                        // Clears the reactivation flag so the next result is not
                                        // reported as a reactivation.
                                        APPMethods.bFromReActivateLing = false;
                                        dialogButtonListener.setAction(8);
                                    }
                                }

                                APPMethods.iReActiationStatus = 2;

                                if (msg_text.contains("TAG_VERSION"))
                                {
                                    String tagName = "";
                                    // The software app name is used when the policy is software,
                                    // or when it is both and activeDevice is 0. Otherwise the
                                    // hardware name is used.
                                    if ((appConfigData.cfgCertificatePolicy == CertificatePolicy.software) || ((appConfigData.cfgCertificatePolicy == CertificatePolicy.both) && (appData.activeDevice == 0)))
                                        tagName = methods.getLastActivity().getResources().getString(R.string.app_name_software);
                                    else
                                        tagName = methods.getLastActivity().getResources().getString(R.string.app_name_hardware);
                                    msg_text = msg_text.replace("TAG_NAME", "(" + tagName + ")");
                                    // The result of replace is not assigned, so the message text
                                    // keeps the TAG_VERSION placeholder.
                                    msg_text.replace("TAG_VERSION", appData.appVersion);
                                }

                                if(status == AstStatus.INVALID_STATE || status == AstStatus.INVALID_USER_ID)
                                {
                                    APPMethods.appStatus = 1;
                                }
                                else
                                    APPMethods.appStatus = 0;
                                // The dialog code is the status ordinal offset by 1400. For
                                // example, ordinal 5 gives code 1405. The action set on
                                // dialogButtonListener above decides what the OK button does.
                                MidAppDialogAlert.showAlert(resMessage, " ", status.ordinal() + 1400, 0, null, dialogButtonListener, true);
                            }
                        }
                    }
                }
                else if(appData.appState == MidAppConst.AppState.ACTIVATING_HARDWARE)
                {
                    if(status == AstStatus.OK)
                    {
                        appData.appState = MidAppConst.AppState.ACTIVATE_HARDWARE_FINISHED;
                        showMessageDialog(R.string.app_activated_hardware);
                    }
                    else if (status == AstStatus.WRONG_CREDENTIALS)
                    {
                        appData.appMessageIsShown = true;
                        int status_message_id = getStatusMessage(status, msg.what);
                        String msg_text = methods.getLastActivity().getResources().getString(status_message_id);

                        // The connecting dialog is closed before the alert so the two do not
                        // overlap.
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

                        // Re-enables the activation buttons so the user can enter a new code after
                        // expiry. This assumes the current activity has these views; otherwise
                        // findViewById returns null and the outer catch logs the exception.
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

                        MidAppDialogAlert.showAlert(R.string.app_not_activated_hardware, msg_text, status.ordinal() + 1400, 0, null, false);
                    }
                }
				// should not happen
                else
				{
                    // Activation results are expected only while ACTIVATING or
                    // ACTIVATING_HARDWARE.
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
	 * Handles the SDK's login-begin message. It either logs in directly after PIN/PUK setup,
	 * restarts the app to switch device, or opens the main screen with the user id list.
	 */
	protected void doLoginBegin(Message msg)
	{
		try
		{
            if (appData.appState == MidAppConst.AppState.SET_PIN_PUK_FINISHED)
            {
                // Logs in with the PIN just set, then clears the entered PIN and activation
                // numbers.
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
				// The extra "request activation" entry is appended after the SDK's ids, so it is
				// always the last entry in the list.
				appData.appUserIdList = bundle.getStringArrayList("USERID_LIST");
				appData.appUserIdList.add(methods.getLastActivity().getResources().getString(R.string.menu_request_activation));
				// With the both policy on device 1, the app switches to MIDENTITY and restarts
				// instead of continuing. Activation-finished and PIN-unblock states are excluded.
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
					// loginBegin is only set here and below, when the top activity is not
					// LoginActivity.
					loginBegin = true;
				}
			}
			else
			{
				Bundle bundle = msg.getData();
				if(bundle != null)
				{
					String device = bundle.getString("DEVICE");
					// Any device name other than VIRTUALDEVICE maps to MIDENTITY. A missing DEVICE
					// value throws, and the catch logs it.
					if(device.equals(AstDeviceType.VIRTUALDEVICE.name()))
						appData.appDeviceType = AstDeviceType.VIRTUALDEVICE;
					else
						appData.appDeviceType = AstDeviceType.MIDENTITY;

					Intent intent = new Intent(methods.getLastActivity(), RalriRixAndroid.class);
					appData.appUserIdList = bundle.getStringArrayList("USERID_LIST");
					appData.appUserIdList.add(methods.getLastActivity().getResources().getString(R.string.menu_request_activation));
					
					if(appData.appMessageIsShown == false)
					{
						if(appData.appState == MidAppConst.AppState.LOGIN)
						{
							// Finishes every activity except the first, from the top down, so the
							// main screen starts on a cleared stack.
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
}
