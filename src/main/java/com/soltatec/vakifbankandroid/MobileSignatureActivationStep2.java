/*
 * Runs the second step of mobile signature activation: it shows a form with a header, a masked
 * entry box, an enter button and, for code 1 only, an SMS hint. The static keyFlagField picks the
 * box label, the alert wording and the expected length, and initForm parses it, so it must hold a
 * number before onCreate runs. The button, or the keyboard Done action, copies the entry and user
 * identifiers into the shared OtpVerification request, checks the entry's length, then shows a
 * dialog and starts loading. initMainAction calls the service in the background and branches on
 * the returned status; status 01 opens step three with the activation code.
 */
package com.soltatec.vakifbankandroid;

import ServiceHttp.OtpVerification;
import ServiceHttp.serviceCommonStrings;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralririx.mobile.R;
import com.soltatec.helper.APPMethods;
import com.soltatec.helper.ClassHelpForLoading;
import com.soltatec.vakifbankandroid.plugin.ButtonElement;
import com.soltatec.vakifbankandroid.plugin.Element;
import com.soltatec.vakifbankandroid.plugin.FormElementAdapter;
import com.soltatec.vakifbankandroid.plugin.LabelElement;
import com.soltatec.vakifbankandroid.plugin.TextBoxElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MobileSignatureActivationStep2 extends ClassHelpForLoading {

	private Methods methods = Methods.INSTANCE;
	public static Boolean isActiveUser = false;
	public static Boolean isChangePassword = false;
	/**
	 * Not assigned in this class; it holds a numeric code from 1 to 6 that the label, message and
	 * length switches below all read.
	 */
	public static String keyFlagField;
	public static String passwordFlagField;
	private ButtonElement btnLogin;
	/**
	 * The order of rows matters: 0 is the header, 1 the entry box, 2 the button and 3 the optional
	 * SMS hint, and the click handler reads index 1.
	 */
	ArrayList<Object> formArray;
	private ListView monthsListView;
	OtpVerification otpVerification = new OtpVerification();
	private AppData variables = AppData.INSTANCE;
	final Context context = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mobile_signature_activation_step1);
		LinearLayout ll = (LinearLayout) findViewById(R.id.linear_signa);
		leftMenuToRight(ll, context);
		// Pairs with onBack, which removes the last entry from the same shared list.
		variables.appActivityList.add(this);
		backButton();
		goBackToHome(context);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.Hcontext = context;
		this.activi = this;
		CreateLeftMenuIfDeviceIsPad();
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
	 * Removes this screen from the shared activity list before the default back handling and
	 * finish, so the list and the back stack stay in step.
	 */
	private void onBack() {
		methods.removeLastActivity();
		super.onBackPressed();
		finish();
	}

	

	public View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			InputMethodManager imManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
			// Index 1 is the entry box, because the header was added first in initForm.
			Element element = (Element) formArray.get(1);
			otpVerification.StrkeyFlagField = keyFlagField;
			otpVerification.StrpasswordFlagField = passwordFlagField;
			otpVerification.StrkeyInfoField = element.getValue();

			// Keeps the first 12 characters of the user ID; a 15-character ID loses its last 3,
			// and an ID shorter than 12 throws StringIndexOutOfBoundsException.
			final String strId = AppData.INSTANCE.mUserID.toString().substring(0, 12);
			otpVerification.StrvakifNoField = strId;
			otpVerification.StrcustomerCodeField = AppData.INSTANCE.mUserCode;  

			btnLogin.btnColorBack();
			// Only a value that passes validation shows the dialog and starts loading; bLoading
			// stays false until onPostExecute sets it back to true.
			if (validation(element.getValue())) {
				showDialog(0);
				startControll(); 
				bLoading = false;
			}
		}

	};

	/**
	 * Maps the code to the entry box label, e.g. 3 gives "Anahtar Şifre". A null code logs out and
	 * restarts the app, and an unknown code falls through to the empty string.
	 */
	private String getDetailString() {
		if (keyFlagField == null) {
			Methods.INSTANCE.appLogout();
			Methods.INSTANCE.restartApp(false);
		} else {
			int intKeyFlagField = Integer.parseInt(keyFlagField);
			switch (intKeyFlagField) {

			case 1:
				return "SMS Şifre";    

			case 2:
				return "Şifre";

			case 3:
				return "Anahtar Şifre";

			case 4:
				return "Şifre";

			case 5:
				return "Cep Şifre";

			case 6:
				return "OTP";

			}
		}

		return "";

	}

	/**
	 * Builds the empty-field alert from two resource strings around the code's wording. For code 5
	 * it reads please + " cep şifre " + the don't-leave-empty text, and an unknown code leaves two
	 * spaces together.
	 */
	private String getStringForValidationMessage() {
		int intKeyFlagField = Integer.parseInt(keyFlagField);
		String strMessage = "";
		switch (intKeyFlagField) {

		case 1:
			strMessage = "sms şifre";
			break;

		case 2:
			strMessage = "şifre";
			break;

		case 3:
			strMessage = "anahtar şifre";
			break;

		case 4:
			strMessage = "şifre";
			break;

		case 5:
			strMessage = "cep şifre";
			break;

		case 6:
			strMessage = "OTP";
			break;

		}

		return getResources().getString(R.string.str_mobil_please) + " "
				+ strMessage + " "
				+ getResources().getString(R.string.str_mobil_dont_let_empty_space);

	}

	/**
	 * Gives 6 for codes 1, 2, 4 and 5, 8 for codes 3 and 6, and 0 for any other code.
	 */
	private int getValidationLength() {
		int intKeyFlagField = Integer.parseInt(keyFlagField);
		int intValidationLength = 0;
		switch (intKeyFlagField) {

		case 1:
			intValidationLength = 6;
			break;

		case 2:
			intValidationLength = 6;
			break;

		case 3:
			intValidationLength = 8;
			break;

		case 4:
			intValidationLength = 6;
			break;

		case 5:
			intValidationLength = 6;
			break;

		case 6:
			intValidationLength = 8;
			break;

		}
		return intValidationLength;

	}

	private void initForm() {
		formArray = new ArrayList<Object>();
		APPMethods.bFromSignaturetoScreen = true;
		LabelElement lblHead = new LabelElement("word", "word");
		lblHead.bTextBold = true;
		lblHead.colorText = Color.BLACK;
		lblHead.TextSize = 17;
		lblHead.text = getResources().getString(
				R.string.str_mobil_bank_activation);
		formArray.add(lblHead);
        
		String key = getDetailString();
		TextBoxElement majorGrade = new TextBoxElement("otp", key);
		majorGrade.isSecure = true;
		majorGrade.bNotFocusAble = false;
		majorGrade.bDoNotturnToStart = true;
		majorGrade.bGrayStayle = true;
		majorGrade.IntLengthText = getValidationLength();
		// Scales the margin to the screen; a display 1920 pixels high gives 48.
		majorGrade.marginHeight = getWindowManager().getDefaultDisplay()
				.getHeight()
				/ 40;
		majorGrade.sizePixel = 1000;
		majorGrade.keyboardStyle = 1;

		majorGrade.orientation = LinearLayout.VERTICAL;
		TextView.OnEditorActionListener oned = new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				switch (actionId) {
				case EditorInfo.IME_ACTION_DONE:
					// Done runs the same path as the button; the list view is passed only so its
					// window token can hide the keyboard.
					onClickListener.onClick(monthsListView);
					break;

				}
				// Returning false leaves the action unconsumed, so the default handling still runs
				// after the click path.
				return false;
			}
		};
		majorGrade.oneditorActionListener = oned;

		String keyForgotPassword = getResources().getString(
				R.string.str_enter);
		btnLogin = new ButtonElement("gonder", keyForgotPassword);
		btnLogin.bGrayStyle = true;
		btnLogin.text = getResources().getString(
				R.string.str_enter);
		btnLogin.btnHeight = getWindowManager().getDefaultDisplay()
				.getHeight() / INT_BTN_GREY_H;
		btnLogin.listener = onClickListener;

		formArray.add(majorGrade);
		formArray.add(btnLogin);

		// Only the SMS password code shows the red hint, built around the masked phone number from
		// serviceCommonStrings.
		if (Integer.parseInt(keyFlagField) == 1) {
			String keyInfoFrom = getResources().getString(R.string.str_word);
			LabelElement lblinfo = new LabelElement("word", keyInfoFrom);
			lblinfo.bTextBold = true;
			lblinfo.colorText = Color.RED;
			lblinfo.TextSize = 13;
			lblinfo.text = getResources().getString(R.string.str_mobil_please) + " " + serviceCommonStrings.strMaskPhoneNumber + " "
					+ getResources().getString(R.string.str_enter_your_mobile_phone_number_from_the_sms_password);
			formArray.add(lblinfo);
		}

		monthsListView = (ListView) findViewById(R.id.listviewstep1);
		monthsListView.setBackgroundColor(Color.LTGRAY);
		monthsListView.setDividerHeight(0);

		monthsListView.setAdapter(new FormElementAdapter(
				MobileSignatureActivationStep2.this, formArray));
		monthsListView.setSelected(false);
		monthsListView.setClickable(false);
		// With the list disabled, its rows do not act as selectable items.
		monthsListView.setEnabled(false);
	}

	/**
	 * The lower bound is fixed at 6 for every code, so for code 3 or 6, where 8 is expected, a
	 * 7-character entry still passes. The too-short alert quotes the code's label and expected
	 * length, e.g. "Anahtar Şifre 8" plus the resource text.
	 */
	private Boolean validation(String key) {
		if (key.length() == 0) {
			methods.showAlert(getStringForValidationMessage());
			return false;
		} else if (key.length() < 6) {
			methods.showAlert(getDetailString() + " "
					+ getValidationLength()
					+ " "
					+ getResources().getString(R.string.str_nessary_line_count));
			return false;
		} else {
			return true;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.mobile_signature_activation_step3,
				menu);
		return true;
	}

	/**
	 * Left empty on purpose as a required override of the loading base class.
	 */
	@Override
	public void initDontThingOfMe() {

	}

	@Override
	public void initMainAction() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// The blocking service call runs off the UI thread; onPostExecute then reads its
				// result on the UI thread.
				otpVerification.callWebService();

				return null;
			}

			@Override
			protected void onPostExecute(Void result) { 
				// Only the first response map is read; a failed call (a null list) or an empty
				// one reads as a map without a status.
				Map<String, String> elementsMap = otpVerification.myMap == null || otpVerification.myMap.isEmpty()
						? new HashMap<String, String>() : otpVerification.myMap.get(0);
				// A missing status, from a failed or empty response, falls to the try-again alert.
				// Status 07 means wrong entry, 39 means the SMS password was not entered in time,
				// 01 means success, and any other code is shown as it is.
				if (elementsMap.get("transactionStatusField") != null) {
					if (elementsMap.get("transactionStatusField")  
							.equals("07")) { 
						methods.showAlert(getResources()
								.getString(
										R.string.str_wrong_enter_please_reenter_afther_control_all_unite));
					} else if (elementsMap
							.get("transactionStatusField")
							.equals("39")) {
						// 39 status'u dönerse SMS şifresinin süresinde girilmediği uyarısı çıkar.
						methods.showAlert(getResources()
								.getString(
										R.string.str_sms_you_did_not_enter_your_pass_in_vaid_time));
					} else if (elementsMap
							.get("transactionStatusField")
							.equals("01")) {
						// Step three reads these static fields, so they are set before its intent
						// starts.
						MobileSignatureActivationStep3.isActiveUser = false;
						MobileSignatureActivationStep3.isChangePassword = isChangePassword;
						MobileSignatureActivationStep3.activationCode = elementsMap
								.get("activationCodeField");
						Intent myIntent = new Intent(MobileSignatureActivationStep2.this.context, MobileSignatureActivationStep3.class);
						MobileSignatureActivationStep2.this.startActivity(myIntent);
					} else {
						methods.showAlert("Serviste ilgili hata kodunun anlamına bakınız, Hata Kodu: "
								+ elementsMap
										.get("transactionStatusField"));
					}
				} else {
					methods.showAlert(getResources()
							.getString(
									R.string.str_please_try_again_latter));
				}
				// Set after every outcome, alerts included, ending the loading state begun in the
				// click handler.
				bLoading = true;
			}

		}.execute();
	}
}
