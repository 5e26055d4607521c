package com.soltatec.vakifbankandroid;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selrira.midapp.ast.api.enums.AstConfirmation;
import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.astdemo.util.D;
import com.ralririx.mobile.R;
import com.soltatec.helper.APPMethods;
import com.soltatec.helper.AppCrypt;
import com.soltatec.helper.ClassHelpForLoading;
import com.soltatec.helper.RecordHelper;
import com.soltatec.vakifbankandroid.plugin.ButtonElement;
import com.soltatec.vakifbankandroid.plugin.Element;
import com.soltatec.vakifbankandroid.plugin.FormElementAdapter;
import com.soltatec.vakifbankandroid.plugin.LabelElement;
import com.soltatec.vakifbankandroid.plugin.LogDialogs;
import com.soltatec.vakifbankandroid.plugin.TextBoxElement;

import java.util.ArrayList;

/**
 * Last screen of mobile signature activation: the user sets the six-digit application password
 * (twice) and the SDK activation runs with it. Opened while the SDK asks for a PIN change
 * (SOFTWARE_PIN_CHANGE_BEGIN) it takes the current password and a new one and answers with the
 * PIN change instead; opened for the SDK's PIN request in a session (the handler sets LOGGED_IN
 * as it opens it) it takes the current password only and answers the request with it; opened for
 * the SDK's PIN unblock request (UNBLOCK_PIN) it takes the unblocking code in the activation code's
 * place and a new password, and answers with the unblock; opened for a new token's transport PIN
 * (SET_PIN_PUK) it takes the transport PIN in the current password's row and the token's new PIN.
 */
public class MobileSignatureActivationStep3 extends ClassHelpForLoading {

	/** Set by step 1 for a customer who skips step 2; this screen then asks for the activation code. */
	public static Boolean isActiveUser = false;
	/** The forgot-password flow; step 1 goes back to PinScreen while it is set. */
	public static Boolean isChangePassword = false;
	/** The activation code from step 2's OTP check; empty when the user types it here. */
	public static String activationCode = "";
	/** The code held before step 1 cleared activationCode. */
	public static String activationSecondCode = "";
	/** The application password last handed to the SDK; a re-activation sends it again. */
	public static String PinLast = "";

	private static final int PIN_LENGTH = 6;
	private static final int ACTIVATION_CODE_LENGTH = 8;

	private AppData appData = AppData.INSTANCE;
	private AppConfigData appConfigData = AppConfigData.INSTANCE;
	private Methods methods = Methods.INSTANCE;
	final Context context = this;

