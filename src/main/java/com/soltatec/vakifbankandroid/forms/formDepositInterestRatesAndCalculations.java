/*
 * Shows a two-button deposit menu: one button opens formDeposit1 for interest rates, the other
 * opens the formDeposit2 calculator. Both buttons are ButtonElement rows drawn by
 * FormElementAdapter inside a list whose own selection, clicking and enabled state are switched
 * off, and each row's listener starts its activity from the held context.
 */
package com.soltatec.vakifbankandroid.forms;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ralririx.mobile.R;
import com.soltatec.helper.ClassHelpForLoading;
import com.soltatec.vakifbankandroid.plugin.ButtonElement;
import com.soltatec.vakifbankandroid.plugin.FormElementAdapter;

import java.util.ArrayList;

public class formDepositInterestRatesAndCalculations extends  ClassHelpForLoading {

	final Context context = this;
	ArrayList<Object> formArray;
	private ListView monthsListView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_form_deposit_interest);
		LinearLayout ll = (LinearLayout)findViewById(R.id.linear_deposit);
		leftMenuToRight(ll,context);
		initLoginForm(); 
		backButton();
		goBackToHome(context);
		
	}

	
	/**
	 * Builds both buttons and binds them, with interest rates listed above the calculator.
	 */
	private void initLoginForm() {
	
		formArray = new ArrayList<Object>();

		 ButtonElement btnFaizOranlari=new ButtonElement("faiz",getResources().getString(R.string.str_interest_rate));
		 btnFaizOranlari.text=getResources().getString(R.string.str_interest_rate);
		 btnFaizOranlari.listener = new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Starts the rates screen on top of this one, which stays on the back stack.
				Intent intent = new Intent(context, formDeposit1.class);
			    context.startActivity(intent);
			    
			}
		};

		 ButtonElement btnCalculation=new ButtonElement("hesaplama", getResources().getString(R.string.str_calculation_deposit_interest_calculator));
		 btnCalculation.text=getResources().getString(R.string.str_calculation);
		 btnCalculation.listener = new View.OnClickListener() {
		
			@Override
			public void onClick(View arg0) {
				// Opens the calculator form; its static day-count and date elements are
				// reconfigured in its own onCreate.
				Intent intent = new Intent(context, formDeposit2.class);
			    context.startActivity(intent);
			    
			}
		};  	 	
		
		formArray.add(btnFaizOranlari);
		formArray.add(btnCalculation);
		monthsListView = (ListView) findViewById(R.id.elementListView);
		monthsListView.setBackgroundColor(Color.WHITE);
		monthsListView.setAdapter(new FormElementAdapter(this,formArray));
		monthsListView.setSelected(false);	
		monthsListView.setClickable(false);
		monthsListView.setEnabled(false);
		
		
	}	
	
	/**
	 * Finishes the activity after the default back handling.
	 */
	@Override
	public void onBackPressed(){
		super.onBackPressed();
		finish();
	}


	@Override
	public void initDontThingOfMe() {
		
	}


	@Override
	public void initMainAction() {
		
	}
}
