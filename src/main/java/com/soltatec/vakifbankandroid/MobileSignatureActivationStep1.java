/*
 * Builds the first activation screen, where the user enters a customer number, an internet
 * password and, when the static type is 1, a customer code, and shows them as form elements in a
 * ListView through FormElementAdapter. Two values held encrypted in the "_CusNum" record are
 * decrypted to prefill and lock the number and code fields. The enter button, or Done on any
 * field's keyboard, copies each element's value into both the local fields and the
 * CustomerVerification request, runs validation and then calls startControll. initMainAction calls
 * the web service off the main thread and reads the first result map: status "01" stores the user
 * ID and code in AppData and opens Step3 or Step2, and any other status shows an alert. The static
 * fields type, isChangePassword, strCustomerNumber and strCustomerCode are shared with the other
 * screens.
 */
package com.soltatec.vakifbankandroid;

import ServiceHttp.CustomerVerification;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.ralririx.mobile.R;
import com.soltatec.helper.APPMethods;
import com.soltatec.helper.AppCrypt;
import com.soltatec.helper.ClassHelpForLoading;
import com.soltatec.helper.RecordHelper;
import com.soltatec.vakifbankandroid.plugin.ButtonElement;
import com.soltatec.vakifbankandroid.plugin.Element;
import com.soltatec.vakifbankandroid.plugin.FormElementAdapter;
import com.soltatec.vakifbankandroid.plugin.LabelElement;
import com.soltatec.vakifbankandroid.plugin.LinkElement;
import com.soltatec.vakifbankandroid.plugin.LogDialogs;
import com.soltatec.vakifbankandroid.plugin.TextBoxElement;

import java.util.ArrayList;
import java.util.Map;

