/*
 * Builds and shows non-cancelable alert dialogs whose message joins a string resource, optional
 * supplemental text and, in one case, an error and exception summary. showAlert gives a single
 * OK-style button, while showRetryAlert offers try-again (restart the app) and close-app buttons.
 * showRetryAlertWithDelay parks its arguments in static fields and, after 500 ms, posts the shared
 * RetryAlertRunnable to the last activity's UI thread, which reads those fields. appResources and
 * ID are set only by the constructor, so an instance must be created before any static method
 * runs. Dialogs are themed on Methods.INSTANCE.getLastActivity(), not on appActivity.
 */
package com.soltatec.vakifbankandroid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;

import com.selrira.midapp.astdemo.util.D;
import com.ralririx.mobile.R;

import java.util.Timer;
import java.util.TimerTask;

public class MidAppDialogAlert {

	/**
	 * Log tag prefix set by the constructor; RetryAlertRunnable also reads it.
	 */
	static String ID;
	static Resources appResources;
	static private Runnable showError;
	/**
	 * Replaced by setActivity, which does not refresh appResources, so resources keep coming from
	 * the activity given to the constructor.
	 */
	private static android.app.Activity appActivity;
	/**
	 * Arguments parked by showRetryAlertWithDelay for RetryAlertRunnable; a second call before the
	 * timer fires overwrites them, so both scheduled alerts show the later values.
	 */
	static int mId, mError, mSubSystem;
	static String mText;
	static Throwable mException;
	
	public MidAppDialogAlert(android.app.Activity activity) {
		super();
		ID = D.getTag(this);
		appActivity = activity;
		appResources = appActivity.getResources();
	}

	static
	{
		// A single runnable instance serves every delayed retry alert.
		showError = new RetryAlertRunnable();
	}

	public static void setActivity(android.app.Activity activity)
	{
		appActivity = activity;
	}
	
