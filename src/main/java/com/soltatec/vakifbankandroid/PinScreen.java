/*
 * Shows an application-password form as rows of a list and, once the entry has at least six
 * characters, stores it in the shared app data and starts an SDK login. onCreate sets up
 * navigation, registers the activity in appData.appActivityList, resets shared session fields and
 * builds the form. The login button and the keyboard's done action both go through
 * onClickListener, which validates, shows dialog 0 and calls appLogin. Two links open the
 * activation flow with different static flags. onPause clears the field, and onKeyDown picks the
 * back-key behaviour from appData.appState.
 */
package com.soltatec.vakifbankandroid;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selrira.midapp.ast.api.enums.AstDeviceType;
import com.selrira.midapp.astdemo.config.CertificatePolicy;
import com.selrira.midapp.astdemo.util.D;
import com.ralririx.mobile.R;
import com.soltatec.helper.APPMethods;
import com.soltatec.helper.ClassHelpForLoading;
import com.soltatec.mainscreen.RalriRixAndroid;
import com.soltatec.vakifbankandroid.plugin.ButtonElement;
import com.soltatec.vakifbankandroid.plugin.Element;
import com.soltatec.vakifbankandroid.plugin.FormElementAdapter;
import com.soltatec.vakifbankandroid.plugin.LabelElement;
import com.soltatec.vakifbankandroid.plugin.LinkElement;
import com.soltatec.vakifbankandroid.plugin.LogDialogs;
import com.soltatec.vakifbankandroid.plugin.TextBoxElement;

import java.util.ArrayList;

public class PinScreen extends ClassHelpForLoading {
	
	private AppData appData = AppData.INSTANCE;
	private AppConfigData appConfigData = AppConfigData.INSTANCE;
	private Methods methods = Methods.INSTANCE;
	private boolean resetChangeView = true;
	
	ArrayList<Object> formArray;
	private ListView monthsListView;  
	private TextBoxElement sifre;
	private ButtonElement btnLogin;
	private Context context = this;
	/**
	 * Static, so it keeps its value across instances; initForm turns 0 into R.id.btnmobilbank, so
	 * 0 and that id both give the mobile-banking heading.
	 */
	public static int type;	
	
