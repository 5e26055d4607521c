/*
 * Shows a fund-price form with a date box, a fund-type list and a button that opens a dialog with
 * purchase and sale prices. The button listener calls answerMethod, which reads the fund-type
 * title from the lisi field, so initLoginForm must have set lisi before any click. The two price
 * lines are built from string resources followed by fixed values written in the code.
 */
package com.soltatec.vakifbankandroid.forms;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ralririx.mobile.R;
import com.soltatec.helper.APPMethods;
import com.soltatec.helper.ClassHelpForLoading;
import com.soltatec.vakifbankandroid.plugin.ButtonElement;
import com.soltatec.vakifbankandroid.plugin.FormElementAdapter;
import com.soltatec.vakifbankandroid.plugin.ListElement;
import com.soltatec.vakifbankandroid.plugin.TextBoxElement;

import java.util.ArrayList;

public class formFonPrices extends ClassHelpForLoading {

	final Context context = this;
	ArrayList<Object> formArray;
	private ListView monthsListView;
	public ListElement lisi;

	public View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			answerMethod();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses the currency converter layout and its list id.
		setContentView(R.layout.activity_form_currency_converter);
		LinearLayout ll = (LinearLayout) findViewById(R.id.linear_currency);
		leftMenuToRight(ll, context);
		initLoginForm();
		backButton();
		goBackToHome(context);
		Hcontext = context;
		activi = this;
		CreateLeftMenuIfDeviceIsPad();
	}

	private void initLoginForm() {

		formArray = new ArrayList<Object>();

		// Non-focusable date row whose placeholder joins a sample timestamp with a resource text.
		TextBoxElement yatirimFonu = new TextBoxElement("tarih", getResources().getString(R.string.str_date));
		yatirimFonu.isSecure = false;
		yatirimFonu.bNotFocusAble = true;
		yatirimFonu.sizePixel = 1000;

		yatirimFonu.placeHolder = "03.02.2001 09:30"
				+ getResources().getString(R.string.str_as_the_current_daily_currency_converter);
		yatirimFonu.keyboardStyle = 1;
		yatirimFonu.orientation = LinearLayout.HORIZONTAL;

		Object orms = ListElement.dialog;
		// Kept as a field so answerMethod can title the price dialog with it.
		lisi = new ListElement("fonTipi", "fonTipi");
		lisi.title = getResources().getString(R.string.str_fund_type);
		// Options come from static array 2, not the currency array 1 used by the deposit form.
		lisi.stringArray = APPMethods.returnStaticStringArray(2);
		lisi.isSecure = false;
		lisi.placeHolder = getResources().getString(R.string.str_box_office_chouse);
		lisi.orientation = LinearLayout.HORIZONTAL;
		lisi.sizePixel = 650;

		ButtonElement btnLogin = new ButtonElement("hesapla", getResources().getString(R.string.str_calculation));
		btnLogin.text = getResources().getString(R.string.str_calculation_show);
		btnLogin.listener = onClickListener;

		formArray.add(yatirimFonu);
		formArray.add(lisi);
		formArray.add(btnLogin);

		// The list's own selection and clicking are turned off, as in the deposit forms.
		monthsListView = (ListView) findViewById(R.id.listviewConverter);
		monthsListView.setBackgroundColor(Color.WHITE);
		monthsListView.setAdapter(new FormElementAdapter(this, formArray));
		monthsListView.setSelected(false);
		monthsListView.setClickable(false);
		monthsListView.setEnabled(false);

	}

	/**
	 * Builds a fresh ListView and adapter on each click and shows them in an AlertDialog titled
	 * with the fund-type label, so repeated clicks open repeated dialogs.
	 */
	private void answerMethod() {
		ListView lis = new ListView(context);
		lis.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// Each line is a resource label, a colon and a fixed number, e.g. the purchase label
		// followed by ":1002".
		String[] yerleri = {getResources().getString(R.string.str_purchase_price) + ":" + 1002,
				getResources().getString(R.string.str_sale_price) + ":" + 1003};

		Dialog dialog = new Dialog(context);
		AlertDialog.Builder adb = new AlertDialog.Builder(context);
		adb.setTitle(lisi.getTitle());
		ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,
				android.R.id.text1, yerleri);
		lis.setAdapter(modeAdapter);
		adb.setView(lis);
		adb.create().show();
	}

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
