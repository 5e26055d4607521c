/*
 * Collects a deposit amount, a currency and a maturity given either as a day count or as a date,
 * then calls the interest-rate web service and opens the result screen. Pressing the calculate
 * button copies every form element into a shared JSON object and checks the day count. It then
 * runs the request on an AsyncTask while a Handler loop on the UI thread polls bServiceReady every
 * iDelay ms. The background task sets bEmptySpace, and onPostExecute prepares the intent before
 * raising bServiceReady, so the polling step sees finished results. The day-count box and the date
 * picker are static so the static clear methods can swap which of the two is the active input.
 */
package com.soltatec.vakifbankandroid.forms;

import ServiceHttp.DepositInterestRateCalculateList;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ralririx.mobile.R;
import com.soltatec.helper.APPMethods;
import com.soltatec.helper.ClassHelpForLoading;
import com.soltatec.listscreens.ListScreenForResult;
import com.soltatec.vakifbankandroid.plugin.ButtonElement;
import com.soltatec.vakifbankandroid.plugin.DatePickerElement;
import com.soltatec.vakifbankandroid.plugin.Element;
import com.soltatec.vakifbankandroid.plugin.FormElementAdapter;
import com.soltatec.vakifbankandroid.plugin.ListElement;
import com.soltatec.vakifbankandroid.plugin.LogDialogs;
import com.soltatec.vakifbankandroid.plugin.TextBoxElement;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class formDeposit2 extends ClassHelpForLoading {

	final Context context = this;
	public static EditText ed1 = null;
	public static EditText ed2 = null;
	/**
	 * Static so clearListText and clearDateText can reach it without an instance; its properties
	 * are set again in each onCreate.
	 */
	public static DatePickerElement datePicker = new DatePickerElement(
			"date", "date");
	ArrayList<Object> formArray;
	private Intent intent;
	private ListView monthsListView;
	public static TextBoxElement lisiGunSayisi = new TextBoxElement(
			"gunSayisi", "gunSayisi");
	/**
	 * Id given to dismissDialog; it must equal the 0 passed to showDialog in the click handler, or
	 * the loading dialog never closes.
	 */
	private static final int DIALOG_LOADING = 0;
	/**
	 * Set by iSemptyPropertyExist on the worker thread and read by onPostExecute and whyYouStopNow
	 * to choose between opening results and showing the missing-parameter dialog.
	 */
	private Boolean bEmptySpace = false;

	public View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int intLisiGunSayisi;
			int intLisiDate;
			String strLisiGunSayisi;
			String strtxtDate;

			// Copies each element's current value under its key; put overwrites, so the shared
			// object holds the latest values, but keys from earlier clicks are never removed.
			for (int i = 0; i < formArray.size(); i++) {
				Element element = (Element) formArray.get(i);
				try {
					jsonObject.put(element.key, element.getValue());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Empty or unparsable text falls back to 0, so an empty box passes the 750 check and
			// the maturity is later taken from the date picker.
			try {
				strLisiGunSayisi = lisiGunSayisi.eTxt.getText().toString();
				intLisiGunSayisi = Integer.parseInt(strLisiGunSayisi);

			} catch (Exception e) {
				intLisiGunSayisi = 0;
			}

			// Reads the same day-count box again, with 1 as fallback: empty text gives 0 and 1 and
			// proceeds, "800" fails the 750 limit, and "0" gives 0 and 0 and is refused by the
			// inner check.
			try {
				strtxtDate = lisiGunSayisi.eTxt.getText().toString();
				intLisiDate = Integer.parseInt(strtxtDate);

			} catch (Exception e) {
				intLisiDate = 1;
			}

			if (intLisiGunSayisi <= 750) {
				if (intLisiDate != 0) {

					// Cleared before the task starts so the polling loop keeps waiting until
					// onPostExecute sets it again.
					bServiceReady = false;
					showDialog(0);
					new AsyncTask<Void, Void, Void>() {

						@Override
						protected Void doInBackground(Void... params) {
							try {
								depoCal.StramountField = jsonObject
										.getString("tutar");
								// paraBirimi holds the selected index as text; for example "0"
								// selects the first entry of static array 1, the same array the
								// currency list shows.
								depoCal.StrcurrencyTypeField = APPMethods
										.returnStaticStringArray(1)[Integer
										.parseInt(jsonObject
												.getString("paraBirimi"))];
								depoCal.StrmaturityDateCountField = jsonObject
										.getString("gunSayisi");

							} catch (JSONException e) {
								e.printStackTrace();
							}

							// Skips the network call when amount, currency or maturity is empty;
							// bEmptySpace then tells the UI thread to show the missing-parameter
							// dialog instead.
							if (!iSemptyPropertyExist()) {
								depoCal.callWebService();
							}

							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							if (!bEmptySpace) {
								ListScreenForResult.backscrinId = 2;
								intent = new Intent(context,
										ListScreenForResult.class);

								// Every row writes the same extra keys, so with several rows only
								// the last row's values reach the result screen.
								for (Map<String, String> s : depoCal.myMap) {

									intent.putExtra("EX_amountField",
											s.get("amountField"));
									intent.putExtra(
											"EX_currencyTypeField",
											s.get("currencyTypeField"));
									intent.putExtra(
											"EX_interestRateField",
											s.get("interestRateField"));
									intent.putExtra(
											"EX_maturityDateCountField",
											s.get("maturityDateCountField"));
									intent.putExtra(
											"EX_maturityFinishAmountField",
											s.get("maturityFinishAmountField"));

								}
							}
							// Raised last so whyYouStopNow never starts an intent that is still
							// being filled.
							bServiceReady = true;
						}
					}.execute();
					// Starts polling on the UI thread; the loading dialog stays up until the task
					// has finished.
					waitForSumeThings();

				} else {

					new LogDialogs(context).diologWork(LogDialogs.kNotMoreThenThat);

				}
			} else {
				new LogDialogs(context).diologWork(LogDialogs.kNotMoreThenThat);
			}
		}
	};

	private Boolean bServiceReady = false;
	private JSONObject jsonObject = new JSONObject();
	private DepositInterestRateCalculateList depoCal = new DepositInterestRateCalculateList();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_form_deposit1);
		LinearLayout ll = (LinearLayout) findViewById(R.id.linear_deposit);
		leftMenuToRight(ll, context);
		// Kept for the static clear methods, which call setAlpha only above API level 10 because
		// View.setAlpha exists from API 11 on.
		currentapiVersion = android.os.Build.VERSION.SDK_INT;
		initLoginForm();
		backButton();
		goBackToHome(context);
		Hcontext = context;
		activi = this;
		CreateLeftMenuIfDeviceIsPad();
	}

	private void initLoginForm() {

		formArray = new ArrayList<Object>();

		Object dialog = ListElement.dialog;

		ListElement lisi = new ListElement("paraBirimi",
				getResources().getString(R.string.str_currency));
		lisi.title = getResources().getString(R.string.str_currency) + " ";
		lisi.stringArray = APPMethods.returnStaticStringArray(1);
		lisi.isSecure = false;
		lisi.orientation = LinearLayout.HORIZONTAL;
		lisi.sizePixel = 500;

		// The static day-count element is reconfigured on every onCreate; its sizePixel ends at
		// 500 because the later assignment wins.
		lisiGunSayisi.title = getResources().getString(
				R.string.str_maturity_number_of_days)
				+ " ";
		lisiGunSayisi.isSecure = false;
		lisiGunSayisi.sizePixel = 1000;
		lisiGunSayisi.keyboardStyle = 1;
		lisiGunSayisi.orientation = LinearLayout.HORIZONTAL;
		lisiGunSayisi.sizePixel = 500;
		lisiGunSayisi.maxValue = 999;
		lisiGunSayisi.bEditBoxTextGravity = true;

		datePicker.title = getResources().getString(R.string.str_by_date_to);
		datePicker.orientation = LinearLayout.HORIZONTAL;
		datePicker.sizePixel = 500;
		datePicker.isSecure = false;
		datePicker.eTxt2 = lisiGunSayisi.eTxt;
		datePicker.bListnerSelected = true;
		datePicker.bUnSlectedStart = true;

		TextBoxElement t1 = new TextBoxElement("tutar",
				getResources().getString(R.string.str_amount));
		t1.isSecure = false;
		t1.bNotFocusAble = false;
		t1.sizePixel = 500;
		t1.keyboardStyle = 2;
		t1.IntLengthText = 8;
		t1.orientation = LinearLayout.HORIZONTAL;
		t1.bEditBoxTextGravity = true;

		ButtonElement btn = new ButtonElement("hesaplama",
				getResources().getString(R.string.str_amount_mic));
		btn.text = getResources().getString(R.string.str_calculation);
		// One sixteenth of the display height, e.g. 80 px on a 1280 px tall display.
		btn.btnHeight = (getWindowManager().getDefaultDisplay()
				.getHeight() / 16);
		btn.listener = onClickListener;

		// The order of these adds is the row order the adapter shows.
		formArray.add(lisi);
		formArray.add(lisiGunSayisi);
		formArray.add(datePicker);
		formArray.add(t1);
		formArray.add(btn);

		showWhatEver();

	}

	/**
	 * Binds formArray through FormElementAdapter and turns off the list's own selection, clicking
	 * and enabled state.
	 */
	void showWhatEver() {
		monthsListView = (ListView) findViewById(R.id.elementListView);
		monthsListView.setBackgroundColor(Color.WHITE);
		monthsListView.setAdapter(new FormElementAdapter(this, formArray));
		monthsListView.setSelected(false);
		monthsListView.setClickable(false);
		monthsListView.setEnabled(false);
	}

	/**
	 * Empties the day-count box, dims it to 30% with its cursor hidden and restores the date
	 * picker to full opacity, making the date the active input; at API 10 and below only the text
	 * is cleared.
	 */
	public static void clearListText() {

		lisiGunSayisi.eTxt.setText("");

		if (currentapiVersion > 10) {
			lisiGunSayisi.eTxt.setAlpha((float) 0.3);
			lisiGunSayisi.label.setAlpha((float) 0.3);
			lisiGunSayisi.eTxt.setCursorVisible(false);

			datePicker.eTxt.setAlpha((float) 1.0);
			datePicker.label.setAlpha((float) 1.0);
		}
	}

	/**
	 * Mirror of clearListText: empties the date, dims the picker, and brings the day-count box
	 * back to full opacity with its cursor shown.
	 */
	public static void clearDateText() {
		datePicker.eTxt.setText("");
		if (currentapiVersion > 10) {
			datePicker.eTxt.setAlpha((float) 0.3);
			datePicker.label.setAlpha((float) 0.3);

			lisiGunSayisi.eTxt.setAlpha((float) 1.0);
			lisiGunSayisi.label.setAlpha((float) 1.0);
			lisiGunSayisi.eTxt.setCursorVisible(true);
		}
	}

	/**
	 * Runs on the worker thread after the fields are filled from JSON; when the day-count box is
	 * empty the maturity comes from the date picker's value instead. Returns true, and sets
	 * bEmptySpace, when any of the three fields is an empty string.
	 */
	private Boolean iSemptyPropertyExist() {
		boolean bReturnArrayStatus = false;
		if (lisiGunSayisi.eTxt.getText().toString().equals("")) {
			depoCal.StrmaturityDateCountField = datePicker.getValue();
		} else if (datePicker.eTxt.getText().toString().equals("")) {
			// the day count was already taken from the form
		}

		if (!depoCal.StramountField.equals("")
				&& !depoCal.StrcurrencyTypeField.equals("")
				&& !depoCal.StrmaturityDateCountField.equals("")) {
			bEmptySpace = false;
		} else {
			bReturnArrayStatus = true;
			bEmptySpace = true;
		}
		return bReturnArrayStatus;
	}

	/**
	 * Schedules a single whyYouStopNow check after iDelay ms on a Handler bound to the calling
	 * thread's looper, so it must be called from the UI thread.
	 */
	private void waitForSumeThings() {
		Handler h = new Handler();
		h.postDelayed(new Runnable() {

			@Override
			public void run() {
				whyYouStopNow();
			}
		}, iDelay);
	}

	/**
	 * Re-arms itself until bServiceReady is true, then closes the loading dialog and either opens
	 * the prepared result intent or reports missing parameters.
	 */
	private void whyYouStopNow() {
		if (bServiceReady) {
			dismissDialog(DIALOG_LOADING);
			if (!bEmptySpace) {
				context.startActivity(intent);
			} else {
				new LogDialogs(context).diologWork(LogDialogs.kMissingParamater);
			}
		} else {
			waitForSumeThings();
		}
	}

	/**
	 * Finishes explicitly after the default back handling.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public void initDontThingOfMe() {

	}

	/**
	 * The base back action runs after this activity has already been finished.
	 */
	@Override
	public void initBackButtonAction() {
		onBackPressed();
		super.initBackButtonAction();
	}

	@Override
	public void initMainAction() {

	}

}