	 /**
	  * Shared by both link listeners and reset to 0 in onResume, so only the first touch event on
	  * either link starts an activity until the screen resumes again.
	  */
	 private int intGoReActiveCount = 0;
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_screen);  
        
        LinearLayout ll = (LinearLayout) findViewById(R.id.linear_pin);
    	leftMenuToRight(ll,context);
    	
    	backButton();
    	goBackToHome(context);
    	
    	Hcontext = context;
    	activi = this;
    	APPMethods.selectedMenuItem = 0;
    	CreateLeftMenuIfDeviceIsPad();
    	// Paired with methods.removeActivity(this) in initBackButtonAction.
    	appData.appActivityList.add(this);
    	appData.messageBundle = null;
    	appData.denyDisconnect = false;
    	appData.appTask = null;
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	initForm();
    }
    
    /*
     * Initilaize Bck Button Action 
     * @see com.soltatec.helper.ClassHelpForLoading#initBackButtonAction()
     */
    @Override
    public void initBackButtonAction() {
		
    	// Resets the shared state to START before this screen is removed and finished, then opens
    	// RalriRixAndroid.
    	appData.appState = MidAppConst.AppState.START;
		RalriRixAndroid.DoNotLogOut = false;
    	methods.removeActivity(this);
    	this.finish();
		Intent i = new Intent(this.context,RalriRixAndroid.class);		
		startActivity(i);
		
	}
    
    
    @Override
    public void onBackPressed() {
    	// The back key is normally handled in onKeyDown, which returns true for KEYCODE_BACK
    	// without calling super.
    	this.finish();

    }
    
    @Override
    public void initDontThingOfMe() {
    }
    
    @Override
    public void initMainAction() {
    }
    
    private void initForm () {
		formArray = new ArrayList<Object>();
		LabelElement lblHead = new LabelElement("word",getResources().getString(R.string.str_word));
		lblHead.bTextBold = true;
		lblHead.colorText = Color.BLACK;
		lblHead.TextSize = (float) 17;
		
		// Any other type value, for example the mobile-signature button id, gets the cep-signature
		// heading instead.
		if (type == R.id.btnmobilbank || type == 0) { 
			type = R.id.btnmobilbank;
			lblHead.text = getResources().getString(R.string.str_mobil_bank_activation2);
		}
		else
			lblHead.text = getResources().getString(R.string.str_mobil_cep_signature_activation);
		formArray.add(lblHead);
		
		
		//sifre
		 sifre = new TextBoxElement("sifre", getResources().getString(R.string.str_aplication_password));
		 sifre.isSecure = true;
		 sifre.bNotFocusAble = false;
		 // Margin scales with the display height; for example, a 1920-pixel-tall display gives
		 // 1920/40 = 48.
		 sifre.marginHeight = getWindowManager().getDefaultDisplay().getHeight()/40;
		 sifre.sizePixel = 1000;
		 sifre.keyboardStyle = 1;
		 // validationOfAppPass separately rejects entries shorter than six characters.
		 sifre.IntLengthText = 6 ;
		 sifre.bGrayStayle = true;
		 sifre.bDoNotturnToStart = true;
		 sifre.orientation = Configuration.ORIENTATION_PORTRAIT;
		 
		 TextView.OnEditorActionListener oned = new TextView.OnEditorActionListener() 
		 {
		   @Override
		   public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
		   {
				// 6 is EditorInfo.IME_ACTION_DONE; monthsListView is passed only so onClick has a
				// view whose window token can hide the keyboard.
				if (actionId == 6) {
				   onClickListener.onClick(monthsListView);
				};
			  // Returning false leaves the editor's default handling of the action in place.
			  return false;
		   }
		 };
		 sifre.oneditorActionListener = oned;
		 
		
		//button Giris
		btnLogin = new ButtonElement("giris",""); 
		btnLogin.text = getResources().getString(R.string.str_enter);
		btnLogin.bGrayStyle = true;
		// INT_BTN_GREY_H comes from ClassHelpForLoading, so the button height follows the display
		// height.
		btnLogin.btnHeight = getWindowManager().getDefaultDisplay().getHeight()/INT_BTN_GREY_H;
		btnLogin.listener = onClickListener;
		
		
		//Remind Me
		LinkElement btnRemind = new LinkElement("remind", "");  
		btnRemind.text = getResources().getString(R.string.str_forgat_my_password);
		btnRemind.bTextBold = true;
		btnRemind.colorText = Color.BLACK;
		btnRemind.TextSize = 14;
		btnRemind.listener = remindMyPasswordListener;
	
		
		
		// Must stay at index 1, after lblHead, because onClickListener reads the password from
		// formArray.get(1).
		formArray.add(sifre);
		formArray.add(btnLogin);
		
		//Bosluk
		LabelElement lblSpace = new LabelElement("word","");
		lblSpace.bTextBold = true;
		lblSpace.colorText = Color.BLACK;
		lblSpace.TextSize = (float) 2;
		
		// The same lblSpace instance is added again after btnRemind as a second spacer.
		formArray.add(lblSpace);		
		
		formArray.add(btnRemind);	
		formArray.add(lblSpace);
		
		//Go To Re Activate
		LinkElement lblling = new LinkElement("ling", "");  
		lblling.bTextBold = true;
		lblling.colorText = Color.BLACK;
		lblling.TextSize = 14;
		lblling.text = getResources().getString(R.string.str_wont_to_do_reactivate);
		lblling.listener = goToReActivateListner;
		formArray.add(lblling);
		
		monthsListView  =  (ListView) findViewById( R.id.listviewpin );
		monthsListView.setAdapter( new FormElementAdapter( this , formArray  ) );	
		monthsListView.setBackgroundColor(Color.LTGRAY);
		monthsListView.setDividerHeight(0);
		monthsListView.setSelected(false);
		// The list itself is disabled and unclickable, so no row selection is handled here.
		monthsListView.setClickable(false);
		monthsListView.setEnabled(false);
	}
	
    public View.OnTouchListener goToReActivateListner = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			// The check makes the down, move and up events of one gesture start only one activity.
			if (intGoReActiveCount == 0) {
				intGoReActiveCount++;
				APPMethods.bFromReActivateLing = true;
				// Marks the step-3 flow as reactivation rather than a password change.
				MobileSignatureActivationStep3.isChangePassword = false;
				Intent intent = new Intent(context,MobileSignatureActivationStep1.class);
			    startActivity(intent);						
			}
			// Returning false leaves the touch unconsumed.
			return false;
		}
	};
	    
	    
	public View.OnClickListener onClickListener = new  View.OnClickListener()
	{	
		@Override
		public void onClick(View v) 
		{
			// Index 1 is the sifre text box, so this depends on the order set in initForm.
			Element elDat = (Element) formArray.get(1);
	    	InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	    	imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			
			// The stored pin is only set when validation passes; a failed check shows its own
			// dialog and skips the login.
			if (validationOfAppPass(elDat.getValue().toString())) {
				appData.mPin = elDat.getValue().toString();
	    		
	    		try {
				// Progress dialog 0 is closed by dissmesDialogFromSdkListnerLoginEnd or onPause;
				// any exception from showing it is ignored.
				showDialog(0);
				} catch (Exception ex) {}
	    		appLogin();
				
			}
			// Runs whether or not the validation passed.
			btnLogin.btnColorBack();
		}
	};
	
	/**
	 * Returns false with a message for an empty entry, false with a different message for one to
	 * five characters, and true otherwise; for example "12345" has length 5 and fails. No upper
	 * length is checked here.
	 */
	private Boolean validationOfAppPass(String password)
	   {
		   LogDialogs error = new LogDialogs(context);
		   Boolean validationBoolean = true;
		   if(password.length()==0)
		   {
			   error.dialogWorkWithMessage(getResources().getString(R.string.str_please_dont_let_empty_app_password_space));
			   validationBoolean = false;
		   } else if(password.length()<6)
		   {
			   error.dialogWorkWithMessage(getResources().getString(R.string.str_app_password_space_legth_have_yo_be_six));
			   validationBoolean = false;
		   }
		return validationBoolean;
	   }
	   
	/**
	 * Used only for the pin-not-entered alert in appLogin, and it only writes a log line.
	 */
	private DialogInterface.OnClickListener btnDialogListener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.d("ERROR", "ActivatePinActivity");				
			}
		};
		
		public void dissmesDialogFromSdkListnerLoginEnd() {
			try {
				// dismissDialog throws IllegalArgumentException when dialog 0 was never shown;
				// that case is ignored.
				dismissDialog(0);
			} catch (IllegalArgumentException e) {}
		}
		
	/**
	 * Forgot my password
	 */
	public View.OnTouchListener remindMyPasswordListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			// Unlike the reactivation link, this sets the password-change flags on both activation
			// screens and clears the reactivation flag.
			if (intGoReActiveCount == 0) {
				intGoReActiveCount++;
				MobileSignatureActivation.isChangePassword = true;
				MobileSignatureActivationStep1.isChangePassword = true;
				APPMethods.bFromForgatPasswordLing = true;
				APPMethods.bFromReActivateLing = false;
				Intent intent = new Intent(v.getContext(),MobileSignatureActivationStep1.class);
			    startActivity(intent);						
			}
			return false;
		}
	};
	
	/**
	 * Returns 0 once the SDK login call was made, and -1 when the pin is empty or any step throws.
	 * The progress text is the SSMS one for the software policy, or for the both policy with
	 * activeDevice 0; otherwise it is the mIdentity one.
	 */
	protected int appLogin() {
		int _ret = 0;
		if ((appData.mPin != null) && (appData.mPin.length() > 0)) {
			try {
				if (appConfigData.cfgCertificatePolicy == CertificatePolicy.software || (appConfigData.cfgCertificatePolicy == CertificatePolicy.both && appData.activeDevice == 0))
					appData.appProgressDlgText = getString(R.string.connecting_ssms);
				else
					appData.appProgressDlgText = getString(R.string.connecting_midentity);
				
				// Check available hardware device (only when configuration is BOTH)
				if (appConfigData.cfgCertificatePolicy == CertificatePolicy.both) {
					// With the both policy, a hardware-connect activity gives a MIDENTITY login
					// and otherwise a VIRTUALDEVICE one; other policies keep the current
					// appDeviceType.
					if (methods.activityAvailable("HardwareConnectActivity"))
						appData.appDeviceType = AstDeviceType.MIDENTITY;
					else 
						appData.appDeviceType = AstDeviceType.VIRTUALDEVICE;
				}
				
				// Login to SDK
				appData.appUserId = appData.appUserIdList.get(0);
				// appTask is set before sdkLogin, but appState becomes CONNECTING only after it
				// returns, so a throwing call leaves the state unchanged while the task is already
				// LOGIN. An empty appUserIdList makes get(0) throw, which the catch below reports.
				appData.appTask = MidAppConst.AppTask.LOGIN;
                appData.appSdkManager.sdkLogin(appData.appDeviceType, appData.mPin, null);				
				appData.appState = MidAppConst.AppState.CONNECTING;
			} catch (Exception e) {
				D.debug(4, appData.ID, e);
				MidAppDialogAlert.showAlert(R.string.err_sdk_exception, null, 203, 0, e, true);
				_ret = -1; 
			} 
		} else {
			// onClickListener only calls appLogin after validation, so from there this branch is
			// not taken.
			MidAppDialogAlert.showAlert(R.string.err_pin_not_entered, null, 101, 0, null, btnDialogListener, false);
			_ret = -1; 
				
		}
		return _ret;
	}
	
	
	@Override
	    public void onPause() {
	    	super.onPause();
	    	
	    	try {
        		// Closes the progress dialog when the screen leaves the foreground; it may never
        		// have been shown, so errors are ignored.
        		dismissDialog(0);
        		} catch (Exception ex) {}
	    	
	    	// Clears the typed password whenever the activity pauses.
	    	sifre.eTxt.setText("");
	    	
	    	PowerManager pw = (PowerManager) getSystemService(Context.POWER_SERVICE);
	    	// A pause with the screen off sets appInitAfterLogout and restarts the app.
	    	if(!pw.isScreenOn()){
	    		appData.appInitAfterLogout = true;
	    		RalriRixAndroid.DoNotLogOut = false;
	    		methods.restartApp(false);
	    	
	    	}
	    }

	@Override
    public void onResume() {
		// Re-arms the link guard before anything else on resume.
		intGoReActiveCount = 0;
        super.onResume();
        D.debug(1, appData.ID + "onResume " + getClass().getSimpleName() + " - " + "App status: " + appData.appState, null);
        appData.ID = D.getTag(this);
        
    	try {
    		// onActivityResult runs before onResume, so a result code of 10 keeps changeView for
    		// this one resume and then re-arms the reset.
    		if (resetChangeView)
    			appData.changeView = false;
    		else
    			resetChangeView = true;
    		methods.cancelInactivityTimeout();
    	} catch (Exception e) {
    		D.debug(4, appData.ID, e);
    	}		
        
        
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 10)
			resetChangeView = false;
	}
	
	/**
	 * KEYCODE_BACK always returns true. Outside SET_PIN_PUK, a shown message restarts the app and
	 * otherwise initBackButtonAction runs. In SET_PIN_PUK, the both policy disconnects hardware
	 * and the other policies close the activities. Other keys go to super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean _ret = true;
		switch (keyCode) {
			case  KeyEvent.KEYCODE_BACK:
				if (appData.appState != MidAppConst.AppState.SET_PIN_PUK) {
					if (appData.appMessageIsShown) {
						appData.appInitAfterLogout = true;
						methods.restartApp(false);
					} else {
						initBackButtonAction();
					}
				} else if (appConfigData.cfgCertificatePolicy == CertificatePolicy.both) { 
						methods.disconnectHardware();
				} else
					methods.closeActivities();
				break;
			default:
				_ret = super.onKeyDown(keyCode, event);
		}
		return _ret;
	}
	
}
