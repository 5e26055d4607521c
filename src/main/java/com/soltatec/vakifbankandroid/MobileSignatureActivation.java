/*
 * Lets the user choose individual or commercial mobile signature activation, then starts
 * MobileSignatureActivationStep1. Each choice writes static fields on that class before starting
 * it: type 0 for individual, 1 for commercial, and this class's isChangePassword flag, which
 * callers set before opening this screen. Both the hardware back key and the header back button
 * finish this screen.
 */
package com.soltatec.vakifbankandroid;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralririx.mobile.R;
import com.soltatec.helper.APPMethods;
import com.soltatec.helper.ClassHelpForLoading;

public class MobileSignatureActivation extends ClassHelpForLoading {

	/**
	 * Static flag set by the caller, and copied into the next step on every tap.
	 */
	public static Boolean isChangePassword = false;
	final Context context = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mobil_signature_screen);
		
		TextView textindu = (TextView)findViewById(R.id.text_custtomer);
		TextView textComer = (TextView)findViewById(R.id.text_commerical);		
		
		
		APPMethods.setDoxBoldStyle(textindu);
		APPMethods.setDoxBoldStyle(textComer);
		
		backButton();
		goBackToHome(context);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		Hcontext = context;
		activi = this;


		CreateLeftMenuIfDeviceIsPad();
		
		LinearLayout btnCom = (LinearLayout)findViewById(R.id.linear_commerical);
		btnCom.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AllTransactionControls(1);
			}
		});
		
		LinearLayout btnIndv = (LinearLayout)findViewById(R.id.linear_individual);
		btnIndv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AllTransactionControls(0);				
				
			}
		});
	}
	
	@Override
	public void onBackPressed()
	{
		onBack();
	}
	
	/**
	 * The header back button runs the same finish path, then the base action.
	 */
	@Override
	public void initBackButtonAction() 
	{		
		onBack();
		super.initBackButtonAction();
	}
	
	/**
	 * Calls the superclass back handling rather than this class's override, which would loop back
	 * into onBack, then finishes.
	 */
	private void onBack()
	{		
		super.onBackPressed();
		finish();
	}
	
	/**
	 * The statics are set before startActivity because the next screen reads them, not intent
	 * extras.
	 */
	public void AllTransactionControls(int position) {

		MobileSignatureActivationStep1.type = position;		
		MobileSignatureActivationStep1.isChangePassword = isChangePassword;
		
		Intent intent = new Intent(context, MobileSignatureActivationStep1.class);
		startActivity(intent);
	
	}

	@Override
	public void initDontThingOfMe() {
		
	}

	@Override
	public void initMainAction() {
		
	}

}
