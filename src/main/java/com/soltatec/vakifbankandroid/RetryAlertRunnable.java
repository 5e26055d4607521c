/*
 * Shows the delayed retry alert scheduled by MidAppDialogAlert.showRetryAlertWithDelay, reading
 * the message id, text, error code, subsystem and exception from its static fields when it runs,
 * not when it was scheduled. It touches views, so it must run on the UI thread, which timerUi
 * arranges, and it needs MidAppDialogAlert's appResources set by its constructor. Message layout
 * and buttons match showRetryAlert, and the dialog is attached to whichever activity is last when
 * it runs.
 */
package com.soltatec.vakifbankandroid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;

import com.selrira.midapp.astdemo.util.D;
import com.ralririx.mobile.R;

/**
 * One instance is created in MidAppDialogAlert's static initializer and reused for every delayed
 * alert.
 */
class RetryAlertRunnable implements Runnable
{
	@Override
	public void run()
	{
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
				new ContextThemeWrapper(Methods.INSTANCE.getLastActivity(),
						R.style.MidAppProgress));
		dialogBuilder.setMessage(Methods.INSTANCE.getLastActivity().getString(MidAppDialogAlert.mId));
		dialogBuilder.setCancelable(false);

		D.debug(1, MidAppDialogAlert.ID
				+ "showRetryAlert on Activity: " + Methods.INSTANCE.getLastActivity().getClass().getSimpleName() + " : " + MidAppDialogAlert.mSubSystem + "-" + MidAppDialogAlert.mError, null);

		String dialogTxt = "";
		// An empty resource string leaves dialogTxt empty, avoiding a leading blank line.
		if (!MidAppDialogAlert.appResources.getString(MidAppDialogAlert.mId).equals(""))
		{
			dialogTxt = "\n" + MidAppDialogAlert.appResources.getString(MidAppDialogAlert.mId);
		}
		String msg = "";
		String msgTxtError = MidAppDialogAlert.appResources.getString(R.string.msg_error_txt);
		String msgTxtException = MidAppDialogAlert.appResources
				.getString(R.string.msg_exception_txt);
		String msgTxtCause = MidAppDialogAlert.appResources.getString(R.string.msg_cause_txt);

		// A blank line separates the two texts only when both are non-empty; otherwise the
		// supplemental text follows a single newline.
		if (MidAppDialogAlert.mText != null && MidAppDialogAlert.mText.length() != 0
				&& !MidAppDialogAlert.appResources.getString(MidAppDialogAlert.mId).equals(""))
		{
			dialogTxt = dialogTxt + '\n' + '\n' + MidAppDialogAlert.mText;
		}else
		{
			dialogTxt = dialogTxt + '\n' + MidAppDialogAlert.mText;
		}

		if (MidAppDialogAlert.mError != 0)
		{
			msg = msg + msgTxtError + " " + MidAppDialogAlert.mSubSystem + "-" + MidAppDialogAlert.mError;

		}
		if (MidAppDialogAlert.mException != null) {
			msg = msg + '\n' + msgTxtException + '\n' + MidAppDialogAlert.mException;
			Throwable cause = MidAppDialogAlert.mException.getCause();
			if (cause != null) {
				msg = msg + '\n' + msgTxtCause + '\n' + cause;
			}
		}

		dialogBuilder.setCancelable(false);

		String resStringCopy = MidAppDialogAlert.appResources.getString(R.string.err_internal_error);
		// Error and exception details appear only when the supplemental text equals the
		// internal-error string; otherwise msg is built and not shown.
		if (resStringCopy.equals(MidAppDialogAlert.mText) && msg.length() != 0) {
			dialogTxt = dialogTxt + '\n' + '\n' + msg;
		}
		dialogBuilder.setMessage(dialogTxt);


		// Try again flags reinitialisation and restarts the app, as in showRetryAlert.
		dialogBuilder.setPositiveButton(MidAppDialogAlert.appResources.getString(R.string.try_again),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						AppData.INSTANCE.appInitAfterLogout = true;
						Methods.INSTANCE.restartApp(false);
					}
				});
		// Close app closes the activities through Methods.
		dialogBuilder.setNegativeButton(MidAppDialogAlert.appResources.getString(R.string.close_app),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Methods.INSTANCE.closeActivities();
					}
				});
		AlertDialog dialog = dialogBuilder.create();
		dialog.show();
	}
}
