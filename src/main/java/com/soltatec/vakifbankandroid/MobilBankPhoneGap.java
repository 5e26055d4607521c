/*
 * Hosts a Cordova web view that loads the static url field, which callers must set before starting
 * this activity, and registers itself in the shared AppData activity list. When the page reports
 * onPageFinished through onMessage, the logo area is collapsed, the menu panel is moved, and on
 * tablets the menu tiles are wired to native screens. Activity results go first to a plugin
 * registered through startActivityForResult; otherwise a returned language and locale are pushed
 * into the page's JavaScript and applied to the app resources. Back with no web history logs out
 * and restarts the app.
 */
package com.soltatec.vakifbankandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralririx.mobile.R;
import com.soltatec.campain.Campaign;
import com.soltatec.helper.APPMethods;
import com.soltatec.helper.ClassHelpForLoading;
import com.soltatec.listscreens.ListScreen;
import com.soltatec.mainscreen.RalriRixAndroid;
import com.soltatec.map.AppActivity;

import java.util.Locale;
import java.util.concurrent.ExecutorService;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.CordovaPlugin;

public class MobilBankPhoneGap extends CordovaActivity {
	enum Direction {
		LEFT, 
		RIGHT;
	}
	
	LinearLayout.LayoutParams listViewParameters;
	LinearLayout.LayoutParams headerPanelParameters;
	FrameLayout.LayoutParams slidingPanelParameters;
	FrameLayout.LayoutParams menuPanelParameters;
	final Context context = this;
	LinearLayout padleftmenu;
	private AppData variables = AppData.INSTANCE;
	private Methods methods = Methods.INSTANCE;
	
