package com.soltatec.vakifbankandroid;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.astdemo.util.D;
import com.selrira.midapp.astdemo.util.SysUtils;
import com.ralririx.mobile.R;
import com.soltatec.helper.RecordHelper;
import com.soltatec.mainscreen.RalriRixAndroid;

public class SDKHandler extends Handler {

    private Methods methods = Methods.INSTANCE;

    private AppData appData = AppData.INSTANCE;
    private AppConfigData appConfigData = AppConfigData.INSTANCE;
    private long appTransactionStartTime;
    private long hardwareTransactionStartTime;
    private boolean cancelTransaction = false;

    private DialogInterface.OnClickListener btnListenerUnmappedCertificate = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            D.debug(1, appData.ID + "UNMAPPED_CERTIFICATE dialog clicked: " + which, null);
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    appData.mSoftwareDeviceName = "";
                    if (appConfigData.supportFamilyScenario) {
                        try {
                            // Clearing the stored customer number may fail; the error is only
                            // logged and the unmapping continues.
                            RecordHelper _recordHe = new RecordHelper("_CusNum");
                            _recordHe.REC_removeAllData(methods.getLastActivity());
                            MobileSignatureActivationStep1.strCustomerNumber = "";
                        } catch (Exception e) {
                            Log.i("Error : ", e.toString() + "");
                        }
                        // Removing inside a forward index loop skips the element that moves into
                        // slot i, so of two adjacent equal IDs only the first is removed in one
                        // pass.
                        for (int i = 0; i < appData.appUserIdList.size(); i++) {
                            if (appData.appUserIdList.get(i).equals(appData.appUserId)) {
                                appData.appUserIdList.remove(i);
                            }
                        }
                        // More than one remaining entry keeps the user chooser; otherwise the app
                        // is deactivated and restarted as logged out.
                        if (appData.appUserIdList.size() > 1) {
                            ArrayAdapter<String> userIdAdapter = new ArrayAdapter<String>(methods.getLastActivity(), android.R.layout.simple_spinner_item, appData.appUserIdList);
                            userIdAdapter.setDropDownViewResource(R.layout.user_list_item);
                            Spinner userIdList = (Spinner) methods.getLastActivity().findViewById(R.id.userIdList);
                            userIdList.setAdapter(userIdAdapter);
                            userIdList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> arg0, View arg1, int userPosition, long arg3) {
                                    // The last spinner entry is treated as an action that opens
                                    // the main screen instead of a user ID.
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
                            // Sets the current user right away, because the listener may not fire
                            // until the user picks an entry.
                            appData.appUserId = appData.appUserIdList.get(userIdList.getSelectedItemPosition());
                        } else {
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
                        // Deactivation happens here only when ReactivateActivity is available; the
                        // family branch deactivates unconditionally.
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
                    // Reached after both branches, so the main screen is opened even after
                    // restartApp has been requested.
                    appData.changeView = true;
                    Intent myIntent = new Intent(methods.getLastActivity(), RalriRixAndroid.class);
                    methods.getLastActivity().startActivity(myIntent);
                    break;
                // Negative choice only closes the connecting dialog and leaves all stored data as
                // it was.
                case DialogInterface.BUTTON_NEGATIVE:
                    methods.removeConnectingDlg();
                    break;
                default:
                    break;
            }
        }
    };

    private Runnable appTransactionTimeoutCounter = new Runnable() {
        private int time = 0;

        @Override
        public void run() {
            D.debug(1, appData.ID + "appTransactionTimeoutCounter " + time, null);
            try {
                time++;
                // Elapsed time is measured from appTransactionStartTime, so that field must be set
                // before this counter is first run.
                long currentTime = System.currentTimeMillis() - appTransactionStartTime;
                // Limit is configured in seconds; multiplying by 1000 compares it with the elapsed
                // milliseconds.
                long appTran = appData.appTransactionTime * 1000;
                if (currentTime >= appTran) {
                    try {
                        if ((appData.appSdkManager != null) && (appData.appState != MidAppConst.AppState.ALERT)) {
                            cancelTransaction = true;
                            if (!appData.messageQueue.isEmpty()) {
                                // Type 0 means no queued item had the priority searched for below;
                                // it also results when the matching item itself carries QUEUE_TYPE
                                // 0, so the index is then ignored.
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
                                // No priority-2 entry was found, so the timeout cancels nothing
                                // and cancelTransaction is reset even though the state still moves
                                // to SENDING_TRANSACTION.
                                if (toBeRemovednewType == 0) {
                                    cancelTransaction = false;
                                } else if (toBeRemovednewType == 2) {
                                    methods.removeVDTransaction();
                                } else if (toBeRemovednewType == 1) {
                                    // Removing by index shifts later entries down; the loop above
                                    // has finished, so the stored index is still valid here.
                                    appData.messageQueue.remove(toBeRemovednewIndex);
                                    if (!appData.messageQueue.isEmpty()) {
                                        // The badge view is only looked up outside the idle view;
                                        // on that view the count is not updated.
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
                            // This state change happens whenever the SDK manager exists and no
                            // alert is showing, whether or not anything was removed from the
                            // queue.
                            appData.appState = MidAppConst.AppState.SENDING_TRANSACTION;
                        }
                    } catch (Exception e) {
                        D.debug(4, appData.ID, e);
                    } finally {
                        // Runs in finally so the virtual-device timer is stopped once the deadline
                        // passes, even if queue handling throws.
                        methods.cancelTransactionTimer(AstDeviceType.VIRTUALDEVICE);
                    }
                } else if (((methods.getLastActivity().getClass().getSimpleName().equals("TransactionActivity")) || (methods.getLastActivity().getClass().getSimpleName().equals("EnterPinActivity")))
                        && (appData.appDeviceType == AstDeviceType.VIRTUALDEVICE)) {
                    ProgressBar progressBar = (ProgressBar) methods.getLastActivity().findViewById(R.id.progress_bar);
                    if (progressBar != null) {
                        // Remaining seconds, truncated: with a 60 s limit and 12.7 s elapsed,
                        // delta is 47300 ms and diff is 47, so the bar shows 60 - 47 = 13.
                        long delta = appData.appTransactionTime * 1000 - currentTime;
                        long diff = delta / 1000L;
                        String text = methods.getLastActivity().getResources().getString(R.string.dlg_trn_progress_text);
                        String timeRemaining = String.format(text, diff);
                        SysUtils.setViewText(methods.getLastActivity(), R.id.progress_text, timeRemaining);
                        // Progress is measured in whole seconds elapsed, so the bar's maximum is
                        // expected to be appTransactionTime.
                        progressBar.setProgress(appData.appTransactionTime - (int) diff);
                    }
                }

            } catch (Exception e) {
                D.debug(4, appData.ID, e);
            }
        }
    };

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
                                    // A timed-out type-1 entry switches the active device back to
                                    // MIDENTITY before it is dropped.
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
                                appData.appDeviceType = AstDeviceType.MIDENTITY;
                            }
                            appData.appState = MidAppConst.AppState.SENDING_TRANSACTION;
                        }
                    } catch (Exception e) {
                        D.debug(4, appData.ID, e);
                    } finally {
                        // Always stops the MIDENTITY timer once the hardware deadline has passed,
                        // including after an exception.
                        methods.cancelTransactionTimer(AstDeviceType.MIDENTITY);
                    }
                } else if (((methods.getLastActivity().getClass().getSimpleName().equals("TransactionActivity")) || (methods.getLastActivity().getClass().getSimpleName().equals("EnterPinActivity")))
                        && (appData.appDeviceType == AstDeviceType.MIDENTITY)) {
                    ProgressBar progressBar = (ProgressBar) methods.getLastActivity().findViewById(R.id.progress_bar);
                    if (progressBar != null) {
                        long delta = appData.hardwareTransactionTime * 1000 - currentTime;
                        long diff = delta / 1000L;
                        String text = methods.getLastActivity().getResources().getString(R.string.dlg_trn_progress_text);
                        String timeRemaining = String.format(text, diff);
                        SysUtils.setViewText(methods.getLastActivity(), R.id.progress_text, timeRemaining);
                        // Same arithmetic as the app counter, but against hardwareTransactionTime.
                        progressBar.setProgress(appData.hardwareTransactionTime - (int) diff);
                    }
                }
            } catch (Exception e) {
                D.debug(4, appData.ID, e);
            }
        }
    };

    private DialogButtonListener dialogButtonListener = new DialogButtonListener();
    private BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getExtras() returns null when the intent carries no extras, which makes this line
            // throw; the message is only logged.
            String newMessage = intent.getExtras().getString("message");
            Log.d("RECEIVE", "message: " + newMessage);
        }
    };

}