	public static void showAlert(int dialogMessageID,
			String textSupplemental, int errorCode, int subsystem,
			Throwable exception, boolean initRequired)
	{
		// This overload's button only dismisses the dialog.
		showAlert(dialogMessageID, textSupplemental, errorCode, subsystem,
		 exception, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		}, initRequired);
	}
	
	public static void showAlert(int dialogMessageID,
			String textSupplemental, int errorCode, int subsystem,
			Throwable exception, DialogInterface.OnClickListener listener, boolean initRequired)
	{

		D.debug(1, ID
				+ "showAlert: " + subsystem + "-" + errorCode, null);

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
				new ContextThemeWrapper(Methods.INSTANCE.getLastActivity(),
						R.style.MidAppProgress));
		// With cancel disabled, back and outside taps do nothing, so the dialog closes only
		// through its button.
		dialogBuilder.setCancelable(false);
		
		AppData.INSTANCE.changeView = false;
		
		// The leading newline adds space above the resource text; supplemental text is appended
		// with no separator.
		String dialogTxt = "\n" + appResources.getString(dialogMessageID);
		String msg = "";
		String msgTxtError = appResources.getString(R.string.msg_error_txt);
		String msgTxtException = appResources
				.getString(R.string.msg_exception_txt);
		String msgTxtCause = appResources.getString(R.string.msg_cause_txt);

		if (textSupplemental != null && textSupplemental.length() != 0) {
			dialogTxt = dialogTxt + textSupplemental;
		}

		// For example errorCode 12 and subsystem 3 give "<msg_error_txt> 3-12"; a zero code adds
		// nothing.
		if (errorCode != 0) {
			msg = msg + msgTxtError + " " + subsystem + "-" + errorCode;

		}
		if (exception != null) {
			msg = msg + '\n' + msgTxtException + '\n' + exception;
			Throwable cause = exception.getCause();
			if (cause != null) {
				msg = msg + '\n' + msgTxtCause + '\n' + cause;
			}
		}

		// The error and exception details reach the dialog only when the supplemental text equals
		// the internal-error string and there is something to show; otherwise msg is built and
		// discarded.
		String resStringCopy = appResources.getString(R.string.err_internal_error);
		if (resStringCopy.equals(textSupplemental ) && msg.length() != 0)
		{
			dialogTxt = dialogTxt + '\n' + msg;
		}

		dialogTxt = dialogTxt + '\n';
		dialogBuilder.setMessage(dialogTxt);

		// With a null listener the dialog gets no button, and since it is non-cancelable the user
		// cannot close it.
		if(listener != null) {
			dialogBuilder.setPositiveButton(appResources.getString(R.string.ok), listener);
		}

		AlertDialog dialog = dialogBuilder.create();
		dialog.show();

	}

	public static void showRetryAlert(int dialogMessageID,
			String textSupplemental, int errorCode, int subsystem,
			Throwable exception)
	{
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
				new ContextThemeWrapper(Methods.INSTANCE.getLastActivity(),
						R.style.MidAppProgress));
		dialogBuilder.setMessage(Methods.INSTANCE.getLastActivity().getString(dialogMessageID));
		dialogBuilder.setCancelable(false);

		D.debug(1, ID
				+ "showRetryAlert: " + subsystem + "-" + errorCode, null);

		String dialogTxt = "";
		// When the resource text is empty, dialogTxt stays "" so the message does not start with a
		// stray blank line.
		if (!appResources.getString(dialogMessageID).equals(""))
		{
			dialogTxt = "\n" + appResources.getString(dialogMessageID);
		}
		String msg = "";
		String msgTxtError = appResources.getString(R.string.msg_error_txt);
		String msgTxtException = appResources
				.getString(R.string.msg_exception_txt);
		String msgTxtCause = appResources.getString(R.string.msg_cause_txt);

		// A blank line separates resource text and supplemental text only when both are non-empty;
		// otherwise the supplemental follows a single newline.
		if (textSupplemental != null && textSupplemental.length() != 0
				&& !appResources.getString(dialogMessageID).equals(""))
		{
			dialogTxt = dialogTxt + '\n' + '\n' + textSupplemental;
		}else
		{
			dialogTxt = dialogTxt + '\n' + textSupplemental;
		}

		if (errorCode != 0)
		{
			msg = msg + msgTxtError + " " + subsystem + "-" + errorCode;

		}
		if (exception != null) {
			msg = msg + '\n' + msgTxtException + '\n' + exception;
			Throwable cause = exception.getCause();
			if (cause != null) {
				msg = msg + '\n' + msgTxtCause + '\n' + cause;
			}
		}

		dialogBuilder.setCancelable(false);

		String resStringCopy = appResources.getString(R.string.err_internal_error);
		if (resStringCopy.equals(textSupplemental) && msg.length() != 0) {
			dialogTxt = dialogTxt + '\n' + '\n' + msg;
		}
		dialogBuilder.setMessage(dialogTxt);


		// Try again marks that the app must reinitialise, then restarts it.
		dialogBuilder.setPositiveButton(appResources.getString(R.string.try_again),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						AppData.INSTANCE.appInitAfterLogout = true;						
						Methods.INSTANCE.restartApp(false);
					}
				});
		dialogBuilder.setNegativeButton(appResources.getString(R.string.close_app),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Methods.INSTANCE.closeActivities();
					}
				});
		AlertDialog dialog = dialogBuilder.create();
		dialog.show();
	}

	public static void showRetryAlertWithDelay(int dialogMessageID,
			String textSupplemental, int errorCode, int subsystem,
			Throwable exception)
	{
		// Stored statically because the runnable that later builds the dialog takes no arguments.
		mId =  dialogMessageID;
		mText =  textSupplemental;
		mError =  errorCode;
		mSubSystem = subsystem;
		mException = exception;
		// TimerTask runs on the Timer's own background thread, so timerUi must hop to the UI
		// thread before touching views.
		Timer timer = new Timer();
		TimerTask connectingDlgTask = new TimerTask( 	) {
			@Override
			public void run() {
				timerUi();
			}
		};
		// Delay in milliseconds before the alert is posted.
		timer.schedule( connectingDlgTask, 500 );
	}

	protected static void timerUi() {
		// The target activity is resolved when the timer fires, so it may differ from the one
		// active at scheduling.
		Methods.INSTANCE.getLastActivity().runOnUiThread(showError);
	}

}