	/**
	 * Both fields are static, so they are shared across instances; onCreate reads url once and
	 * stores the found web view in cwv, and onDestroy clears cwv.
	 */
	public static String url;
	public static CordovaWebView cwv;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phonegap_screen);
		
		setKeepScreenOn(this,true);
		variables.appActivityList.add(this);
		
		cwv = (CordovaWebView) findViewById(R.id.cordovawebview);
		
		// Cordova reads this value in milliseconds, so page loads get 100 seconds before timing
		// out.
		super.setIntegerProperty("loadUrlTimeoutValue", 100000);
		
		// With overview mode off and a wide viewport on, the page uses its viewport meta width
		// instead of being zoomed out to fit the screen.
		cwv.getSettings().setLoadWithOverviewMode(false);
		cwv.getSettings().setUseWideViewPort(true);
		// Configuration is initialised before the first loadUrl so that load sees the parsed
		// settings.
		Config.init(this);
		cwv.loadUrl(url);
		
		// On phones the sliding panel is collapsed to zero height; tablets keep it at its layout
		// size.
		if(!APPMethods.isTablet(context))
		{
			LinearLayout lner = (LinearLayout)findViewById(R.id.slidingPanel);
			LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) lner.getLayoutParams();
			params2.height = 0;
			lner.setLayoutParams(params2);
		}
	}
	
    /**
     * Sets the JVM default locale and updates the resources configuration, so later resource
     * lookups resolve in the given language code.
     */
    public void setLanguage(String value) {
    	
    	Locale locl = new Locale(value);
		Locale.setDefault(locl);
		Configuration config = new Configuration(getResources().getConfiguration());
		config.locale = locl;
		getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }

    
	@Override	
	protected  void  onActivityResult(int  requestCode, int  resultCode, Intent data) {
	   // The plugin callback is one-shot: it is cleared before delegating so a later result is not
	   // sent to the same plugin again.
	   CordovaPlugin callback = this.activityResultCallback;
	   if (callback != null) {
	      this.activityResultCallback = null;
	      callback.onActivityResult(requestCode, resultCode, data);
	      return;
	   }
	   // An OK result from a non-plugin activity is expected to carry a non-null intent with
	   // "language" and "locale" extras.
	   if (resultCode == RESULT_OK) {
         String language = data.getExtras().getString("language");
     	 // String.valueOf turns a missing extra into the text "null" instead of passing null to
     	 // the escaper; escaping keeps the value inside the single-quoted JavaScript literal.
     	 this.sendJavascript("Shell.setLanguage('" + escapeJavaScriptString(String.valueOf(language)) + "');");
   
         String locale = data.getExtras().getString("locale");
    	 setLanguage(locale);
	   }
	}
	
	private static String escapeJavaScriptString(String value) {
		StringBuilder sb = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					// Other control characters, angle brackets and the U+2028/U+2029 line
					// separators are written as a backslash-u escape with four lowercase hex
					// digits.
					if (c < 0x20 || c == '<' || c == '>' || c == '\u2028' || c == '\u2029') {
						sb.append(String.format("\\u%04x", (int) c));
					} else {
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}
	
	public void setKeepScreenOn(final Activity activity, final boolean value) {
	    if (value) {
	        activity.getWindow().addFlags(
	            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    } else {
	        activity.getWindow().clearFlags(
	            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    }
	}
	
	/**
	 * Clears the RalriRixAndroid.DoNotLogOut and the two APPMethods kill flags around the logout,
	 * and marks that the app must re-initialise afterwards.
	 */
	public void logOut()
	{
		RalriRixAndroid.DoNotLogOut = false;

		methods.appLogout();
		
		variables.appInitAfterLogout = true;

		APPMethods.bKillable = false;
		APPMethods.bKillableSecond = false;
	}
	  
	@Override
	public void onBackPressed() {
	    super.onBackPressed();
	}     
	
	/**
	 * Only the key-down of Back is handled here and it always returns true; a web history step is
	 * taken when available, otherwise the session is logged out and the app restarted before this
	 * activity finishes.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean b = true;

		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					if (cwv.canGoBack()) {
						cwv.goBack();
					} else {

						methods.appLogout();

						variables.appInitAfterLogout = true;
						methods.restartApp(true);

						onBackPressed();
						finish();
					    return b;
					}
					return b;
			}
		}
		// Every other key goes to the Cordova handler; if that throws a NullPointerException,
		// false is returned.
		b = false;
		
		try
		{
			b = super.onKeyDown(keyCode, event);
		}
		catch(java.lang.NullPointerException e)
		{
		}
		return b;
	}
	
	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Every key-up reports not handled, and the Cordova key-up handling is not run.
        return false;
  }

	@Override
	public CordovaActivity getActivity() {
		return this;
	}

	@Override
	public ExecutorService getThreadPool() {
		return null;
	}

	@Override
	public Object onMessage(String id, Object data) {
		// Only the onPageFinished message is acted on, and null is returned for every id. The logo
		// is hidden by setting its height to 0.
		if (id.equals("onPageFinished")) {
		
			RelativeLayout ln = (RelativeLayout) findViewById(R.id.logo_place_orange_vb);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ln.getLayoutParams();
			params.height  = 0;
			ln.setLayoutParams(params);
			
			LinearLayout lner = (LinearLayout)findViewById(R.id.ln_cordova);
			LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) lner.getLayoutParams();
			lner.setLayoutParams(params2);

			// The abstract hooks are empty because this instance is used only for leftMenuToRight.
			ClassHelpForLoading cl = new ClassHelpForLoading()
			{
				@Override public void initMainAction() {
				}
				@Override
				public void initDontThingOfMe() {
				}
			};
			
			cl.leftMenuToRight(lner,context);
			
			leftMenuFor();	
		}
		
		return null;
	}
 
	final static int DELTA = 50;

	float historicX = Float.NaN, historicY = Float.NaN;	
	
	// override olmalı 
	@Override
	public void setActivityResultCallback(CordovaPlugin plugin) {
		
		this.activityResultCallback = plugin;
	}
	
	// override olmalı 
	@Override
	public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
		
		// The plugin is stored so onActivityResult can route the result to it, and the current
		// keepRunning value is saved before it is turned off while a plugin waits for a result.
		this.activityResultCallback = command;
		this.activityResultKeepRunning = this.keepRunning;

		// If multitasking turned on, then disable it for activities that return results
		if (command != null) {
			this.keepRunning = false;
		}

		// Start activity
		super.startActivityForResult(intent, requestCode);
	}
	
	// override olmalı 
	@Override
	public void cancelLoadUrl() {
		
	}
	
	// override olmalı 
	@Override
	protected void onStop() {
	 	super.onStop();
	}
	
	@Override
	// override olmalı 
		public void onDestroy() {
			super.onDestroy();
			// The static reference is cleared after handleDestroy so it no longer points at the
			// destroyed view.
			if (this.cwv != null) {
	            this.cwv.handleDestroy();
	            this.cwv = null;
			}
			finish();
		}
	
	/**
	 * Both branches request sensor portrait. The pad menu tiles are looked up and wired only on
	 * tablets.
	 */
	private void leftMenuFor()
	{
		
		if(APPMethods.isTablet(context))			
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		
		if(APPMethods.isTablet(context))
		{
		
		LinearLayout nearestbracnhatm = (LinearLayout)findViewById(R.id.nearestbracnhatmpad);
		nearestbracnhatm.setOnClickListener(btnOnClickListener);
		
		LinearLayout market 		      = (LinearLayout)findViewById(R.id.marketpad);
		market.setOnClickListener(btnOnClickListener);
		
		LinearLayout campaign 		      = (LinearLayout)findViewById(R.id.campaignpad);
		campaign.setOnClickListener(btnOnClickListener);
		
		
		LinearLayout calculationtools  = (LinearLayout)findViewById(R.id.calculationtoolspad);
		calculationtools.setOnClickListener(btnOnClickListener);
		
		}	
	}
	
	
	/**
	 * Each case sets APPMethods.selectedMenuItem (1 to 4) plus any static state the target screen
	 * reads, then the chosen screen is started.
	 */
	public final View.OnClickListener btnOnClickListener = new View.OnClickListener() {	    
		
	    @Override
	    public void onClick(View v) {	
	    	
	    	Intent intent = null;
	        switch (v.getId()) {
	        
	        case  R.id.nearestbracnhatmpad:
	        	APPMethods.selectedMenuItem = 1;
	        	// Opens the branch/ATM map with form search off and the branch/ATM mode set to 2.
	        	AppActivity.bsearchWisthFormData = false;
	        	AppActivity.iBranchAtmAll 		 = 2;
	        	intent = new Intent(v.getContext(), AppActivity.class);
	            break;
	        case R.id.marketpad:	        	
	        	APPMethods.selectedMenuItem = 2;
	        	
    			try
	            {
	            	ListScreen.values =	new String[] { 
	            		getResources().getString(R.string.str_my_page),
	            		getResources().getString(R.string.str_markets),};
	            }
	            catch(Exception e){
	            	ListScreen.values =	new String[] { 
	            			getResources().getString(R.string.str_my_page),
		            		getResources().getString(R.string.str_markets),};
	            }
    			
    			intent = new Intent(v.getContext(), ListScreen.class);
    			// Together these flags start ListScreen as the root of a fresh task, clearing the
    			// activities that were under it.
    			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
	            break;	            
	        case R.id.calculationtoolspad:
	        	
	        	APPMethods.selectedMenuItem = 3;
	        	// The calculation list uses transaction code 21 with five item labels.
	        	ListScreen.intListTransaction = 21;
	        	ListScreen.values = 
			            	   new String[] { 
						       	getResources().getString(R.string.str_calculation_credit_calculations),
						       	getResources().getString(R.string.str_calculation_deposit_interest_rates_and_calculations),
						       	getResources().getString(R.string.str_calculation_exchange_rates),
						       	getResources().getString(R.string.str_calculation_fund_prices),
						       	getResources().getString(R.string.str_calculation_product_and_service_fees),};
		       
	        	intent = new Intent(v.getContext(), ListScreen.class);	
			
	            break;
	            
	        case R.id.campaignpad:
	        	
	        	APPMethods.selectedMenuItem = 4;
	            intent = new Intent(v.getContext(), Campaign.class);
	            break;
	        } 

	        startActivity(intent);	         	        
	    }
	};	
}