	private ArrayList<Object> formArray;
	private ListView monthsListView;
	private ButtonElement btnSend;
	/** True when the SDK asked for a PIN change rather than an activation. */
	private boolean pinChange;
	/** True when the SDK asked for the PIN (a transaction needs it). */
	private boolean pinRequired;
	/** True when the SDK asked to unblock the PIN. */
	private boolean unblock;
	/** True when the SDK asked for a new token's transport PIN and its first PIN. */
	private boolean transportPin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mobile_signature_activation_step3);
		LinearLayout ll = (LinearLayout) findViewById(R.id.linear_signa);
		leftMenuToRight(ll, context);
		appData.appActivityList.add(this);
		backButton();
		goBackToHome(context);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Hcontext = context;
		activi = this;
		CreateLeftMenuIfDeviceIsPad();
		// The flags are read once, before initForm builds the rows from them. A later change of
		// appState does not rebuild the form.
		pinChange = appData.appState == MidAppConst.AppState.SOFTWARE_PIN_CHANGE_BEGIN;
		pinRequired = appData.appState == MidAppConst.AppState.LOGGED_IN;
		unblock = appData.appState == MidAppConst.AppState.UNBLOCK_PIN;
		transportPin = appData.appState == MidAppConst.AppState.SET_PIN_PUK;
		initForm();
	}

	@Override
	public void onBackPressed() {
		onBack();
	}

	@Override
	public void initBackButtonAction() {
		onBack();
		super.initBackButtonAction();
	}

	/**
	 * The screen leaves the app's activity list before it finishes.
	 */
	private void onBack() {
		methods.removeLastActivity();
		super.onBackPressed();
		finish();
	}

	private void initForm() {
		formArray = new ArrayList<Object>();
		// Set as the form is built, so the main screen restarts itself when the user comes back.
		APPMethods.bFromSignaturetoScreen = true;

		LabelElement lblHead = new LabelElement("word", "word");
		lblHead.bTextBold = true;
		lblHead.colorText = Color.BLACK;
		lblHead.TextSize = 17;
		// Unblock and transport PIN show the activation title.
		lblHead.text = getResources().getString(pinChange ? R.string.menu_changepin
				: pinRequired ? R.string.str_mobil_cep_signature_activation : R.string.str_mobil_bank_activation);
		formArray.add(lblHead);

		TextView.OnEditorActionListener oned = new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// Done acts as the Send button. The list view is passed so its window token
					// can hide the keyboard. Returning false lets the IME's own Done handling
					// still run.
					onClickListener.onClick(monthsListView);
				}
				return false;
			}
		};

		// PIN change, PIN request and transport PIN take precedence over isActiveUser. An
		// activation that uses step 2's code shows no first row, only the two new-password rows.
		if (pinChange || pinRequired || transportPin) {
			formArray.add(textBox(appkeys.key_password, R.string.str_aplication_password, PIN_LENGTH, true, oned));
		} else if (isActiveUser || unblock) {
			formArray.add(textBox(appkeys.key_activation, R.string.str_activation_code, ACTIVATION_CODE_LENGTH, false, oned));
		}
		// The PIN request shows the current password only.
		if (!pinRequired) {
			formArray.add(textBox(appkeys.key_sifre, R.string.str_select_your_six_figur_appliction_password, PIN_LENGTH, true, oned));
			formArray.add(textBox(appkeys.key_repassword, R.string.str_aplication_password_repeat, PIN_LENGTH, true, oned));
		}

		btnSend = new ButtonElement(appkeys.key_send, getResources().getString(R.string.str_send));
		btnSend.bGrayStyle = true;
		btnSend.text = getResources().getString(R.string.str_send);
		btnSend.btnHeight = getWindowManager().getDefaultDisplay().getHeight() / INT_BTN_GREY_H;
		btnSend.listener = onClickListener;
		formArray.add(btnSend);

		monthsListView = (ListView) findViewById(R.id.listviewstep3);
		monthsListView.setBackgroundColor(Color.LTGRAY);
		monthsListView.setDividerHeight(0);
		monthsListView.setAdapter(new FormElementAdapter(this, formArray));
		monthsListView.setSelected(false);
		monthsListView.setClickable(false);
		// The list is disabled so the rows act through their own fields and button, not as list
		// items.
		monthsListView.setEnabled(false);
	}

	private TextBoxElement textBox(String key, int titleId, int length, boolean secure,
			TextView.OnEditorActionListener oned) {
		TextBoxElement box = new TextBoxElement(key, getResources().getString(titleId));
		box.isSecure = secure;
		box.bNotFocusAble = false;
		box.bGrayStayle = true;
		box.bDoNotturnToStart = true;
		box.marginHeight = getWindowManager().getDefaultDisplay().getHeight() / 40;
		box.sizePixel = 1000;
		// Passwords are digits; the activation code is typed as text.
		box.keyboardStyle = secure ? 1 : 0;
		box.IntLengthText = length;
		box.orientation = LinearLayout.VERTICAL;
		box.text = "";
		box.setValue("");
		box.oneditorActionListener = oned;
		return box;
	}

	/** The value typed into the element with this key, "" when there is none. */
	private String valueOf(String key) {
		for (Object o : formArray) {
			Element element = (Element) o;
			// The first element with the key wins. The label and button keys never match the field
			// keys.
			if (key.equals(element.key)) {
				return element.getValue() == null ? "" : element.getValue();
			}
		}
		return "";
	}

	public View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			btnSend.btnColorBack();

			String current = valueOf(appkeys.key_password);
			// The code is taken from the field when it was typed here, otherwise from step 2's OTP
			// check.
			String code = isActiveUser || unblock ? valueOf(appkeys.key_activation) : activationCode;
			String pin = valueOf(appkeys.key_sifre);
			String pinAgain = valueOf(appkeys.key_repassword);

			if (pinRequired) {
				// the SDK's PIN request is answered with the current password
				appData.appSdkManager.sdkPinRequired(appData.appDeviceType, AstConfirmation.OK, current);
				return;
			}
			// Nothing is stored or sent until every rule passes, so a rejected form changes no
			// state.
			String error = validation(current, code, pin, pinAgain);
			if (error != null) {
				new LogDialogs(context).dialogWorkWithMessage(error);
			} else if (unblock) {
				appData.appSdkManager.sdkDoPinUnblock(code, pin);
			} else if (transportPin) {
				// the login that follows the token's end (SET_PIN_PUK_FINISHED) uses the new PIN
				appData.mPin = pin;
				appData.appSdkManager.sdkDoTransportPin(current, pin);
			} else if (pinChange) {
				changePin(current, pin);
			} else {
				activate(code, pin, pinAgain);
			}
		}
	};

	/**
	 * The first failed rule's message, or null when all pass. In order: the current password (PIN
	 * change and transport PIN only) is entered; the activation code (typed here only) is entered
	 * and 8 long; the new password is entered, 6 long and matches the configured PIN pattern; it
	 * differs from the current one (PIN change only); the repeat is entered and equal to it.
	 */
	String validation(String current, String code, String pin, String pinAgain) {
		if ((pinChange || transportPin) && current.length() == 0) {
			return getResources().getString(R.string.err_current_pin_not_entered);
		}
		// The code rules are skipped for PIN change and transport PIN even when isActiveUser is
		// set, since those forms have no code row.
		if (!pinChange && !transportPin && (isActiveUser || unblock)) {
			if (code.length() == 0) {
				return getResources().getString(R.string.err_activation_number_not_entered);
			}
			if (code.length() != ACTIVATION_CODE_LENGTH) {
				return getResources().getString(R.string.str_activation_code_have_to_be_eigth_character);
			}
		}
		if (pin.length() == 0) {
			return getResources().getString(R.string.str_please_dont_let_empty_application_password_area);
		}
		if (pin.length() != PIN_LENGTH) {
			return getResources().getString(R.string.str_application_password_have_to_be_six_character);
		}
		// The pattern is checked only after the length, so a PIN of the wrong length gets the
		// length message.
		if (appConfigData.cfgPinRegexp != null && !Methods.isPinMatchingRegExp(pin, appConfigData.cfgPinRegexp)) {
			return getResources().getString(R.string.err_pin_regexp);
		}
		// Only a PIN change must differ from the current password. A transport PIN may equal the
		// new PIN.
		if (pinChange && pin.equals(current)) {
			return getResources().getString(R.string.str_your_password_have_to_be_newer);
		}
		if (pinAgain.length() == 0) {
			return getResources().getString(R.string.str_repassword_cant_be_empty);
		}
		if (!pin.equals(pinAgain)) {
			return getResources().getString(R.string.str_password_have_to_be_same);
		}
		return null;
	}

	/**
	 * Starts the SDK activation of the software device for the verified user with the new
	 * password, or its re-activation when the SDK holds a user (it asks for an activation, state
	 * ACTIVATE, only while it holds none, and activates a user id once); the result comes back to
	 * SDKHandler while the state is ACTIVATING.
	 */
	private void activate(String code, String pin, String pinAgain) {
		// These values are kept even if the SDK call below throws.
		PinLast = pin;
		appData.mPin = pin;
		appData.mPinReenter = pinAgain;
		appData.mActivationNumber = code;
		appData.appDeviceType = AstDeviceType.VIRTUALDEVICE;
		rememberCustomer();
		appData.appProgressDlgText = getResources().getString(R.string.activating);
		try {
			if (appData.appState == MidAppConst.AppState.ACTIVATE)
				appData.appSdkManager.sdkActivation(AstDeviceType.VIRTUALDEVICE, appData.mUserID, pin, code);
			else
				appData.appSdkManager.sdkReactivation(appData.mUserID, pin, code);
			// ACTIVATING is set only when the call returned. After an exception the alert shows
			// and appState stays as it was.
			appData.appState = MidAppConst.AppState.ACTIVATING;
		} catch (Exception e) {
			D.debug(4, appData.ID, e);
			MidAppDialogAlert.showAlert(R.string.err_sdk_exception, null, 203, 0, e, true);
		}
	}

	/** Answers the SDK's PIN change request with the current and the new password. */
	private void changePin(String current, String pin) {
		PinLast = pin;
		appData.appProgressDlgText = getResources().getString(R.string.changing_pin);
		try {
			appData.appSdkManager.sdkPinChange(AstConfirmation.OK, current, pin);
			// CHANGING_PIN is set only when the SDK call did not throw.
			appData.appState = MidAppConst.AppState.CHANGING_PIN;
		} catch (Exception e) {
			D.debug(4, appData.ID, e);
			MidAppDialogAlert.showAlert(R.string.err_sdk_exception, null, 203, 0, e, true);
		}
	}

	/**
	 * Keeps the verified customer number (the user id without its appended digit) and customer
	 * code, encrypted, in the "_CusNum" store that step 1 fills its form from.
	 */
	private void rememberCustomer() {
		try {
			RecordHelper record = new RecordHelper(appkeys.key_CusNum);
			// The store is cleared first so it ends holding exactly two records, the number and
			// then the code.
			record.REC_removeAllData(this);
			// substring throws for a user id shorter than 12 characters. The store has then
			// already been cleared and is left empty.
			record.REC_addRecordToYourTrents(AppCrypt.encrypt("PBKDF2", appData.mUserID.substring(0, 12)), this);
			record.REC_addRecordToYourTrents(AppCrypt.encrypt("PBKDF2", appData.mUserCode), this);
		} catch (Exception e) {
			Log.i("Error", "" + e.toString());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.mobile_signature_activation_step3, menu);
		return true;
	}

	@Override
	public void initMainAction() {
	}

	@Override
	public void initDontThingOfMe() {
	}
}
