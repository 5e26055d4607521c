/*
 * Builds a read-only detail list whose rows depend on the static backscrinId, which must be set
 * before launch. onCreate copies Intent extras into string fields and sizes a ListCellData array.
 * It then fills that array with label/value rows for one of five modes and binds it to
 * listViewForDetail. Several fields act as slots that carry different extras in different modes.
 * Pausing or going back finishes the screen, and going back also resets backscrinId to 0.
 */
package com.soltatec.listscreens;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ralririx.mobile.R;
import com.soltatec.helper.APPMethods;
import com.soltatec.helper.ClassHelpForLoading;
import com.soltatec.helper.ListCellAdapter;
import com.soltatec.helper.ListCellData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ListScreenForResult extends ClassHelpForLoading {

	/**
	 * Only onCreate reads this, so the caller must set it before starting the activity. Values 1
	 * to 4 pick a specific layout; any other value, including the 0 that onBack restores, gives
	 * the ten-row default.
	 */
	public static int backscrinId = 0;
	/**
	 * In modes 2 and 4 these fields are filled from extras under unrelated keys. For example,
	 * creditTypeField takes the interest-rate extra in mode 2 and the maximum-amount extra in mode
	 * 4, so read them by mode, not by name.
	 */
	private String kKDFRateField, lastSellAmountField, lastBuyAmountField, installmentAmountField, interestRateField, paymentPeriodField, creditAmountField, maturityPeriodField;
	private String maturityStartDateField, totalInstallmentAmountField, gracePeriodField, creditNameField, installmentCountField, insuranceCodeField, bSMVRateField, creditTypeField, paymentPlanCountField, goldNameField;
	/**
	 * Supplies the rows for mode 3 and the list size when IntLengthForList returns 0. Nothing in
	 * this class fills it, so it must be populated before launch, and being static its contents
	 * outlive this activity.
	 */
	public static List<Map<String, String>> myMap = new ArrayList<Map<String, String>>();
	private String buyBeforeClosingField,changeBuyField,sellBottomField,buyBottomField,sellTopField,sellBeforeClosingField,buyTopField,changeSellField;
	
	
	Activity context = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_screen_with_cell);
		LinearLayout linear_gold_d = (LinearLayout) findViewById(R.id.linear_gold_d);
		leftMenuToRight(linear_gold_d, context);
		APPMethods.IWINumber = 1;
		backButton();
		goBackToHome(context);
		Hcontext = context;
		activi=this;
		CreateLeftMenuIfDeviceIsPad();
		// Keeps the display awake for as long as this window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// An extra absent from the Intent leaves its field null. Rows built by plain concatenation
		// or String.valueOf then show it as the text "null".
		switch (backscrinId) {
		case 1:
			buyBeforeClosingField = getIntent().getStringExtra(appkeys.EX_buyBeforeClosingField);
			buyBottomField = getIntent().getStringExtra(appkeys.EX_buyBottomField);
			buyTopField = getIntent().getStringExtra(appkeys.EX_buyTopField);
			changeBuyField = getIntent().getStringExtra(appkeys.EX_changeBuyField);
			changeSellField = getIntent().getStringExtra(appkeys.EX_changeSellField);
			goldNameField = getIntent().getStringExtra(appkeys.EX_goldNameField);
			lastBuyAmountField = getIntent().getStringExtra(appkeys.EX_lastBuyAmountField);
			lastSellAmountField = getIntent().getStringExtra(appkeys.EX_lastSellAmountField);
			sellBeforeClosingField = getIntent().getStringExtra(appkeys.EX_sellBeforeClosingField);
			sellBottomField = getIntent().getStringExtra(appkeys.EX_sellBottomField);
			sellTopField = getIntent().getStringExtra(appkeys.EX_sellTopField);
			break;
		case 2:
			// Mode 2 runs its two amounts through currencyConversionType when the extras are read,
			// whereas mode 1 and the default mode convert while building rows.
			creditAmountField = APPMethods.currencyConversionType(getIntent().getStringExtra(appkeys.EX_amountField));
			creditNameField = getIntent().getStringExtra(appkeys.EX_currencyTypeField); 
			creditTypeField = getIntent().getStringExtra(appkeys.EX_interestRateField);
			gracePeriodField = getIntent().getStringExtra(appkeys.EX_maturityDateCountField);
			installmentAmountField = APPMethods.currencyConversionType(getIntent()
					.getStringExtra(appkeys.EX_maturityFinishAmountField));
			break;
		case 3:
			break;
		case 4:

			creditAmountField = (getIntent().getStringExtra(appkeys.EX_descriptionField));
			creditNameField = (getIntent().getStringExtra(appkeys.EX_maximumRateField));
			creditTypeField = (getIntent().getStringExtra(appkeys.EX_maximumAmountField));
			gracePeriodField = (getIntent().getStringExtra(appkeys.EX_minimumRateField));
			installmentAmountField = (getIntent().getStringExtra(appkeys.EX_minimumAmountField));
			installmentCountField = (getIntent().getStringExtra(appkeys.EX_updateDateField));
			insuranceCodeField = (getIntent().getStringExtra(appkeys.EX_unitCurrencyNameField));
			break;
		default:
			creditAmountField = getIntent().getStringExtra(appkeys.EX_creditAmountField);
			creditNameField = getIntent().getStringExtra(appkeys.EX_creditNameField); 
			creditTypeField = getIntent().getStringExtra(appkeys.EX_creditTypeField);
			gracePeriodField = getIntent().getStringExtra(appkeys.EX_gracePeriodField);
			installmentAmountField = getIntent().getStringExtra(appkeys.EX_installmentAmountField);
			installmentCountField = getIntent().getStringExtra(appkeys.EX_installmentCountField);
			insuranceCodeField = getIntent().getStringExtra(appkeys.EX_insuranceCodeField);
			interestRateField = getIntent().getStringExtra(appkeys.EX_interestRateField);
			kKDFRateField = getIntent().getStringExtra(appkeys.EX_kKDFRateField);
			maturityPeriodField = getIntent().getStringExtra(appkeys.EX_maturityPeriodField);
			maturityStartDateField = getIntent().getStringExtra(appkeys.EX_maturityStartDateField);
			paymentPeriodField = getIntent().getStringExtra(appkeys.EX_paymentPeriodField);
			paymentPlanCountField = getIntent().getStringExtra(appkeys.EX_paymentPlanCountField);
			totalInstallmentAmountField = getIntent().getStringExtra(appkeys.EX_totalInstallmentAmountField);
			bSMVRateField = getIntent().getStringExtra(appkeys.EX_bSMVRateField);
			break;
		}

		// A result of 0 means the length follows myMap instead. The array must reach the highest
		// index each branch writes (11 slots in mode 1, 4 in mode 2, 6 in mode 4, 10 in the
		// default, one per myMap entry in mode 3), otherwise the writes throw
		// ArrayIndexOutOfBoundsException; slots beyond that stay null.
		int amount = APPMethods.IntLengthForList(backscrinId);

		if (amount == 0) {

			amount = myMap.size();

		}
		ListCellData[] data = new ListCellData[amount];
		// Modes 1 to 4 use this detail cell layout; the default branch replaces the adapter with
		// one using a different cell layout.
		ListCellAdapter listAdapter = new ListCellAdapter(this, R.layout.cell_for_list_detay, data);
		if (backscrinId == 1) {
			String name = getResources().getString(R.string.str_gold_type_name);
			String text = goldNameField;

			data[0] = new ListCellData(0, name, text, "", "", "");
			name = getResources().getString(R.string.str_sell_before_closing);
			// Price rows are converted and get the currencyWihtGram suffix, while the two change
			// rows (indexes 4 and 5) are shown unconverted with " %" appended.
			text = String.valueOf(APPMethods.currencyConversionType(sellBeforeClosingField));
			text = text + APPMethods.currencyWihtGram;
			data[1] = new ListCellData(0, name, text, "", "", "");
			name = getResources().getString(R.string.str_buy_taban);
			text = String.valueOf(APPMethods.currencyConversionType(buyBottomField));
			text = text + APPMethods.currencyWihtGram;

			data[2] = new ListCellData(0, name, text, "","", "");
			name = getResources().getString(R.string.str_buy_top);
			text = String.valueOf(APPMethods.currencyConversionType(buyTopField));
			text = text + APPMethods.currencyWihtGram;
			data[3] = new ListCellData(0, name, text, "","", "");
			name = getResources().getString(R.string.str_change_buy);
			text =String.valueOf(changeBuyField);
			text = text+" %";
			data[4] = new ListCellData(0, name, text, "","", "");
			name = getResources().getString(R.string.str_change_sell);
			text = String.valueOf(changeSellField);
			text = text+" %";
			data[5] = new ListCellData(0, name, text, "", "", "");
			name = getResources().getString(R.string.str_last_buy_amaunt);
			text = String.valueOf(APPMethods.currencyConversionType(lastBuyAmountField));
			text = text+APPMethods.currencyWihtGram;
			data[6] = new ListCellData(0, name, text, "", "", "");
			name = getResources().getString(R.string.str_last_sell_amount);
			text = String.valueOf(APPMethods.currencyConversionType(lastSellAmountField));
			text = text+APPMethods.currencyWihtGram;
			data[7] = new ListCellData(0, name, text, "", "", "");
			name = getResources().getString(R.string.str_buy_before_closing);
			text = String.valueOf(APPMethods.currencyConversionType(buyBeforeClosingField));
			text = text+APPMethods.currencyWihtGram;
			data[8] = new ListCellData(0, name, text, "","", "");
			name = getResources().getString(R.string.str_sell_top);
			text = String.valueOf(APPMethods.currencyConversionType(sellTopField));
			text = text+APPMethods.currencyWihtGram;
			data[9] = new ListCellData(0, name, text, "","", "");
			name = getResources().getString(R.string.str_sell_bottom);
			text = String.valueOf(APPMethods.currencyConversionType(sellBottomField));
			text = text+APPMethods.currencyWihtGram;
			data[10] = new ListCellData(0, name, text, "", "", "");

		} else if (backscrinId == 2) {
			String name = getResources().getString(R.string.str_amount);
			String text = String.valueOf(creditAmountField);
			// Amount rows append creditNameField, which in this mode holds the currency-type
			// extra; for example "500" and "USD" show as "500 USD".
			text = text + " " + creditNameField;
		

			data[0] = new ListCellData(0, name, text, "", "", "");
			name = getResources().getString(R.string.str_number_and_days);
			text = gracePeriodField;
			data[1] = new ListCellData(0, name, text, "", "", "");
			name = getResources().getString(R.string.str_interest_rate);
			text = String.valueOf(creditTypeField);
			text = text + " %";
			data[2] = new ListCellData(0, name, text, "", "", "");
			name = getResources().getString(R.string.str_amount_and_expiry);
			text = String.valueOf(installmentAmountField);
			text = text + " " + creditNameField;
			data[3] = new ListCellData(0, name, text, "", "", "");

		} else if (backscrinId == 3) {
			// Starts as null but is overwritten on every pass before it is used.
			String day = null;

			int i = 0;
			// Writes one row per myMap entry at index i. The label comes from strFhirstLater(i),
			// with a day suffix on every row but the first, and the value comes from the entry's
			// buyAmountField.
			for (Map<String, String> map : myMap) {
				day = " " + getResources().getString(R.string.str_day);
				// the first row gets no day suffix
				if (i == 0)
					day = "";

				String name = String.valueOf(APPMethods.strFhirstLater(i));
				String text = name + day;
				name = map.get(appkeys.buyAmountField);
				name = APPMethods.strAfterDot_MadeExpectedLength(name, 2);
				// Every dot in the value returned by strAfterDot_MadeExpectedLength becomes a
				// comma, so "12.50" is shown as "12,50".
				name = name.replace(".", ",");

				data[i] = new ListCellData(0, text, name, "", "", "");
				i++;
			}
		} else if (backscrinId == 4) {
			String name = getResources().getString(R.string.str_minimum_mount);
			// Mode 4 values start with a space. Amounts take insuranceCodeField, here the
			// unit-currency extra, as a suffix, and rates take " %".
			String text = " " + installmentAmountField + " " + insuranceCodeField;

			data[0] = new ListCellData(0, name, text, "", "", "");
			name = getResources().getString(R.string.str_minimum_rate);
			text = " " + gracePeriodField + " %";
			data[1] = new ListCellData(0, name, text, "", "", "");
			name = getResources().getString(R.string.str_maximum_amount);
			text = " " + creditTypeField + " " + insuranceCodeField;
			data[2] = new ListCellData(0, name, text, "", "", "");
			name = getResources().getString(R.string.str_maximum_rate);
			text = " " + creditNameField + " %";
			data[3] = new ListCellData(0, name, text, "", "", "");
			name = getResources().getString(R.string.str_explanation);
			text = " " + creditAmountField;
			data[4] = new ListCellData(0, name, text, "", "", "");
			name = getResources().getString(R.string.str_date_of_renovation);
			text = " " + installmentCountField;
			data[5] = new ListCellData(0, name, text, "", "", "");
			
			
			
		}

		else {
			// The default breakdown has ten rows, each value prefixed by a space. Only the loan
			// amount goes through currencyConversionType; the other extras are shown as received.
			String name = getResources().getString(R.string.str_loan_type);
			String text = " " + creditNameField;
			data[0] = new ListCellData(0, name, text, "", "", "");
			name = getResources().getString(R.string.str_loan_mount);
			text = " " + APPMethods.currencyConversionType(creditAmountField);
			data[1] = new ListCellData(0, name, text, "", "", "");
			name = getResources().getString(R.string.str_maturity);
			text = " " + maturityPeriodField;
			data[2] = new ListCellData(0, name, text, "", "", "");
			name = getResources().getString(R.string.str_payment_period_field);
			text = " " + paymentPeriodField;
			data[3] = new ListCellData(0, name, text, "", "", "");
			name = getResources().getString(R.string.str_grace_period_field);
			text = " " + gracePeriodField;
			data[4] = new ListCellData(0, name, text, "", "", "");
			name = getResources().getString(R.string.str_interest_rate);
			text = " " + interestRateField;
			data[5] = new ListCellData(0, name, text, "", "", "");
			name = getResources().getString(R.string.str_k_k_d_f);
			text = " " + kKDFRateField;
			data[6] = new ListCellData(0, name, text, "", "", "");
			name = getResources().getString(R.string.str_b_s_m_v);
			text = " " + bSMVRateField;
			data[7] = new ListCellData(0, name, text, "", "", "");
			name = getResources().getString(R.string.str_installment_amount_field);
			text = " " + installmentAmountField;
			data[8] = new ListCellData(0, name, text, "", "", "");
			name = getResources().getString(R.string.str_total_payable);
			text = " " + totalInstallmentAmountField;
			data[9] = new ListCellData(0, name, text, "", "", "");
			// The adapter built earlier is discarded; the same data array is bound with the
			// credit-result cell layout.
			listAdapter = new ListCellAdapter(this, R.layout.cell_for_detail_credit_result, data);
		}
		ListView lv_main = (ListView) findViewById(R.id.listViewForDetail);
		lv_main.setAdapter(listAdapter);
		lv_main.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			@TargetApi(12)
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
			}
		});
		
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Finishing on pause means the screen never survives being left, for example when another
		// activity covers it. Showing it again needs a fresh launch with backscrinId and the
		// extras set again.
		finish();
	}

	@Override
	public void onBackPressed() {
		onBack();
	}

	@Override
    public void initBackButtonAction() {
        // Runs onBack, which already finishes the activity, before the inherited handler.
        onBack();
        super.initBackButtonAction();
    }

    @Override
    public void initMainAction() {

    }

    @Override
    public void initDontThingOfMe() {

    }

    /**
     * Resetting backscrinId to 0 makes a later launch that does not set it use the default layout.
     * The platform back handling and finish follow.
     */
    private void onBack() {
        if (backscrinId == 4)
            backscrinId = 0;
        backscrinId = 0;
		super.onBackPressed();
		finish();
	}
}