public class MobileSignatureActivationStep1 extends ClassHelpForLoading {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mobile_signature_activation_step1);
		
		LinearLayout ll=(LinearLayout)findViewById(R.id.linear_signa);
		leftMenuToRight(ll, context);
		
		// Adds this activity to the activity list held by the AppData singleton.
		variables.appActivityList.add(this);
		
		initForm();
		backButton();
		goBackToHome(context);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Hcontext = context;
		activi = this;

		// Resets the selected menu index to 0 before the tablet left menu is built.
		APPMethods.selectedMenuItem=0;
		CreateLeftMenuIfDeviceIsPad();

	}

	/**
	 * The hardware back key and the on-screen back button both go through onBack, so the PinScreen
	 * redirect applies to both.
	 */
	public void onBackPressed() {
		
		onBack();
	}
	public void initBackButtonAction() {
		
		onBack();
		// onBack runs before the base class handling, so in the redirect case PinScreen is started
		// first and the base behaviour runs after it.
		super.initBackButtonAction();
	}
	/**
	 * Bir önceki ekrana döndüren methoddur. Şifre değişimi ve şifre unutma
	 * senaryolarından ekrana geldiyse öncki ekrana değilde 'PinScreen'e yönlendirilir
	 */
	private void onBack(){
		// Ordinary back navigation happens only when none of the reactivation, change-password and
		// forgot-password flags is set.
		if (APPMethods.bFromReActivateLing == false && isChangePassword == false && APPMethods.bFromForgatPasswordLing == false) {
			
				super.onBackPressed();
				finish();
		} else {

			/* Eğer Şifremi Unuttum tan geldiyse pinscreen e git */

			isChangePassword = false;
			// All flags are cleared before PinScreen starts, so the next back press from this
			// screen takes the ordinary path.
			APPMethods.bFromForgatPasswordLing = false;
			APPMethods.bFromReActivateLing = false;
			MobileSignatureActivationStep3.isChangePassword = false;
			Intent goPinScreen = new Intent(context, PinScreen.class);
			startActivity(goPinScreen); // başlatma işlemi
		}
	}

	private void initForm() {

		APPMethods.bFromSignaturetoScreen = true;
		// A new list is built on each call, and the order of the add calls is the on-screen order:
		// header, number, code (type 1 only), password, button, optional link, then the two red
		// info labels.
		formArray = new ArrayList<Object>();

		recordHe = new RecordHelper("_CusNum");
		// The two stored values are accepted in either order. If index 1 decrypts to more than 10
		// characters, it is the customer number and index 0 is the code. Otherwise they are
		// swapped. For example, a 12-character value at index 1 is taken as the number, and a
		// 7-character value there is taken as the code.
		if (recordHe.REC_lengthOfRecords(activi) != 0) {
			try {
				strCustomerNumber = AppCrypt.decrypt("PBKDF2", recordHe.REC_ReadYourRecords(activi)[1]);
				if(strCustomerNumber.length()>10){
					strCustomerCode = AppCrypt.decrypt("PBKDF2", recordHe.REC_ReadYourRecords(activi)[0]);
				}else{
					strCustomerNumber = AppCrypt.decrypt("PBKDF2", recordHe.REC_ReadYourRecords(activi)[0]);
					strCustomerCode = AppCrypt.decrypt("PBKDF2", recordHe.REC_ReadYourRecords(activi)[1]);
				}
			} catch (Exception ex) {
				// A decryption failure is only logged, and the static number and code keep
				// whatever values they held before.
				Log.i("Error", "" + ex.toString());
			}
		}

		LabelElement lblHead = new LabelElement("word",
				this.getResources().getString(R.string.str_word));
		lblHead.bTextBold = true;
		lblHead.colorText = Color.BLACK;
		lblHead.TextSize = 17;
		lblHead.text = this.getResources().getString(
				R.string.str_mobil_bank_activation);
		formArray.add(lblHead);

		// One listener is shared by all three text boxes. Done on the keyboard runs the same
		// submit path as the button and passes the ListView, which onClick only uses for its
		// window token when hiding the keyboard.
		OnEditorActionListener oned = new OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {

				if (actionId == EditorInfo.IME_ACTION_DONE) {

					onClickListener.onClick(monthsListView);
				}
				// Returning false leaves the default IME handling of the action in place as well.
				return false;
			}
		};

		customerEditNumber = new TextBoxElement("customerNumber",
				this.getResources().getString(R.string.str_customer_number));
		customerEditNumber.isSecure = false;
		customerEditNumber.bNotFocusAble = false;
		customerEditNumber.bGrayStayle = true;
		customerEditNumber.bDoNotturnToStart = true;
		customerEditNumber.sizePixel = 1000;
		// The vertical margin is one fortieth of the display height, for example 48 px on a 1920
		// px tall display.
		customerEditNumber.marginHeight = getWindowManager().getDefaultDisplay()
				.getHeight() / 40;
		customerEditNumber.keyboardStyle = 1;
		// IntLengthText 12 pairs with validation's rule that the number must have at least 12
		// characters.
		customerEditNumber.IntLengthText = 12;
		customerEditNumber.orientation = 1;
		// A stored number of 12 or more characters is shown and locked. It is set both as the
		// display text and as the value that onClick reads back on submit.
		if(strCustomerNumber != "" && strCustomerNumber.length()>11){
			customerEditNumber.bNotFocusAble = true;
			customerEditNumber.text = ""+strCustomerNumber;
			customerEditNumber.setValue(""+strCustomerNumber);
		}
		customerEditNumber.oneditorActionListener = oned;

		formArray.add(customerEditNumber);

		TextBoxElement password = new TextBoxElement("password",
				this.getResources()
						.getString(R.string.str_password_of_internet));
		password.isSecure = true;
		password.bNotFocusAble = false;
		password.bGrayStayle = true;
		password.sizePixel = 1000;
		password.bDoNotturnToStart = true;
		password.keyboardStyle = 0;
		password.marginHeight = getWindowManager().getDefaultDisplay()
				.getHeight() / 40;
		// The password box gets IntLengthText 8. validation only rejects an empty password and
		// does not check its length.
		password.IntLengthText = 8;
		password.orientation = 1;
		password.text = "";
		password.setValue("");
		password.oneditorActionListener = oned;

		// bilgilendirme textini dolduruyoruz
		String textForInfo = returnStaticStringArray(5)[0];
	
		// The code field exists only for type 1. It is added before the password, so it appears
		// between the number and the password even though the password element was created first.
		if (type == 1) {
			TextBoxElement userCode = new TextBoxElement(
					"userCode",
					this.getResources().getString(
							R.string.str_customer_code));

			userCode.isSecure = false;
			userCode.bNotFocusAble = false;
			userCode.sizePixel = 1000;
			userCode.bGrayStayle = true;
			userCode.bDoNotturnToStart = true;
			userCode.marginHeight = getWindowManager().getDefaultDisplay()
					.getHeight() / 40;
			userCode.keyboardStyle = 1;
			userCode.IntLengthText = 7;
			userCode.orientation = 1;
			userCode.oneditorActionListener = oned;
			formArray.add(userCode);
			// A stored code longer than 5 characters is shown and locked in the same way as the
			// number.
			if(strCustomerCode != "" && strCustomerCode.length()>5){
				userCode.bNotFocusAble = true;
				userCode.text = ""+strCustomerCode;
				userCode.setValue(""+strCustomerCode);
			}
		}

		btnLogin = new ButtonElement(
				"hesapla",
				"giris");
		btnLogin.bGrayStyle = true;
		btnLogin.text = this.getResources().getString(R.string.str_enter);
		// The button height is the display height divided by the base-class constant
		// INT_BTN_GREY_H.
		btnLogin.btnHeight = getWindowManager().getDefaultDisplay().getHeight()
				/ INT_BTN_GREY_H;
		btnLogin.listener = onClickListener;

		formArray.add(password);
		formArray.add(btnLogin);
		
		// The link to transact with another customer appears only when a customer number is
		// already known, from the record or from an earlier static value. No listener is attached
		// to it here.
		if(strCustomerNumber.length()>0){
			LinkElement lblling = new LinkElement(
					"ling","ling");
			lblling.bTextBold = true;
			lblling.colorText = Color.BLACK;
			lblling.TextSize = 14;
			lblling.text = this.getResources().getString(R.string.str_wont_to_do_transaction_with_another_customers);
			formArray.add(lblling);
		}
		
		// bilgilendirme texti, listeye ekleniyor
		LabelElement lblLogin = new LabelElement(
				"word", "word");
		lblLogin.bTextBold = true;
		lblLogin.colorText = Color.RED;
		lblLogin.TextSize = 11;
		lblLogin.text = textForInfo;
		formArray.add(lblLogin);

		// sadece bireysel bilgilendirme
		String strWord = this.getResources().getString(R.string.str_word);
		LabelElement lblinfo = new LabelElement("word", strWord);
		lblinfo.bTextBold = true;
		lblinfo.colorText = Color.RED;
		lblinfo.TextSize = 11;
		lblinfo.text = this.getResources().getString(R.string.str_mobile_app_just_for_indivudual_customers);
		formArray.add(lblinfo);
		
		
		monthsListView = (ListView) findViewById(R.id.listviewstep1);
		// List-level selection and clicks are turned off, and all interaction goes through the
		// elements the adapter renders from formArray.
		monthsListView.setBackgroundColor(Color.LTGRAY);
		monthsListView.setDividerHeight(0);
		monthsListView.setSelected(false);
		monthsListView.setClickable(false);
		monthsListView.setEnabled(false);
		monthsListView.setAdapter(new FormElementAdapter(this, formArray));
	}

	/**
	 * Every response other than status "01", and every response with a missing status, adds one.
	 */
	int intError = 0; // hatalı giriş yapıldıysa burayı bir kere artıracağız
	private ButtonElement btnLogin; // giriş butonu
	ArrayList<Object> formArray;
	private ListView monthsListView;
	/**
	 * Type 1 shows and validates the customer code field. Any other type makes onClick set
	 * userCode to "-1".
	 */
	public static int type; //Kullanıcı tipi
	RecordHelper recordHe;
	/**
	 * Initialised at construction, so the record reads in initForm work before onCreate reassigns
	 * it.
	 */
	android.app.Activity activi = this;
	String strCustomer = "";
	/**
	 * These static values outlive the activity instance and are copied into the Step2 and Step3
	 * statics when the response is handled.
	 */
	public static Boolean isChangePassword = false;
	public static String strCustomerNumber = "";
	public static String strCustomerCode = "";
	
	private AppData variables = AppData.INSTANCE;
	private Methods methods = Methods.INSTANCE;
	// Service airleri
	CustomerVerification cVerification = new CustomerVerification();
	final Context context = this;

	/*
	 * UI componentlerin tanımlandığı kısım
	 */
	private TextBoxElement customerEditNumber = null;
	/**
	 * Local copies of the submitted values, which validation checks.
	 */
	private String customerNumber = "";
	private String password = "";
	private String userCode = "";

	
	/**
	 * Listenerler ın tanımlandığı kısım
	 */

	public OnClickListener onClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {

			// Called first on every submit, including a Done action from the keyboard.
			btnLogin.btnColorBack(); // btn back color degisti

			
			// formarrayi donuyoruz
			for (int intForm = 0; intForm < formArray.size(); intForm++) {
				// get form
				Element aFormElement =  (Element) formArray.get(intForm);

				// Each element is matched by its key, and elements with other keys are skipped. An
				// exception on one element is swallowed, so the remaining elements are still read.
				try {
					// input cntrols
					if (aFormElement.key == "customerNumber") {

						customerNumber = aFormElement.getValue();
						cVerification.StrvakifNoField = aFormElement.getValue();
					} else if (aFormElement.key == "password") {

						password = aFormElement.getValue();
						cVerification.StrinfoField = aFormElement.getValue();
					}
					else if (aFormElement.key == "userCode"){
						userCode = aFormElement.getValue();
						cVerification.StrcustomerCodeField = aFormElement.getValue();								
					}
				} catch (Exception e) {
					
				}
			}
			
			// For non-type-1 users this keeps userCode non-null, so the length calls in validation
			// do not throw. StrcustomerCodeField is not set in that case.
			if (type != 1) {					
				userCode = "-1";					
			}

			Boolean bValid = false;
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			// The keyboard is hidden before any validation dialog or loading state appears.
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			
			try {
				bValid = validation();
				
			} catch (Exception ex) {
				LogDialogs log = new LogDialogs(context);
				log.dialogWorkWithMessage(getResources().getString(R.string.str_enter_your_customer_number));

			}
			if (bValid) {

				startControll();
				// bLoading is cleared here and set back to true in onPostExecute once a response
				// has been handled without an exception.
				bLoading = false;
			
			}
		}
	};

	/**
	 * The checks run in a fixed order and stop at the first failure, showing exactly one dialog:
	 * number missing, number too short, code missing or too short (type 1 only), then password
	 * missing. For example, the number "12345" shows only the too-short message, and the password
	 * is never checked.
	 */
	private Boolean validation() {
		Boolean isValid = true;
		LogDialogs log = new LogDialogs(context);
		if (customerNumber == null) {
			log.dialogWorkWithMessage(getResources().getString(R.string.str_enter_your_mus_number));
			isValid = false;
		} else {
			if (customerNumber.length() == 0) {
				isValid = false;
				log.dialogWorkWithMessage(getResources().getString(R.string.str_enter_your_mus_number));
			} else {
				if (customerNumber.length() < 12) {
					log.dialogWorkWithMessage(getResources().getString(R.string.str_mus_number_has_to_be_more));
					isValid = false;
				} else {
					if (userCode == null && type == 1) {
						log.dialogWorkWithMessage(getResources().getString(R.string.str_enter_your_customer_number));
						isValid = false;
					} else {
						if (userCode.length() == 0 && type == 1) {
							isValid = false;
							log.dialogWorkWithMessage(getResources()
									.getString(
											R.string.str_enter_your_customer_number));
						} else {
							if (userCode.length() < 7 && type == 1) {
								isValid = false;
								log.dialogWorkWithMessage(getResources()
										.getString(
												R.string.str_user_number_has_to_be_more));
							} else
							if (password == null) {
								isValid = false;
								log.dialogWorkWithMessage(getResources()
										.getString(
												R.string.str_please_enter_your_internet_password));
							} else {
								if (password.length() == 0) {
									isValid = false;
									log.dialogWorkWithMessage(getResources()
											.getString(
													R.string.str_please_enter_your_internet_password));
								}
							}
						}
					}
				}
			}
		}
		return isValid;
	}


	/**
	 * Each call creates and executes a new AsyncTask. The network call runs in doInBackground off
	 * the UI thread, and the result handling runs on the UI thread in onPostExecute.
	 */
	public void initMainAction() {
		/**
		 * Bu method'da ana işlemleri yapıyoruz ve Execute independen olduğu 
		 * için main threaden bağımsız bir şekilde UI kontrollerini değil de
		 * contollere karşılık gelen modellerle işlem yapıyoruz
		 */
		new AsyncTask<Void, Void, Void>() {
			// Girilen bilgileri service hizmetine soruyoruz
			@Override
			protected Void doInBackground(Void... params) {
				
				cVerification.callWebService();
				return null;
			}

			// işlem tamamlandıktan sonra sonuçları değerlendiriyoruz
			protected void onPostExecute(Void result) {
				
				try {
					Map<String, String> map = cVerification.myMap.get(0);
					if (map.get("transactionStatusField") != null) {
						if (map.get("transactionStatusField").equals(
								"01")) {

							variables.mUserID = cVerification.StrvakifNoField;
							if (variables.mUserID.lastIndexOf("0") != variables.mUserID
									.length()) {
								variables.mUserID += "0";
							}
							variables.mUserCode = cVerification.StrcustomerCodeField;

							Intent gotoStep;
							
							// keyFlagField "6" goes straight to Step3 as an active user with an
							// empty activation code. Any other value goes to Step2, with the key
							// and password flags passed through Step2's statics. A missing
							// keyFlagField throws and ends in the catch.
							if (map.get("keyFlagField").equals(
									"6")) {

								MobileSignatureActivationStep3.isActiveUser = true;
								MobileSignatureActivationStep3.isChangePassword = isChangePassword;
								MobileSignatureActivationStep3.activationCode = "";
								gotoStep = new Intent(
										context,
										MobileSignatureActivationStep3.class);
							} else {

								MobileSignatureActivationStep2.keyFlagField = map
										.get("keyFlagField");
								MobileSignatureActivationStep2.passwordFlagField = map
										.get("passwordFlagField");

								MobileSignatureActivationStep2.isActiveUser = false;
								MobileSignatureActivationStep2.isChangePassword = isChangePassword;

								// The current Step3 activation code is copied into
								// activationSecondCode before it is cleared. For example, "123456"
								// becomes activationSecondCode "123456" and activationCode "".
								// String.valueOf turns a null code into the text "null".
								MobileSignatureActivationStep3.activationSecondCode = new StringBuilder(
										String.valueOf(MobileSignatureActivationStep3.activationCode))
										.toString();
								MobileSignatureActivationStep3.activationCode = "";

								gotoStep = new Intent(
										context,
										MobileSignatureActivationStep2.class);
							}

							startActivity(gotoStep);
						} else {

							// Every status other than "01" increments intError and shows the alert
							// for its string resource. Several codes share the same message, and
							// any code not listed falls through to the try-again alert.
							if (map.get("transactionStatusField").equals(
									"02")) {
								intError++;
								methods.showAlert(methods
										.getLastActivity()
										.getResources()
										.getString(
												R.string.str_wrong_enter_please_reenter_afther_control_all_unite));

							} else if (map
									.get("transactionStatusField")
									.equals("04")) {
								intError++;
								methods.showAlert(methods
										.getLastActivity()
										.getResources()
										.getString(
												R.string.str_wrong_enter_please_reenter_afther_control_all_unite));

							} else if (map
									.get("transactionStatusField")
									.equals("06")) {
								// Eğer musteri numarası doğru sifre yanlış ise
								intError++;
								methods.showAlert(methods
										.getLastActivity()
										.getResources()
										.getString(
												R.string.str_wrong_internet_password_please_reenter_afther_control_all_unite));

							} else if (map
									.get("transactionStatusField")
									.equals("56")) {
								intError++;
								methods.showAlert(methods
										.getLastActivity()
										.getResources()
										.getString(
												R.string.str_unused_string));
							} else if (map
									.get("transactionStatusField")
									.equals("12")) {

								// Şifre bloke olduysa
								intError++;
								methods.showAlert(methods
										.getLastActivity()
										.getResources()
										.getString(
												R.string.str_wrong_enter_please_reenter_afther_control_all_unite_you_should_get_new_pass));

							} else if (map
									.get("transactionStatusField")
									.equals("46")) {

								intError++;
								methods.showAlert(methods
										.getLastActivity()
										.getResources()
										.getString(
												R.string.str_mobil_bank_will_open_soon));
							} else if (map
									.get("transactionStatusField")
									.equals("07")) {
								intError++;
								methods.showAlert(methods
										.getLastActivity()
										.getResources()
										.getString(
												R.string.str_wrong_enter_please_reenter_afther_control_all_unite));
							} else if (map
									.get("transactionStatusField")
									.equals("35")) {

								// Musteri TAİ de telefonu yoksa
								intError++;
								methods.showAlert(methods
										.getLastActivity()
										.getResources()
										.getString(
												R.string.str_system_have_not_any_tel_number));

							} else if (map
									.get("transactionStatusField")
									.equals("29")) {
								// Musterinin hatali girdisinden dolayi limit
								intError++;
								methods.showAlert(methods
										.getLastActivity()
										.getResources()
										.getString(
												R.string.str_override_of_your_wrong_pass_limit));
							} else if (map
									.get("transactionStatusField")
									.equals("30")) {
								// Musterinin hatali girdisinden dolayi limit
								intError++;
								methods.showAlert(methods
										.getLastActivity()
										.getResources()
										.getString(
												R.string.str_override_of_your_wrong_pass_limit_please_call_for_activation));
							} else {

								intError++;
								methods.showAlert(methods
										.getLastActivity()
										.getResources()
										.getString(
												R.string.str_please_try_again_latter));
							}
						}
					} else {
						intError++;
						methods.showAlert(methods.getLastActivity()
								.getResources()
								.getString(R.string.str_please_try_again_latter));
					}

					// Reached only when none of the calls above threw.
					bLoading = true;
				} catch (Exception ex) {
					Log.i("", "Error:" + ex.toString());

					// If showAlert fails, the message is shown again through LogDialogs on the
					// same last activity.
					try {
						methods.showAlert(methods
								.getLastActivity()
								.getResources()
								.getString(
										R.string.str_please_try_again_latter));
					} catch (Exception ex2) {

						LogDialogs log = new LogDialogs(methods.getLastActivity());
						log.dialogWorkWithMessage( methods.getLastActivity().getResources().getString(R.string.str_please_try_again_latter));
					}

				}

				try {
					// Dismissing loading dialog 0 is attempted after every response, whether it
					// succeeded or failed. The exception raised when that dialog was never shown
					// is swallowed.
					dismissDialog(0);
				} catch (Exception ex) {
				}

			}// post sonu

		}.execute();
	}

	/**
	 * An empty implementation of the base-class hook.
	 */
	@Override
	public void initDontThingOfMe() {

	}
}
